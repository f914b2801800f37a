package com.vallanor.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A vehicle on tracks. It turns on the spot by running its tracks against each other, its road
 * wheels ride their own travel and hang over an edge, and the hull bears on its idlers, sprockets
 * and belly where the wheels give out.
 */
public abstract class TrackedVehicle extends GroundVehicle {

    /**
     * A tracked hull: its reach ahead of and behind the centre, half its width, its height and how
     * many parts lie along it; how far out the tracks run, the road wheels' stations ahead of the
     * centre (blocks) and the hull's own hard contacts (idlers, sprockets, belly); the top of what
     * stands on it; then the drive: top speed ahead and astern, acceleration and braking per tick,
     * the pivot turn in degrees per tick and the steepest slope it pulls up.
     */
    public record Chassis(double front, double rear, double halfWidth, float height, int parts,
                          double trackHalf, double[] wheels, Suspension.Contact[] contacts, double roof,
                          double maxForward, double maxReverse, double accel, double brake,
                          float turnRate, double climb) {

        /** The hull of this chassis. Tracks bleed speed fast once the throttle is off. */
        GroundVehicle.Body body() {
            return new GroundVehicle.Body(front, rear, halfWidth, height, parts, roof,
                    maxForward, maxReverse, accel, brake, DRAG, ROLLING, climb);
        }

        /** The road wheels down the left track, then down the right, then the hull's own contacts. */
        Suspension.Contact[] running() {
            int n = wheels.length;
            Suspension.Contact[] all = new Suspension.Contact[2 * n + contacts.length];
            for (int i = 0; i < n; i++) {
                all[i] = new Suspension.Contact(-trackHalf, wheels[i], 0, true, WHEEL_REACH);
                all[n + i] = new Suspension.Contact(trackHalf, wheels[i], 0, true, WHEEL_REACH);
            }
            System.arraycopy(contacts, 0, all, 2 * n, contacts.length);
            return all;
        }
    }

    /** Share of its speed a tracked hull keeps each tick off the throttle, and the loss on top. */
    private static final double DRAG = 0.92;
    private static final double ROLLING = 0.006;
    /** A road wheel feels the ground this far ahead and behind it. */
    private static final double WHEEL_REACH = 0.5;
    /** Of the pivot turn rate, how much the turn winds up or down per tick. */
    private static final float SPIN_UP = 0.125F;

    /** The turn made last tick, degrees, for everyone watching. */
    private static final EntityDataAccessor<Float> DATA_TURN = SynchedEntityData.defineId(
            TrackedVehicle.class, EntityDataSerializers.FLOAT);

    protected final Chassis chassis;

    /** Current turn rate, degrees per tick, left positive. */
    private float spin;

    /** Road wheel travel per station, in sixteenths of a block, left and right, and a tick ago. */
    public final float[] wheelL, wheelR, wheelLO, wheelRO;
    /** How far each track has run, in blocks, and a tick ago. */
    public double trackPosL, trackPosR, trackPosLO, trackPosRO;

    protected TrackedVehicle(EntityType<? extends TrackedVehicle> type, Level level, Chassis chassis) {
        this(type, level, chassis, 0);
    }

    /** With {@code extraParts} more hull parts, such as a turret's. */
    protected TrackedVehicle(EntityType<? extends TrackedVehicle> type, Level level, Chassis chassis, int extraParts) {
        super(type, level, chassis.body(), chassis.running(), false, Suspension.MASS_HEIGHT, extraParts);
        this.chassis = chassis;
        int n = chassis.wheels().length;
        wheelL = new float[n];
        wheelR = new float[n];
        wheelLO = new float[n];
        wheelRO = new float[n];
    }

    /** A hull of its own on the chassis' running gear, with its own contacts, left ones first. */
    protected TrackedVehicle(EntityType<? extends TrackedVehicle> type, Level level, Chassis chassis,
                             GroundVehicle.Body body, Suspension.Contact[] contacts) {
        super(type, level, body, contacts, false, Suspension.MASS_HEIGHT);
        this.chassis = chassis;
        int n = chassis.wheels().length;
        wheelL = new float[n];
        wheelR = new float[n];
        wheelLO = new float[n];
        wheelRO = new float[n];
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TURN, 0.0F);
    }

    /** Whether it runs on tracks rather than wheels. */
    protected boolean onTracks() {
        return true;
    }

    /** Tracks are armour's running gear. */
    @Override
    protected boolean armoured() {
        return true;
    }

    /** The tracks slew the hull at the chassis' turn rate, on the move or on the spot. */
    @Override
    protected float turn(float turn, double speed, boolean grounded) {
        float want = grounded ? turn * chassis.turnRate() : 0;
        float step = chassis.turnRate() * SPIN_UP;
        spin += Mth.clamp(want - spin, -step, step);
        if (Math.abs(spin) < 0.001F) spin = 0;
        return spin;
    }

    @Override
    protected void report(double moved, float turned) {
        if (Math.abs(turned - entityData.get(DATA_TURN)) > 0.05F) {
            entityData.set(DATA_TURN, turned);
        }
    }

    @Override
    protected boolean atRest() {
        return isControlledByLocalInstance() ? spin == 0 : Math.abs(entityData.get(DATA_TURN)) < 0.01F;
    }

    /** Each track runs with the hull, one faster and one slower as it turns; the road wheels ride their travel. */
    @Override
    protected void runningGear() {
        trackPosLO = trackPosL;
        trackPosRO = trackPosR;
        if (!isWreck()) {
            double moved = groundSpeed();
            double spun = onTracks() ? Mth.wrapDegrees(getYRot() - yRotO) * Mth.DEG_TO_RAD * chassis.trackHalf() : 0;
            trackPosL += moved + spun;
            trackPosR += moved - spun;
        }
        int n = wheelL.length;
        System.arraycopy(wheelL, 0, wheelLO, 0, n);
        System.arraycopy(wheelR, 0, wheelRO, 0, n);
        for (int i = 0; i < n && n + i < suspension.travel.length; i++) {
            wheelL[i] = (float) (suspension.travel[i] * 16.0);
            wheelR[i] = (float) (suspension.travel[n + i] * 16.0);
        }
    }
}
