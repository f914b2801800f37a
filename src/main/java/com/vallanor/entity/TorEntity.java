/*
 * Sets up the Tor air-defence vehicle for SamVehicle: constants build the tracked chassis, and the
 * overrides supply ranges, rates, ammo, missile and item types. Rounds launch from rest at their
 * upright elevation, so only the turret has to turn onto a target. tubeExit places each of the
 * eight tubes in a cell on the turret. nextTube ties the firing order to the remaining ammo. The
 * radar animation follows the raise and fold stage, and each launch sound goes out to nearby
 * players as a network payload.
 */
package com.vallanor.entity;

import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import java.util.Arrays;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.keyframe.event.builtin.AutoPlayingSoundKeyframeHandler;

/**
 * The Tor SAM: eight rounds standing upright in its turret, launched straight up and turned onto
 * the target in flight, with a search radar that folds down on the move.
 */
public class TorEntity extends SamVehicle {
    public static final int MAX_AMMO = 8;

    public static final double SEARCH_RANGE = 1800;
    public static final double ENGAGE_RANGE = 1400;

    /**
     * Road wheel stations in sixteenths of a block, from one end of the hull to the other; CHASSIS
     * converts each one with -z / 16, so 33.0 becomes a station 2.0625 blocks behind the centre.
     */
    public static final double[] WHEEL_Z = {-33.0, -19.8, -6.6, 6.6, 19.8, 33.0};

    // Turret pivot relative to the hull.
    private static final double TURRET_UP = 2.05;
    private static final double TURRET_FORWARD = -0.75;

    // The round cells behind the turret's radar: two blocks of four, across and astern of the pivot.
    private static final double CELL_UP = 1.15;
    /**
     * Indexed by tubeExit: CELL_SIDE by tube % 2, and CELL_BACK by tube % 4 / 2, so each side's
     * block of four forms a two-by-two grid.
     */
    private static final double[] CELL_SIDE = {0.35, 0.6};
    private static final double[] CELL_BACK = {0.45, 0.75};

    private static final double DRIVER_RIGHT = -0.75;
    private static final double DRIVER_UP = 1.3;
    private static final double DRIVER_FORWARD = 2.8;
    private static final Vec3[] HEADLAMPS = {
            new Vec3(-1.3, 1.3, 3.6), new Vec3(1.3, 1.3, 3.6)};

    /**
     * The first box is centred on the driver's attachment point, at -0.75 across and 2.8 ahead;
     * the second sits over the turret, around its pivot.
     */
    private static final GroundVehicle.SeatSpot[] SEAT_SPOTS = {
            new GroundVehicle.SeatSpot(1, new AABB(-1.25, 1.35, 2.3, -0.25, 2.25, 3.3)),
            new GroundVehicle.SeatSpot(0, new AABB(-1.2, 2.0, -2.2, 1.2, 3.4, 0.6))
    };
    /**
     * Fields in Chassis order: reach 3.75 ahead and 3.55 behind, half-width 1.65, height 1.95, 5
     * parts, tracks 1.3 out, the wheel stations, then four corner contacts on the track lines and
     * three belly contacts down the centreline. After these come the roof at 3.4, top speed 0.5
     * ahead and 0.17 astern, accel 0.011, brake 0.045, a pivot turn of 3 degrees per tick and a
     * climb of 32.
     */
    private static final TrackedVehicle.Chassis CHASSIS = new TrackedVehicle.Chassis(
            3.75, 3.55, 1.65, 1.95f,
            5,
            1.3,
            Arrays.stream(WHEEL_Z).map(z -> -z / 16.0).toArray(),
            new Suspension.Contact[]{
                    new Suspension.Contact(-1.3, 2.95, 0.25, false),
                    new Suspension.Contact(1.3, 2.95, 0.25, false),
                    new Suspension.Contact(-1.3, -2.7, 0.25, false),
                    new Suspension.Contact(1.3, -2.7, 0.25, false),
                    new Suspension.Contact(0, -2.0, 0.4, false),
                    new Suspension.Contact(0, 0, 0.4, false),
                    new Suspension.Contact(0, 2.0, 0.4, false)},
            3.4, 0.5, 0.17, 0.011, 0.045, 3.0f, 32);
    private static final int RAISE_TICKS = 40;
    private static final int FOLD_TICKS = 40;
    /** The rounds stand upright in their cells. */
    private static final float UPRIGHT = 90.0f;

    public TorEntity(EntityType<? extends TorEntity> type, Level level) {
        super(type, level, CHASSIS);
    }

    @Override
    public byte siteKind() {
        return TOR;
    }

    @Override
    public int maxAmmo() {
        return MAX_AMMO;
    }

    @Override
    public double searchRange() {
        return SEARCH_RANGE;
    }

    @Override
    public double engageRange() {
        return ENGAGE_RANGE;
    }

    @Override
    protected double minRange() {
        return 25;
    }

    @Override
    protected float turretRate() {
        return 6;
    }

    @Override
    protected float launcherRate() {
        return 10;
    }

    @Override
    protected float maxElevation() {
        return UPRIGHT;
    }

    @Override
    protected float aimTolerance() {
        return 6;
    }

    @Override
    protected int launchGap() {
        return 30;
    }

    @Override
    protected int autoReloadTicks() {
        return 200;
    }

    @Override
    protected float maxHealth() {
        return 120;
    }

    @Override
    protected float blastFactor() {
        return 1.5f;
    }

    @Override
    protected float armour() {
        return 0.4f;
    }

    @Override
    public int tubes() {
        // One tube per round, so every loaded round has its own cell.
        return MAX_AMMO;
    }

    @Override
    protected int nextTube() {
        // The last loaded round fires first: with 8 rounds tube 7 goes, and with 1 round tube 0;
        // the max keeps the index at 0 when the vehicle is empty.
        return Math.max(0, ammo() - 1);
    }

    @Override
    protected @Nullable StrelaMissileEntity newMissile() {
        return ModEntities.TOR_MISSILE.get().create(level());
    }

    @Override
    protected double flightTicks(double distance) {
        return StrelaMissileEntity.flightTicks(ManpadsMissileEntity.Kind.TOR.flight, distance);
    }

    @Override
    protected Item vehicleItem() {
        return ModItems.TOR.get();
    }

    @Override
    protected Item missileItem() {
        return ModItems.TOR_MISSILE.get();
    }

    @Override
    protected String nameKey() {
        return "entity.vallanor.tor";
    }

    /** Upright rounds: only the turret turns toward the target. */
    @Override
    protected boolean launchesFromRest() {
        // restElevation equals maxElevation (90), so the rounds are already at full elevation when
        // they leave.
        return true;
    }

    @Override
    protected float restElevation() {
        return UPRIGHT;
    }

    @Override
    public Vec3 trunnion() {
        // The centre of the cell layout: the same turret point as tubeExit, with no sideways or
        // rearward offset.
        return onTurret(TURRET_UP, TURRET_FORWARD, 0, CELL_UP, 0);
    }

    @Override
    public Vec3 tubeExit(int tube) {
        // floorMod keeps any index in the range 0 to 7, so tube -1 maps to 7.
        int k = Math.floorMod(tube, MAX_AMMO);
        double side = (k < 4 ? -1 : 1) * CELL_SIDE[k % 2];
        // Example, tube 5: it lies on the right side (k >= 4), 0.6 across from CELL_SIDE[1] and
        // 0.45 back from CELL_BACK[5 % 4 / 2] = CELL_BACK[0]. Tube 2 lies 0.35 to the left and
        // 0.75 back.
        return onTurret(TURRET_UP, TURRET_FORWARD, side, CELL_UP, -CELL_BACK[k % 4 / 2]);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        if (passenger == driver()) return onHull(DRIVER_RIGHT, DRIVER_UP, DRIVER_FORWARD);
        // Any passenger other than the driver sits over the turret pivot, 2.15 up.
        return onHull(0, 2.15, TURRET_FORWARD);
    }

    @Override
    protected GroundVehicle.SeatSpot[] seatSpots() {
        return SEAT_SPOTS;
    }

    @Override
    public Vec3[] headlamps() {
        return HEADLAMPS;
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.tor.idle");
    private static final RawAnimation DESTROY = RawAnimation.begin().thenPlay("animation.tor.destroy")
            .thenLoop("animation.tor.wreck");
    private static final RawAnimation BURNING = RawAnimation.begin().thenLoop("animation.tor.wreck");
    private static final RawAnimation DEPLOY = RawAnimation.begin().thenPlayAndHold("animation.tor.deploy");
    private static final RawAnimation STOW = RawAnimation.begin().thenPlayAndHold("animation.tor.stow");
    private static final RawAnimation STOWED = RawAnimation.begin().thenLoop("animation.tor.stowed");

    @Override
    protected int raiseTicks() {
        return RAISE_TICKS;
    }

    @Override
    protected int foldTicks() {
        return FOLD_TICKS;
    }

    @Override
    protected float radarRate() {
        return 20;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(CamoNet.controller(this, "tor"));
        controllers.add(new AnimationController<>(this, "main", 0,
                state -> state.setAndContinue(isWreck() ? wreckAge() < 60 ? DESTROY : BURNING : IDLE)));
        // The search radar comes up when the site is manned or switched on, and folds for the road.
        controllers.add(new AnimationController<>(this, "radar", 0, state -> {
            if (isWreck()) return PlayState.STOP;
            return switch (stage()) {
                case DOWN -> state.setAndContinue(STOWED);
                case RAISING -> state.setAndContinue(DEPLOY);
                // While the radar is up or returning, DEPLOY is held only when raisedByAnimation()
                // is true; otherwise the controller stops.
                case UP, RETURNING -> raisedByAnimation() ? state.setAndContinue(DEPLOY) : PlayState.STOP;
                case FOLDING -> state.setAndContinue(STOW);
            };
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>()));
    }

    @Override
    protected void launchSound(Vec3 exit) {
        // The cast means this runs only on the server. The payload reaches every player within 400
        // blocks of the tube exit, since no player is left out.
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null,
                exit.x, exit.y, exit.z, 400, DistantSoundPayload.torLaunch(exit.x, exit.y, exit.z));
    }
}
