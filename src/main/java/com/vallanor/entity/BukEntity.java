package com.vallanor.entity;

import com.vallanor.network.BukConsolePayload;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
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
 * The Buk SAM launcher: a tracked vehicle with a four-round launcher on a
 * turret. It engages tracks seen by the owner's (or operator's) raised radar
 * trucks nearby, picked and launched from an operator console.
 */
public class BukEntity extends SamVehicle {

    /**
     * Also the tube count. It must stay equal to the length of MISSILE_X and to the number of
     * fire_k animations.
     */
    public static final int MAX_AMMO = 4;
    /** Search range of the site, in blocks. */
    public static final double SEARCH_RANGE = 4500;
    /** Engagement range of the site, in blocks. */
    public static final double ENGAGE_RANGE = 3500;

    // ---- layout ----------------------------------------------------------

    /** Wheel stations along the hull, in model pixels (1/16 block). */
    public static final double[] WHEEL_Z = {-41, -24.6, -8.2, 8.2, 24.6, 41};

    // ---- turret + TELAR geometry (blocks) --------------------------------

    /** Turret position relative to the chassis. */
    private static final double TURRET_UP = 1.975;
    private static final double TURRET_FORWARD = -0.25;
    /** Launcher hinge position relative to the turret. */
    private static final double HINGE_UP = 0.8687499999999999;
    private static final double HINGE_FORWARD = -3.46875;
    /** A tube's launch point relative to the hinge at 0 degrees elevation:
     *  ALONG the launcher and OVER it. */
    private static final double MISSILE_ALONG = 2.2875;
    private static final double MISSILE_OVER = 0.6937500000000001;
    /** Sideways x of each tube's launch point, in model pixels, applied in
     *  {@link #tubeExit}. */
    private static final double[] MISSILE_X = {-16.2, -5.4, 5.4, 16.2};

    /** The gunner's sight position in the turret frame. */
    private static final double SIGHT_RIGHT = 0.7875;
    private static final double SIGHT_FORWARD = 2.0625;
    private static final double SIGHT_UP = 3.9;
    private static final double RIDER_EYE = 1.02;              // rider's eye below the sight top

    /** The driver's seat on the hull. */
    private static final double DRIVER_RIGHT = -0.96875;
    private static final double DRIVER_UP = 1.4;
    private static final double DRIVER_FORWARD = 4.40625;
    /** Headlamp positions on the hull. */
    private static final Vec3[] HEADLAMPS = {
            new Vec3(-1.3125, 1.75, 4.875),
            new Vec3( 1.3125, 1.75, 4.875) };

    /** Seat boxes in the hull frame: the driver's seat (1) and the turret seat (0). */
    private static final GroundVehicle.SeatSpot[] SEAT_SPOTS = {
            new GroundVehicle.SeatSpot(1, new AABB(-1.46875,  1.6, 3.90625, -0.46875, 2.5, 4.90625)),
            new GroundVehicle.SeatSpot(0, new AABB(-1.3,      2.0, -3.8,     1.3,      3.4,  3.3)) };

    private static final TrackedVehicle.Chassis CHASSIS = new TrackedVehicle.Chassis(
            4.875, 4.0, 1.625, 2.0f, 5,
            1.3625, Arrays.stream(WHEEL_Z).map(z -> -z / 16).toArray(),
            new Suspension.Contact[] {
                    new Suspension.Contact(-1.3625,  3.55625, 0.36875, false),
                    new Suspension.Contact( 1.3625,  3.55625, 0.36875, false),
                    new Suspension.Contact(-1.3625, -3.26875, 0.375,   false),
                    new Suspension.Contact( 1.3625, -3.26875, 0.375, false),
                    new Suspension.Contact( 0.0,    -2.00,    0.45, false),
                    new Suspension.Contact( 0.0,     0.00,    0.45, false),
                    new Suspension.Contact( 0.0,     2.00,    0.45, false)},
            3.7, 0.5, 0.170, 0.011,
            0.045, 3f, 32.0);

    public static final double MIN_RANGE = 60.0;
    /** Reach to the radar trucks that feed this site, in blocks. */
    public static final double LINK = 1500.0;

    public BukEntity(EntityType<? extends BukEntity> type, Level level) { super(type, level, CHASSIS); }

    /** Constructor for variants with their own chassis. */
    protected BukEntity(EntityType<? extends BukEntity> type, Level level, TrackedVehicle.Chassis chassis) {
        super(type, level, chassis);
    }

    // ---- SamVehicle contract ----------------------------------------------

    @Override public byte siteKind() { return BUK; }
    @Override public int maxAmmo() { return MAX_AMMO; }
    @Override public double searchRange() { return SEARCH_RANGE; }
    @Override public double engageRange() { return ENGAGE_RANGE; }

    @Override protected double minRange() { return MIN_RANGE; }

    /** Entity id of the track the operator picked at the console; -1 = none. */
    private int picked = -1;
    /** Pick id that orders a launch on the picked track, and how many ticks
     *  that order stays valid. */
    public static final int ORDER_LAUNCH = -2;
    public static final int LAUNCH_WORD = 60;
    private int launchUntil = -1;

    /** Lowest height over ground the Buk will engage. */
    public static final double LOWEST = 15;
    /** Manned, a series of rounds is limited to {@value #SERIES}; the series
     *  resets {@value #SERIES_RELOAD} ticks after its last launch. */
    public static final int SERIES = 6;
    public static final int SERIES_RELOAD = 600;
    /** Rounds launched in the current series, and the ticks since the last. */
    private int series;
    private int sinceLaunch;

    // ---- the TELAR: launcher raising and folding ---------------------------

    private static final int RAISE_TICKS = 48;
    private static final int FOLD_TICKS = 48;
    /** The rest elevation of the launcher. */
    private static final float LAUNCHER_REST = 40;

    /** Whether the operator's launch order is on. */
    public boolean launchOrdered() { return tickCount <= launchUntil; }

    @Override protected boolean consoleCleared() { return launchOrdered(); }
    /**
     * Firing ends the order, so each order gives one launch and a new ORDER_LAUNCH is needed for
     * the next.
     */
    @Override protected void consoleFired() { launchUntil = -1; }
    @Override protected boolean consoleOperated() { return true; }
    @Override protected boolean launchesFromRest() { return true; }

    @Override
    @Nullable
    protected Entity consoleTarget() {
        // A pick whose target has landed, started falling or was never an airborne kind is
        // dropped. A target only out of reach or out of radar view keeps the pick and yields null,
        // so it can come back.
        Entity e = picked < 0 ? null : level().getEntity(picked);
        // Munitions count as up only while flying and not falling. Su24m jets count only while
        // heatTarget holds. Any other entity is treated as down.
        boolean up = e instanceof GuidedMunition m
                ? m.isFlying() && m.getState() != GuidedMunition.State.FALLING
                : e instanceof Su24mEntity jet && jet.heatTarget();
        if (!up) { picked = -1; return null; }               // the target is no longer in the air
        return takes(e) && seen(e) ? e : null;
    }

    /** Pick or cancel a track, or order a launch with {@link #ORDER_LAUNCH}. */
    public void pick(int id, Player by) {
        // A launch order needs a picked track and runs from now through tickCount + 60 inclusive.
        // Without a pick it is ignored and the current order is left as it is.
        if (id == ORDER_LAUNCH) { if (picked >= 0) launchUntil = tickCount + LAUNCH_WORD; return; }
        launchUntil = -1;                                    // any other pick cancels the launch order
        Entity e = id < 0 ? null : level().getEntity(id);
        // A negative id or an entity no longer in the level clears the pick. A refused track below
        // leaves the earlier pick in place.
        if (e == null) { picked = -1; return; }
        // A track none of the linked radars sees, or one the Buk can't take, is refused.
        if (!seen(e)) {
            by.displayClientMessage(Component.translatable("message.vallanor.buk.no_track")
                .withStyle(ChatFormatting.YELLOW), true);
        } else if (!takes(e)) {
            by.displayClientMessage(Component.translatable("message.vallanor.buk.not_for_buk")
                .withStyle(ChatFormatting.YELLOW), true);
        } else {
            picked = id;
        }
    }

    /** Raised radar trucks of this site's owner or its operator, in the same
     *  level and within {@link #LINK} blocks. */
    public List<RadarTruckEntity> radars() {
        UUID mine = owner();
        Player op = operator();
        return RadarTruckEntity.LOADED.stream()
                .filter(r -> !r.isRemoved() && r.isRadar() && r.radarUp()
                        && r.level() == level() && r.distanceToSqr(this) <= LINK * LINK
                        && (Objects.equals(r.owner(), mine)
                            || (op != null && op.getUUID().equals(r.owner()))))
                .toList();
    }

    /** Some linked radar sees the target at this moment. */
    private boolean seen(Entity e) {
        for (RadarTruckEntity r : radars()) if (r.sees(e)) return true;
        return false;
    }

    /** The console picture: tracks seen by the linked radars, and missiles in
     *  the air that are this site's or belong to the player or the owner. */
    public BukConsolePayload picture(Player player) {
        List<RadarTruckEntity> radars = radars();
        List<BukConsolePayload.Track> tracks = new ArrayList<>();
        UUID me = player.getUUID(), mine = owner();
        if (!radars.isEmpty()) {
            for (GuidedMunition m : GuidedMunition.airborne(level())) {
                if (radars.stream().anyMatch(r -> r.sees(m))) {
                    UUID by = m.ownerId();
                    // A track is marked friendly when its owner is the viewing player or the site
                    // owner.
                    tracks.add(new BukConsolePayload.Track(m.getId(), MunitionTypes.of(m).id,
                            (float) m.getX(), (float) m.getY(), (float) m.getZ(),
                            by != null && (by.equals(me) || by.equals(mine)), takes(m)));
                }
            }
            // Jets in the air that a linked radar sees.
            for (Su24mEntity jet : List.copyOf(Su24mEntity.LOADED)) {
                if (jet.level() != level() || !jet.heatTarget()) continue;
                if (radars.stream().anyMatch(r -> r.sees(jet))) {
                    UUID by = jet.flier();
                    tracks.add(new BukConsolePayload.Track(jet.getId(), "su24m",
                            (float) jet.getX(), (float) jet.getY(), (float) jet.getZ(),
                            by != null && (by.equals(me) || by.equals(mine)), takes(jet)));
                }
            }
        }
        // Missiles within search range: this site's own, or fired by the player or the owner.
        List<BukConsolePayload.Missile> missiles = new ArrayList<>();
        // Removed missiles are pruned from the shared list before it is copied, so the loop walks
        // a snapshot.
        StrelaMissileEntity.FLYING.removeIf(Entity::isRemoved);
        var mineInAir = missilesInFlight();
        double reach = searchRange();
        for (StrelaMissileEntity m : List.copyOf(StrelaMissileEntity.FLYING)) {
            // The squared search range is 4500² = 20,250,000.
            if (m.level() != level() || m.distanceToSqr(this) > reach * reach) continue;
            boolean itsOwn = mineInAir.contains(m);
            UUID by = m.ownerId();
            // The site's own missiles are listed even when their owner is neither the player nor
            // the site owner.
            if (itsOwn || (by != null && (by.equals(me) || by.equals(mine)))) {
                missiles.add(new BukConsolePayload.Missile((float) m.getX(), (float) m.getY(),
                        (float) m.getZ(), m.targetId(), itsOwn));
            }
        }
        return new BukConsolePayload(getId(), radars.size(), picked, launchOrdered(), tracks, missiles);
    }

    /** The Buk takes targets that are not piloted munitions, fly at least
     *  {@link #LOWEST} over the ground and are seen by a linked radar. */
    @Override
    public boolean takes(Entity target) {
        // Piloted munitions are refused before the height and radar checks.
        if (target instanceof PilotedMunition) return false;
        if (AirDefence.heightOverGround(target) < LOWEST) return false;
        return seen(target);
    }

    // ---- weapon feel -------------------------------------------------------

    @Override protected float turretRate() { return 4f; }
    @Override protected float launcherRate() { return 3f; }
    @Override protected float maxElevation() { return 65f; }
    @Override protected float aimTolerance() { return 6f; }

    // ---- the series -------------------------------------------------------

    @Override
    protected void missileAway() {
        // Only manned launches count toward the series; unmanned launches leave it and its timer
        // alone.
        if (operator() != null) { series++; sinceLaunch = 0; }
    }

    /** The series resets {@link #SERIES_RELOAD} ticks after its last launch. */
    @Override
    public void tick() {
        super.tick();
        // Only the server counts, and only while a series is running. sinceLaunch is incremented
        // before the test, so the reset comes on the 600th tick after the last launch.
        if (!level().isClientSide && series > 0 && ++sinceLaunch >= SERIES_RELOAD) {
            series = 0;
        }
    }

    /** Manned, the reload is held once the series plus the loaded rounds
     *  reach {@link #SERIES}. */
    @Override
    protected boolean holdReload() {
        // A manned series allows the 4 loaded rounds plus 2 reloads. With series 2 and 4 loaded
        // the sum is 6 and reloading holds; with series 0 and 4 loaded it does not.
        return operator() != null && series + ammo() >= SERIES;
    }

    /** No gap between launches while manned. */
    @Override
    protected int launchGap() { return operator() != null ? 0 : 60; }

    /** Unmanned, a slow reload. Manned, an immediate reload unless held; when
     *  held with empty tubes, the reload waits for the series to reset. */
    @Override
    protected int autoReloadTicks() {
        // Unmanned, every reload takes the full 600 ticks.
        if (operator() == null) return SERIES_RELOAD;
        if (!holdReload()) return 1;
        // When held with empty tubes, the wait is whatever remains of the series reset, e.g. 200
        // ticks after the last launch gives 400. The max keeps it at least 1 once sinceLaunch
        // reaches 600.
        return ammo() > 0 ? 0 : Math.max(1, SERIES_RELOAD - sinceLaunch);
    }

    // ---- description -------------------------------------------------------

    @Override protected float maxHealth() { return 130f; }
    @Override protected float blastFactor() { return 1.7f; }
    @Override protected float armour() { return 0.4f; }
    @Override public int tubes() { return MAX_AMMO; }
    /**
     * Tubes empty from the top index down: with 4 rounds tube 3 fires first, with 1 round tube 0.
     * With no rounds this still answers 0.
     */
    @Override protected int nextTube() { return Math.max(0, ammo() - 1); }
    @Override
    @Nullable
    protected StrelaMissileEntity newMissile() {
        return ModEntities.BUK_MISSILE.get().create(level());
    }
    @Override
    protected double flightTicks(double distance) {
        return StrelaMissileEntity.flightTicks(ManpadsMissileEntity.Kind.BUK.flight, distance);
    }
    @Override protected Item vehicleItem() { return ModItems.BUK.get(); }
    @Override protected Item missileItem() { return ModItems.BUK_MISSILE.get(); }
    @Override protected String nameKey() { return "entity.vallanor.buk"; }

    // ---- TELAR geometry ----------------------------------------------------

    @Override
    public Vec3 trunnion() {
        return onTurret(TURRET_UP, TURRET_FORWARD, 0.0, HINGE_UP, HINGE_FORWARD);
    }

    @Override
    public Vec3 tubeExit(int tube) {
        // floorMod keeps any tube number in 0..3, so -1 maps to tube 3 and 5 to tube 1, and
        // MISSILE_X is never indexed out of bounds.
        int k = Math.floorMod(tube, MAX_AMMO);
        // Both lines below rotate the (along, over) offset about the hinge by the launcher pitch.
        // At 0 degrees the offset is (2.2875, 0.69375); at 90 degrees it becomes (-0.69375,
        // 2.2875), so the tube mouth swings up and back.
        double e = launcherPitch() * Mth.DEG_TO_RAD;
        // Rotate the launch point (MISSILE_ALONG, MISSILE_OVER) to the current
        // elevation, then add the chosen tube's sideways x.
        double along = MISSILE_ALONG * Math.cos(e) - MISSILE_OVER * Math.sin(e);
        double up    = MISSILE_ALONG * Math.sin(e) + MISSILE_OVER * Math.cos(e);
        // MISSILE_X is in model pixels; dividing by 16 gives blocks, e.g. -16.2 becomes -1.0125.
        return onTurret(TURRET_UP, TURRET_FORWARD, MISSILE_X[k] / 16.0,
                HINGE_UP + up, HINGE_FORWARD + along);
    }

    // ---- driver seat + turret seat -----------------------------------------

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // The driver stays fixed to the hull and does not follow the turret.
        if (passenger == driver()) return onHull(DRIVER_RIGHT, DRIVER_UP, DRIVER_FORWARD);
        // The turret rider sits at the sight, turning with the turret.
        double t = turretYaw() * Mth.DEG_TO_RAD;
        // The sight offset turns with the turret about the turret point. At yaw 0 the rider is at
        // right 0.7875 and forward 1.8125; at 90 degrees, right 2.0625 and forward -1.0375. Height
        // is 3.9 - 1.02 = 2.88.
        double right   = SIGHT_RIGHT * Math.cos(t) + SIGHT_FORWARD * Math.sin(t);
        double forward = TURRET_FORWARD - SIGHT_RIGHT * Math.sin(t) + SIGHT_FORWARD * Math.cos(t);
        return onHull(right, SIGHT_UP - RIDER_EYE, forward);
    }

    @Override
    protected GroundVehicle.SeatSpot[] seatSpots() { return SEAT_SPOTS; }

    @Override
    public Vec3[] headlamps() { return HEADLAMPS; }

    // ---- animation ----------------------------------------------------------

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.buk.idle");
    private static final RawAnimation DESTROY = RawAnimation.begin().thenPlay("animation.buk.destroy").thenLoop("animation.buk.wreck");
    private static final RawAnimation BURNING = RawAnimation.begin().thenLoop("animation.buk.wreck");
    private static final RawAnimation RAISE = RawAnimation.begin().thenPlayAndHold("animation.buk.aim_up");
    private static final RawAnimation FOLD = RawAnimation.begin().thenPlayAndHold("animation.buk.aim_down");
    private static final RawAnimation RAISED = RawAnimation.begin().thenLoop("animation.buk.launcher_up");
    /** The driver's hatch, open while a driver is seated. */
    private static final RawAnimation HATCH_OPEN = RawAnimation.begin().thenPlayAndHold("animation.buk.hatch_open");
    private static final RawAnimation HATCH_CLOSE = RawAnimation.begin().thenPlayAndHold("animation.buk.hatch_close");
    /** Set once the hatch has opened, so it is only closed after that. */
    private boolean hatchOpened;

    @Override protected int raiseTicks() { return RAISE_TICKS; }
    @Override protected int foldTicks() { return FOLD_TICKS; }
    @Override protected float radarRate() { return 0f; }
    @Override protected float restElevation() { return LAUNCHER_REST; }
    /**
     * Folding also waits until the launcher is within 0.5 degrees of its 40 degree rest.
     */
    @Override protected boolean readyToFold() { return super.readyToFold() && Math.abs(launcherPitch() - restElevation()) < 0.5f; }

    /** The launcher is raised: up, or returning to rest. */
    public boolean launcherUp() {
        return stage() == Stage.UP || stage() == Stage.RETURNING;
    }

    @Override
    protected void launchSound(Vec3 exit) {
        // The cast means this only runs on the server. The sound goes to players within 400 blocks
        // of the tube mouth.
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null,
                exit.x, exit.y, exit.z, 400,
                DistantSoundPayload.torLaunch(exit.x, exit.y, exit.z));
    }

    /** Plays the fire animation of the launching tube. */
    @Override
    protected void launched(int tube) { triggerAnim("fire", "fire_" + Math.floorMod(tube, MAX_AMMO)); }

    // ---- controllers ---------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(CamoNet.controller(this, "buk"));
        controllers.add(new AnimationController<>(this, "main", 0, state ->
                state.setAndContinue(isWreck() ? (wreckAge() < 60L ? DESTROY : BURNING) : IDLE)));
        controllers.add(new AnimationController<>(this, "launcher", 0, state ->
                isWreck() ? PlayState.STOP : switch (stage()) {
                    case DOWN      -> PlayState.STOP;
                    case RAISING   -> state.setAndContinue(RAISE);
                    // RETURNING shows the same raised pose as UP.
                    case UP, RETURNING -> state.setAndContinue(raisedByAnimation() ? RAISE : RAISED);
                    case FOLDING   -> state.setAndContinue(FOLD);
                }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>()));
        // The hatch opens while a driver is seated and closes once he leaves.
        controllers.add(new AnimationController<>(this, "hatch", 0, state -> {
            if (isWreck()) return PlayState.STOP;
            if (driver() != null) {
                hatchOpened = true;
                return state.setAndContinue(HATCH_OPEN);
            }
            // hatchOpened is never cleared. Until a driver first boards, the hatch stays still
            // rather than playing its close animation.
            return hatchOpened ? state.setAndContinue(HATCH_CLOSE) : PlayState.STOP;
        }));
        // This controller plays nothing on its own; only the triggered per-tube clips run. Their
        // names must match the ones built in launched.
        AnimationController<BukEntity> fire = new AnimationController<>(this, "fire", 0, state -> PlayState.STOP);
        for (int k = 0; k < MAX_AMMO; k++) {                             // one fire animation per tube
            fire.triggerableAnim("fire_" + k, RawAnimation.begin().thenPlayAndHold("animation.buk.fire_" + k));
        }
        controllers.add(fire);
    }
}
