package com.vallanor.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class WheeledVehicle extends GroundVehicle {

    protected static final double DRIVING_OFF = 0.12;

    /**
     * Wheel layout: axle positions forward of centre, steering per axle (zero if fixed), half the
     * track width, wheel radius and the steering lock in degrees.
     */
    public record Axles(double[] forward, double[] steer, double halfTrack,
                        double wheelRadius, float lock) {

        Suspension.Contact[] contacts() {
            // Wheel i is left (negative x) when even and right when odd, on axle i / 2. Flat bits,
            // wheelAt and suspension travel all use this same indexing.
            Suspension.Contact[] c = new Suspension.Contact[2 * forward.length];
            // Contacts reach at least one block.
            double reach = Math.max(1, wheelRadius);
            for (int i = 0; i < forward.length; i++) {
                c[2 * i]     = new Suspension.Contact(-halfTrack, forward[i],
                        0, true, reach);
                c[2 * i + 1] = new Suspension.Contact(halfTrack, forward[i],
                        0, true, reach);
            }
            return c;
        }

        /**
         * Distance from the front axle to the mean of the unsteered axles, or to the rearmost
         * axle if every axle steers.
         */
        double wheelbase() {
            double front = 0;
            int n = 0;
            for (int i = 0; i < forward.length; i++) {
                if (steer[i] == 0) { front += forward[i]; n++; }
            }
            // Assumes forward[0] is the front axle and the array is not empty. Example: forward
            // {1.5, -1.2} with steer {1, 0} gives 1.5 - (-1.2) = 2.7.
            return forward[0] - (n == 0 ? forward[forward.length - 1] : front / n);
        }
    }

    private static final EntityDataAccessor<Float> DATA_SPEED = SynchedEntityData.defineId(
            WheeledVehicle.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_STEER = SynchedEntityData.defineId(
            WheeledVehicle.class, EntityDataSerializers.FLOAT);

    /** Steering change per tick at rest, as a fraction of full lock. */
    private static final float STEER_RATE = 0.07F;
    // Steering winds in more slowly at speed.
    private static final float STEER_SLOWING = 2.5F;

    public final Axles axles;
    private final double wheelbase;

    private float steer;
    private boolean wasOver;

    // Roll in degrees past which the vehicle counts as overturned.
    public static final float OVER = 60.0F;

    private static final EntityDataAccessor<Float> DATA_ROLL = SynchedEntityData.defineId(
            WheeledVehicle.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_FLATS = SynchedEntityData.defineId(
            WheeledVehicle.class, EntityDataSerializers.INT);

    /** How far a flat tyre sags. */
    private static final double FLAT_SAG = 7.0 / 32.0;
    // A flat pulls the car to one side; steered wheels pull harder than fixed ones.
    private static final float PULL_STEERED = 0.12F;
    private static final float PULL_FIXED = 0.06F;
    private static final double FLAT_SLOWING = 0.15;
    private static final double FLAT_LEAST = 0.45;
    private static final double BLAST_REACH = 5.0;
    private static final double ROUND_CHANCE = 0.4;

    /** Which entity is walking out through which door — for {@link #dismountByDoor}. */
    private int leaving = -1;
    @Nullable private AABB leavingThrough;

    protected WheeledVehicle(EntityType<? extends WheeledVehicle> type, Level level,
                             Body body, Axles axles) {
        this(type, level, body, axles, false);
    }

    protected WheeledVehicle(EntityType<? extends WheeledVehicle> type, Level level,
                             Body body, Axles axles, boolean rolls) {
        this(type, level, body, axles, rolls, Suspension.MASS_HEIGHT);
    }

    protected WheeledVehicle(EntityType<? extends WheeledVehicle> type, Level level,
                             Body body, Axles axles, boolean rolls, double massHeight) {
        super(type, level, body, axles.contacts(), rolls, massHeight);
        this.axles = axles;
        this.wheelbase = axles.wheelbase();
        int n = axles.forward().length;
        axleTravel = new float[n];
        axleTravelO = new float[n];
        axleTilt = new float[n];
        axleTiltO = new float[n];
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SPEED, 0.0F);
        builder.define(DATA_STEER, 0.0F);
        builder.define(DATA_ROLL, 0.0F);
        builder.define(DATA_FLATS, 0);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Apply the synced flat tyres to the local suspension.
        if (DATA_FLATS.equals(key) && suspension != null) {
            int f = flats();
            for (int i = 0; i < 2 * axles.forward().length; i++) {
                // Shifting binds tighter than &. A wheel without its bit is reset to zero sag.
                suspension.sag(i, (f >> i & 1) != 0 ? FLAT_SAG : 0);
            }
        }
    }

    // ------------------------------------------------------------------ punctures

    /** Bit i is wheel i (0-1 front pair) flat on its rim. */
    public int flats() {
        return entityData.get(DATA_FLATS);
    }

    public void puncture(int wheel) {
        int flats = flats();
        // An already flat tyre returns early, so the hiss is never replayed.
        if ((flats >> wheel & 1) != 0 || isWreck()) return;
        entityData.set(DATA_FLATS, flats | (1 << wheel));

        // Hiss at the wheel.
        Vec3 at = wheelAt(wheel);
        level().playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH,
                SoundSource.NEUTRAL, 1.0F, 0.55F);
    }

    /** World position of a wheel's hub. */
    private Vec3 wheelAt(int wheel) {
        // The height is wheelRadius, so this is at hub height above the contact point.
        return local((wheel % 2 == 0 ? -1 : 1) * axles.halfTrack(), axles.wheelRadius(),
                axles.forward()[wheel / 2]);
    }

    /** An explosion next to a car may take its tyres. Other damage does nothing to them. */
    protected void blastTyres(DamageSource source) {
        Vec3 at = source.getSourcePosition();
        if (at == null || !source.is(DamageTypeTags.IS_EXPLOSION)) return;

        for (int i = 0; i < 2 * axles.forward().length; i++) {
            // Nearness falls from 1 at the hub to 0 at BLAST_REACH. Example: 2.5 blocks away gives
            // 0.5, so a 40% chance.
            double near = 1.0 - wheelAt(i).distanceTo(at) / BLAST_REACH;
            if (near > 0 && random.nextDouble() < near * 0.8) {
                puncture(i);
            }
        }
    }

    /**
     * A hit low on the side near a wheel may puncture it. {@code at} is where the hit landed
     * in the world.
     */
    public void struck(Vec3 at) {
        Vec3 h = toHull(at);
        double r = axles.wheelRadius(), half = axles.halfTrack();
        if (h.y > 2 * r + 0.3) return;
        if (Math.abs(h.x) < half - 0.5) return;   // between the wheels: the body, not a tyre

        for (int i = 0; i < 2 * axles.forward().length; i++) {
            if ((i % 2 == 0) != (h.x < 0)) continue;
            // Only the first matching wheel on that side gets a roll, and then the method returns.
            // A hit never punctures more than one tyre.
            if (Math.abs(h.z - axles.forward()[i / 2]) < r + 0.3) {
                if (random.nextDouble() < ROUND_CHANCE) puncture(i);
                return;
            }
        }
    }

    /** Steering bias from flat tyres. */
    private float pull() {
        int flats = flats();
        float pull = 0;
        for (int i = 0; (flats >> i) != 0; i++) {
            if ((flats >> i & 1) == 0) continue;
            // Even (left) flats pull positive and odd (right) ones negative, so matching flats on
            // one axle cancel out. The loop ends once no higher bits are set.
            float sign = i % 2 == 0 ? 1 : -1;
            pull += sign * (axles.steer()[i / 2] != 0 ? PULL_STEERED : PULL_FIXED);
        }
        return pull;
    }

    @Override
    protected double topSpeed() {
        int flat = Integer.bitCount(flats());
        // Each flat takes 0.15 off, with a floor of 0.45. Example: four flats give 1 - 0.6 = 0.4,
        // raised to 0.45.
        return Math.max(FLAT_LEAST, 1.0 - FLAT_SLOWING * flat);
    }

    // ------------------------------------------------------------------ roll

    /** Current roll in degrees. */
    public float rollDegrees() {
        // The driver's client uses its live suspension roll. Everyone else uses the synced value.
        return level().isClientSide && isControlledByLocalInstance()
                ? (float) Math.toDegrees(suspension.roll)
                : entityData.get(DATA_ROLL);
    }

    /** Rolled past {@link #OVER}. */
    public boolean overturned() {
        return suspension.rolls && Math.abs(rollDegrees()) > OVER;
    }

    @Override
    protected int lying() {
        float roll = rollDegrees();
        if (!suspension.rolls || Math.abs(roll) <= OVER) return 0;
        // Past 120 degrees it lies on its roof (2). Between OVER and 120 it lies on a side, and a
        // positive roll gives -1.
        if (Math.abs(roll) > 120.0F) return 2;
        return roll > 0 ? -1 : 1;
    }

    /** Put it back on its wheels. */
    public void putBackUp() {
        suspension.setRoll(0);
        // The suspension and the synced roll are reset together so every side sees it upright at
        // once.
        entityData.set(DATA_ROLL, 0.0F);
        halt();
        autopilot(0, 0);
    }

    /** Called once when the vehicle rolls over. */
    protected void rolledOver() {}

    @Override
    protected void settled(boolean local) {
        if (!suspension.rolls) return;
        // On the server a non-local vehicle reads its roll from XRot, which the controlling client
        // fills with its roll below.
        float own = level().isClientSide
                ? (float) Math.toDegrees(suspension.roll)
                : (local ? (float) Math.toDegrees(suspension.roll) : getXRot());

        if (level().isClientSide) {
            if (local) {
                // The driver's client shows its own roll as pitch.
                setXRot(net.minecraft.util.Mth.clamp(own, -90, 90));
            } else {
                // Other clients follow the reported roll once it is large.
                float reported = entityData.get(DATA_ROLL);
                // Small rolls stay with this client's own simulation. The reported roll is taken
                // only while either side is past 25 degrees.
                if (Math.abs(reported) > 25 || Math.abs(own) > 25) {
                    suspension.setRoll(reported * Mth.DEG_TO_RAD);
                }
            }
            return;
        }

        float roll = local ? own : getXRot();
        // Take the controlling client's roll once it is past OVER.
        if (!local && Math.abs(roll) > OVER) suspension.setRoll(roll * Mth.DEG_TO_RAD);

        // This is only re-sent after a change of more than half a degree, which keeps sync traffic
        // down.
        if (Math.abs(roll - entityData.get(DATA_ROLL)) > 0.5F) {
            entityData.set(DATA_ROLL, roll);
        }
        boolean over = Math.abs(roll) > OVER;
        // rolledOver fires only on the tick the roll crosses OVER, not on every tick while over. A
        // wreck never fires it.
        if (over && !wasOver && !isWreck()) {
            halt();
            autopilot(0, 0);
            rolledOver();
        }
        wasOver = over;
    }

    @Override
    protected boolean canDrive() {
        // Upside down the wheels don't touch anything.
        return super.canDrive() && !overturned();
    }

    // ------------------------------------------------------------------ speed & steer, for everything outside

    @Override
    public double speed() {
        return isControlledByLocalInstance() ? speed : entityData.get(DATA_SPEED);
    }

    /** Note who is walking out through which door, so they can be set beside the right one. */
    protected void leaving(Entity passenger, @Nullable AABB door) {
        leaving = passenger.getId();
        leavingThrough = door;
    }

    /**
     * Stand a dismounting rider beside the door by which they are leaving: a side door leaves to
     * the side, a tailgate out the back. Falls back to either side, then behind. Null if no safe
     * spot is found.
     */
    @Nullable
    protected Vec3 dismountByDoor(LivingEntity passenger) {
        // The noted door only applies to the passenger whose id was recorded. Anyone else gets the
        // fallbacks.
        AABB door = passenger.getId() == leaving ? leavingThrough : null;
        double out = body.halfWidth() + 0.6;
        double behind = -body.rear() - 0.8;
        List<Vec3> spots = new ArrayList<>();

        if (door != null) {
            Vec3 c = door.getCenter();
            // A door narrower across than along is treated as a side door.
            if (door.getXsize() < door.getZsize()) {
                // A side door: beside it first, along its line, then across to the far side.
                double side = Math.signum(c.x);
                for (double along : new double[] {0, -0.8, 0.8}) {
                    spots.add(new Vec3(side * out, 0, c.z + along));
                }
                spots.add(new Vec3(-side * out, 0, c.z));
            } else {
                // A tailgate or a nose.
                spots.add(new Vec3(c.x, 0, c.z < 0 ? behind : body.front() + 0.8));
            }
        }

        // Fallbacks: either side, then behind.
        spots.add(new Vec3(-out, 0, 0));
        spots.add(new Vec3(out, 0, 0));
        spots.add(new Vec3(0, 0, behind));

        for (Vec3 s : spots) {
            // Try the spot itself, one block up, then one block down.
            BlockPos at = BlockPos.containing(local(s.x, 0, s.z));
            // Each spot is tried level first, then one block up, then one down. The first safe
            // result wins.
            for (int up : new int[] {0, 1, -1}) {
                Vec3 standing = DismountHelper
                        .findSafeDismountLocation(passenger.getType(), level(), at.above(up), true);
                if (standing != null) return standing;
            }
        }
        return null;
    }

    public float steer() {
        return isControlledByLocalInstance() ? steer : entityData.get(DATA_STEER);
    }

    @Override
    protected float turn(float turn, double speed, boolean grounded) {
        // Wheels build steering whether or not anything happens underneath them.

        // Steering input winds up gradually, more slowly at speed.
        boolean further = Math.abs(turn) > Math.abs(steer)
                && (turn == 0 || Math.signum(turn) == Math.signum(steer) || steer == 0);
        float rate = further
                ? STEER_RATE / (1 + STEER_SLOWING * (float) Math.abs(speed))
                : STEER_RATE;
        // Overturned: steering returns to centre.
        if (overturned()) turn = 0;

        steer += net.minecraft.util.Mth.clamp(turn - steer, -rate, rate);
        // Snapping to zero lets the wheel centre exactly instead of creeping forever.
        if (Math.abs(steer) < 0.001) steer = 0;

        // Steering state is updated above even while airborne, so it is ready on landing.
        if (!grounded) return 0;   // no ground, no steering

        // Yaw rate from speed, steering angle (including the pull of flat tyres) and wheelbase.
        double angle = Mth.clamp(steer + pull(), -1, 1) * axles.lock() * Mth.DEG_TO_RAD;
        return (float) Math.toDegrees(speed * Math.tan(angle) / wheelbase);
    }

    @Override
    protected boolean atRest() {
        return true;
    }

    @Override
    protected boolean rolling() {
        // This uses the synced speed, so every side agrees, with the same 0.01 cut-off report
        // uses.
        return Math.abs(entityData.get(DATA_SPEED)) >= 0.01;
    }

    // ------------------------------------------------------------------ report

    /**
     * Publish speed and shown steering for everyone watching, only when they change noticeably.
     */
    @Override
    protected void report(double moved, float turned) {
        // The thresholds stop the value being re-sent every tick for tiny changes.
        if (Math.abs(moved - entityData.get(DATA_SPEED)) > 0.003) {
            entityData.set(DATA_SPEED, (float) moved);
        }
        if (Math.abs(moved) > 0.01) {
            // The lock angle for it, by inverting the same estimate it drove off — so what it
            // shows is what it was doing, not what the steer value happens to be.
            double angle = Math.atan(-turned * Mth.DEG_TO_RAD * wheelbase / moved);
            float shown = net.minecraft.util.Mth.clamp(
                    (float) (angle / (axles.lock() * Mth.DEG_TO_RAD)), -1, 1);
            if (Math.abs(shown - entityData.get(DATA_STEER)) > 0.03) {
                entityData.set(DATA_STEER, shown);
            }
        }
    }

    // ------------------------------------------------------------------ nbt

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Roll is only saved while overturned.
        if (overturned()) tag.putFloat("Roll", rollDegrees());
        if (flats() != 0) tag.putInt("Flats", flats());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        float roll = tag.getFloat("Roll");
        entityData.set(DATA_ROLL, roll);
        suspension.setRoll(roll * Mth.DEG_TO_RAD);
        // Restoring wasOver keeps a vehicle loaded already overturned from firing rolledOver
        // again.
        wasOver = Math.abs(roll) > OVER;
        entityData.set(DATA_FLATS, tag.getInt("Flats"));
    }

    // ------------------------------------------------------------------ render

    public double rolled;
    public double rolledO;

    public float steerShown, steerShownO;

    public final float[] axleTravel, axleTravelO;
    public final float[] axleTilt, axleTiltO;

    @Override
    protected void runningGear() {
        // A wreck's wheels don't turn.
        rolledO = rolled;
        rolled += isWreck() ? 0.0 : speed();
        steerShownO = steerShown;
        // Shown steering closes half the remaining gap each tick.
        steerShown += (steer() - steerShown) * 0.5F;

        int n = axleTravel.length;
        // The previous values are copied before overwriting, for interpolation between ticks.
        System.arraycopy(axleTravel, 0, axleTravelO, 0, n);
        System.arraycopy(axleTilt, 0, axleTiltO, 0, n);

        for (int i = 0; i < n; i++) {
            double left = suspension.travel[2 * i], right = suspension.travel[2 * i + 1];
            // Mean travel of the axle, in sixteenths of a block.
            axleTravel[i] = (float) ((left + right) / 2 * 16.0);
            // The axle's tilt in radians comes from the left-right travel difference across the
            // track. Example: travel 0.2 and 0 with halfTrack 0.8 gives atan2(0.2, 1.6), about
            // 0.124.
            axleTilt[i] = (float) Math.atan2(left - right, 2 * axles.halfTrack());
        }
    }
}
