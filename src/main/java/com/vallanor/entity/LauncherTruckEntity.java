/*
 * Runs a truck that carries up to two guided munitions on tilting launch rails and throws them off
 * one at a time. The server owns the rail slots, the fire queue, the stroke timing and the synced
 * raised flag. Each side eases its own ramp angle toward that flag every tick, and rider placement
 * reads it to pin each munition to its moving rail. A launch entity event restarts the stroke and
 * the launch animation on clients, so rider poses and animations follow the server's throw.
 */
package com.vallanor.entity;

import com.vallanor.item.MunitionItem;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.keyframe.event.builtin.AutoPlayingSoundKeyframeHandler;

/**
 * Truck carrying two raisable launch rails. Munitions loaded onto a rail ride it and are thrown off
 * along it when fired. The raising ramps play as a {@code ramps_raise}/{@code ramps_lower} animation,
 * tracked by a logical ramp angle so riders stay on the moving rail.
 */
public class LauncherTruckEntity extends ArmyTruckEntity implements LaunchRail {
    /**
     * Rail geometry in model pixels, 16 per block: lateral offset of each rail, hinge height and
     * depth, the rail's height above its hinge line, and how far along the rail the seat sits.
     */
    private static final double RAMP_SIDE = 9.5, HINGE_Y = 25.4, HINGE_Z = -2.5, TOP = 2.6, SEAT = 30.5;
    /** How far along the rail a thrown airframe travels in the stroke. */
    private static final double STROKE = 52.0;
    /** Depth under the rail (model px at 16 px/block) — the airframe hangs below the bed as it slides. */
    private static final double BELLY = 3.0;
    /** The raising hinge line (model y 9 px). */
    private static final double AXIS = 9.0;
    /**
     * Fully raised angle in degrees; a shot fires only once the ramp angle has reached it.
     */
    private static final float RAISED = 15.0f;
    /**
     * Degrees per tick, so a full 0 to 15 degree swing takes 34 ticks (15 / 34 = 0.44117647).
     */
    private static final float RAMP_RATE = 0.44117647f;
    /**
     * Stroke counter runs 0 to 9, and the airframe is released on the tick it reaches 9.
     */
    private static final int STROKE_TICKS = 9;
    /** Ticks the frame stays up after the last launch activity. */
    private static final int STAY_UP = 40;

    /**
     * Entity event ids broadcast when a stroke starts on the left (rail 0) or right (rail 1).
     */
    public static final byte EVENT_LAUNCH_LEFT = 90, EVENT_LAUNCH_RIGHT = 91;

    /**
     * Raised flag written only by the server; both sides move the ramp angle toward it.
     */
    private static final EntityDataAccessor<Boolean> DATA_RAISED =
            SynchedEntityData.defineId(LauncherTruckEntity.class, EntityDataSerializers.BOOLEAN);
    /** Entity id of the airframe on each rail (-1 = empty) — synced so the client computes rider poses. */
    private static final EntityDataAccessor<Integer> DATA_LEFT =
            SynchedEntityData.defineId(LauncherTruckEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_RIGHT =
            SynchedEntityData.defineId(LauncherTruckEntity.class, EntityDataSerializers.INT);

    /**
     * Kept locally on each side rather than synced, moved at RAMP_RATE toward the synced flag;
     * only this value is saved to NBT.
     */
    private float rampAngle;
    /** Ticks into the stroke per ramp (-1 = idle) — drives the visual throw and ejection timing. */
    private final int[] stroke = {-1, -1};
    /**
     * Server-side fire requests per rail that wait until the frame is fully raised and no stroke
     * runs.
     */
    private final boolean[] queued = new boolean[2];
    private int stayUp;
    /**
     * Client-only flags: launchShown latches once a rail has launched, launchRestart asks its
     * controller to replay from the start.
     */
    private final boolean[] launchShown = new boolean[2];
    private final boolean[] launchRestart = new boolean[2];
    /**
     * Latches true the first time the frame is seen raised, so no ramps animation plays before
     * then.
     */
    private boolean rampsUsed;

    public LauncherTruckEntity(EntityType<? extends LauncherTruckEntity> type, Level level) {
        super(type, level, Kind.KAMAZ_UAV);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_RAISED, false);
        builder.define(DATA_LEFT, -1);
        builder.define(DATA_RIGHT, -1);
    }

    private EntityDataAccessor<Integer> slot(int ramp) {
        return ramp == 0 ? DATA_LEFT : DATA_RIGHT;
    }

    /**
     * Returns 0 or 1 for the rail holding this entity's id, or -1 when it rides neither.
     */
    private int rampOf(Entity entity) {
        return entityData.get(DATA_LEFT) == entity.getId() ? 0
                : entityData.get(DATA_RIGHT) == entity.getId() ? 1 : -1;
    }

    @Override
    public void tick() {
        super.tick();
        boolean raised = entityData.get(DATA_RAISED);
        rampAngle = Mth.approach(rampAngle, raised ? RAISED : 0.0f, RAMP_RATE);
        for (int ramp = 0; ramp < 2; ramp++) {
            // On the server a stroke stays at 9 until the release loop below clears it; on the
            // client it holds at 9 until the slot's synced id goes back to -1.
            if (stroke[ramp] >= 0 && stroke[ramp] < STROKE_TICKS) stroke[ramp]++;
            else if (level().isClientSide && entityData.get(slot(ramp)) < 0) stroke[ramp] = -1;
        }
        if (level().isClientSide || isWreck()) return;

        // Keep the frame up while anything is queued or being thrown, and for a while after.
        boolean busy = queued[0] || queued[1] || throwing();
        // Busy ticks reset the countdown to 40; once idle it counts down to 0, and the flag drops
        // when it reaches 0.
        stayUp = busy ? STAY_UP : Math.max(0, stayUp - 1);
        entityData.set(DATA_RAISED, busy || stayUp > 0);

        // Fire one queued shot at a time, only once no stroke is running. The event starts the launch
        // animation on clients; the server owns the stroke timing.
        if (rampAngle >= RAISED && !throwing()) {
            for (int ramp = 0; ramp < 2; ramp++) {
                if (queued[ramp]) {
                    queued[ramp] = false;
                    stroke[ramp] = 0;
                    level().broadcastEntityEvent(this, ramp == 0 ? EVENT_LAUNCH_LEFT : EVENT_LAUNCH_RIGHT);
                    level().playSound(null, getX(), getY() + 2.0, getZ(), SoundEvents.PISTON_EXTEND,
                            SoundSource.NEUTRAL, 1.5f, 0.6f);
                    break;
                }
            }
        }

        // A finished stroke releases its airframe to a guided flight (only if it is still riding).
        for (int ramp = 0; ramp < 2; ramp++) {
            if (stroke[ramp] < STROKE_TICKS) continue;
            stroke[ramp] = -1;
            if (level().getEntity(entityData.get(slot(ramp))) instanceof GuidedMunition munition
                    && munition.getVehicle() == this) {
                // A unit step up the rail at the current angle, tilted from local -z, minus the
                // mapped origin, leaves only the direction to launch along.
                Vec3 dir = onHull(0, Math.sin(rampAngle * Mth.DEG_TO_RAD), -Math.cos(rampAngle * Mth.DEG_TO_RAD))
                        .subtract(onHull(0, 0, 0));
                // Releases at the stroke's end point, the same spot thrown() caps at.
                munition.leaveRail(position().add(onRamp(ramp, STROKE)), dir.normalize(), this);
            }
        }
    }

    private boolean throwing() {
        return stroke[0] >= 0 || stroke[1] >= 0;
    }

    @Override
    public void fire(GuidedMunition munition) {
        int ramp = rampOf(munition);
        // Ignored when the munition rides neither rail or its rail is mid-stroke; repeated calls
        // just re-set the flag.
        if (ramp >= 0 && stroke[ramp] < 0) queued[ramp] = true;
    }

    /** A local point on the raised launch rail: {@code along} px past the seat, hung a {@link #BELLY} under it. */
    private Vec3 onRamp(int ramp, double along) {
        // Rotates the point (s along, TOP up) about the hinge by the ramp angle. At 0 degrees with
        // along 0: y = 25.4 + 2.6 + 3.0 = 31.0, z = -2.5 + 30.5 = 28.0, giving onHull(±0.59375,
        // 1.375, -1.75).
        double t = rampAngle * Mth.DEG_TO_RAD;
        double s = SEAT + along;
        double y = HINGE_Y + TOP * Math.cos(t) + s * Math.sin(t);
        double z = HINGE_Z + s * Math.cos(t) - TOP * Math.sin(t);
        // Hang perpendicular to the deck — the rail's underside, not its axis.
        y += BELLY * Math.cos(t);
        z -= BELLY * Math.sin(t);
        // Rail 0 sits at negative x, rail 1 at positive x; model z is negated and y is measured
        // from the hinge line.
        return onHull((ramp == 0 ? -RAMP_SIDE : RAMP_SIDE) / 16.0, (y - AXIS) / 16.0, -z / 16.0);
    }

    /** How far the airframe has travelled along its rail in the current stroke, capped at the stroke length. */
    private double thrown(int ramp) {
        if (stroke[ramp] < 0) return 0.0;
        // Quadratic ease-in over 8.4 ticks: stroke 4 gives about 11.8 px, stroke 8 about 47.2 px,
        // and stroke 9 would give about 59.7 px, so the cap of 52 is first hit on the release
        // tick.
        double t = stroke[ramp] / (STROKE_TICKS - 0.6);
        return Math.min(STROKE, STROKE * t * t);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        int ramp = rampOf(passenger);
        if (ramp < 0) {
            super.positionRider(passenger, callback);
            return;
        }
        Vec3 at = position().add(onRamp(ramp, thrown(ramp)));
        callback.accept(passenger, at.x, at.y, at.z);
        // Rail riders face opposite the truck and pitch with the suspension (stored in radians)
        // minus the ramp tilt.
        passenger.setYRot(getYRot() + 180.0f);
        passenger.setXRot((float) (Math.toDegrees(suspension.pitch) - rampAngle));
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        if (passenger instanceof GuidedMunition munition) {
            // A munition is accepted only if it fits a rail and at least one rail slot is empty.
            return LaunchRail.fits(munition) && (entityData.get(DATA_LEFT) < 0 || entityData.get(DATA_RIGHT) < 0);
        }
        return super.canAddPassenger(passenger);
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        if (!level().isClientSide && passenger instanceof GuidedMunition) {
            // Fills the left slot first; canAddPassenger has already required a free one. Clients
            // learn the slot through sync.
            entityData.set(entityData.get(DATA_LEFT) < 0 ? DATA_LEFT : DATA_RIGHT, passenger.getId());
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        int ramp = rampOf(passenger);
        if (ramp >= 0 && !level().isClientSide) {
            entityData.set(slot(ramp), -1);
            // Drops any pending shot for the rail so a later munition on it is not fired by a
            // stale request.
            queued[ramp] = false;
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty() || isWreck()) return super.interact(player, hand);
        if (!(stack.getItem() instanceof MunitionItem)) return InteractionResult.PASS;
        // The client reports success up front; the checks and the load below run only on the
        // server.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (!LaunchRail.fits(stack)) {
            player.displayClientMessage(Component.translatable("message.vallanor.launcher.wrong_drone")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        if (!hasRoom()) {
            player.displayClientMessage(Component.translatable("message.vallanor.launcher.full"), true);
            return InteractionResult.FAIL;
        }
        if (!loadNew(MunitionTypes.ofItem(stack))) return InteractionResult.FAIL;
        // The item is used up only after a load succeeds.
        stack.consume(1, player);
        return InteractionResult.CONSUME;
    }

    // ===== LaunchRail =====

    @Override
    public boolean hasRoom() {
        return !isWreck() && (entityData.get(DATA_LEFT) < 0 || entityData.get(DATA_RIGHT) < 0);
    }

    @Override
    public boolean loadNew(MunitionTypes type) {
        if (!hasRoom() || !LaunchRail.fits(type)) return false;
        GuidedMunition munition = type.entity().create(level());
        if (munition == null) return false;
        // Spawned just above the truck, facing backward like a rail rider, and then mounted; a
        // refused mount discards it so no loose munition remains.
        munition.moveTo(getX(), getY() + 2.0, getZ(), getYRot() + 180.0f, 0.0f);
        level().addFreshEntity(munition);
        if (!munition.startRiding(this)) {
            munition.discard();
            return false;
        }
        level().playSound(null, getX(), getY() + 2.0, getZ(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.NEUTRAL, 1.0f, 0.8f);
        return true;
    }

    public int freeRails() {
        // Counts empty rails, 0 to 2, or 0 for a wreck.
        return isWreck() ? 0 : (entityData.get(DATA_LEFT) < 0 ? 1 : 0) + (entityData.get(DATA_RIGHT) < 0 ? 1 : 0);
    }

    @Override
    public void packUp() {
        for (Entity e : getPassengers()) {
            if (e instanceof GuidedMunition munition) {
                // Each loaded munition comes back as its pick item before the truck packs up.
                spawnAtLocation(munition.getPickResult());
                munition.discard();
            }
        }
        super.packUp();
    }

    @Override
    protected void knockOut() {
        // A blown launch frame sets its loaded airframes off.
        for (Entity e : getPassengers()) {
            if (e instanceof GuidedMunition munition) munition.detonate();
        }
        super.knockOut();
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_LAUNCH_LEFT || id == EVENT_LAUNCH_RIGHT) {
            int ramp = id == EVENT_LAUNCH_LEFT ? 0 : 1;
            // Starts the client's own stroke so positionRider slides the rider in step with the
            // server.
            stroke[ramp] = 0;
            launchShown[ramp] = true;
            launchRestart[ramp] = true;
            return;
        }
        super.handleEntityEvent(id);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Ramps", rampAngle);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        rampAngle = tag.getFloat("Ramps");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        RawAnimation raise = RawAnimation.begin().thenPlayAndHold(anim("ramps_raise"));
        RawAnimation lower = RawAnimation.begin().thenPlayAndHold(anim("ramps_lower"));
        // Plays raise or lower and holds the last frame; stays stopped on a wreck or until the
        // frame has first been raised.
        controllers.add(new AnimationController<>(this, "ramps", 0, state -> {
            boolean up = entityData.get(DATA_RAISED);
            rampsUsed |= up;
            return isWreck() || !rampsUsed ? PlayState.STOP
                    : state.setAndContinue(up ? raise : lower);
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler()));
        for (int ramp = 0; ramp < 2; ramp++) {
            // Effectively final copy of the loop index for the lambda.
            int rampIndex = ramp;
            RawAnimation launch = RawAnimation.begin().thenPlayAndHold(
                    anim(rampIndex == 0 ? "launch_l" : "launch_r"));
            controllers.add(new AnimationController<>(this, rampIndex == 0 ? "launch_l" : "launch_r", 0, state -> {
                if (isWreck() || !launchShown[rampIndex]) return PlayState.STOP;
                if (launchRestart[rampIndex]) {
                    launchRestart[rampIndex] = false;
                    // Reset once per launch event so a second launch on the same rail replays from
                    // the start instead of staying on the held frame.
                    state.getController().forceAnimationReset();
                }
                return state.setAndContinue(launch);
            }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler()));
        }
    }
}
