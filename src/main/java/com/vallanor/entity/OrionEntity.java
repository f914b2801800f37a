package com.vallanor.entity;

import com.vallanor.mission.AirDefenceSites;
import com.vallanor.registry.ModItems;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * The Orion — a fixed-wing munitions carrier. It takes off along a runway
 * rather than rising vertically, and it circles rather than hovering.
 *
 * <p>It carries up to {@value #PYLONS} munitions on its pylons, released one
 * at a time, and spots enemy sites beneath it while flying.
 */
public class OrionEntity extends GuidedMunition implements Stores.Carrier {

    // ── Flight envelope ───────────────────────────────────────────

    private static final Spec SPEC = new Spec(
            /* centreY */ 2.0, /* radius */ 2.8, /* uplift */ 0.05,
            /* ticksToLocate */ 60, /* turn */ 0.22, /* bank */ 45.0,
            /* scale */ 1.0, /* boom */ 3.0f, /* rateOfFire */ 18.0f,
            /* burstLength */ 14.0f, /* headRise */ 0.9375, /* barrels */ 2);

    // ── Stores ─────────────────────────────────────────────────────
    //
    // Two pylons, one on each side, offset along the local X axis.

    private static final double PYLON_OUT = 1.6;
    private static final double PYLON_UP = 0.78;

    /** Nudged ahead a touch. */
    private static final double PYLON_FORWARD = 0.10;

    public static final int PYLONS = 2;

    @Override
    protected double linkHardness() {
        return 0.15;
    }


    private static final double LOITER_RADIUS = 80;
    private static final double MIN_ALTITUDE = 120;
    private static final int ENDURANCE_TICKS = 36_000;

    /** Horizontal range within which enemy sites are spotted. */
    public static final double SPOT_RANGE = 250;

    /** Entity id of the aircraft the client's chase view follows, or -1 for none. */
    public static int chased = -1;
    /** Yaw offset and absolute pitch of the chase view. */
    public static float chaseYaw, chasePitch;

    // ── Camouflage ────────────────────────────────────────────────

    /**
     * The share of aircraft-target pairs a net hides at first. What a net
     * hides shrinks the longer the same aircraft keeps watching the target.
     */
    public static final float NET_HIDES = 0.8F;

    /** Time constant, in seconds watched, of how quickly the net wears off. */
    public static final double NET_WEARS_OFF = 120;

    /** How many spotting passes this aircraft has spent on each netted target. */
    private final Map<UUID, Integer> watched = new HashMap<>();


    /** Hitbox parts along the fuselage and both wings. */
    private static final List<PartDef> PARTS = List.of(
            new PartDef("nose", PartKind.BODY, 0.50f, 0.55f, 0.00, 0.9375, 2.40),
            new PartDef("body_front", PartKind.BODY, 0.50f, 0.55f, 0.00, 0.9375, 1.60),
            new PartDef("body_middle", PartKind.BODY, 0.50f, 0.55f, 0.00, 0.9375, 0.80),
            new PartDef("body_wing", PartKind.BODY, 0.55f, 0.60f, 0.00, 0.96875, 0.00),
            new PartDef("body_rear", PartKind.BODY, 0.50f, 0.60f, 0.00, 0.90625, -0.85),
            new PartDef("camera", PartKind.BODY, 0.30f, 0.45f, 0.00, 0.46875, -1.28),
            new PartDef("engine", PartKind.BODY, 0.45f, 0.55f, 0.00, 0.875, -1.65),
            new PartDef("tail", PartKind.BODY, 1.00f, 1.10f, 0.00, 1.375, -2.20),

            new PartDef("wing_right_1", PartKind.WING_RIGHT, 1.10f, 0.30f, 0.75, 1.0375, -0.03),
            new PartDef("wing_right_2", PartKind.WING_RIGHT, 1.10f, 0.30f, 1.85, 1.05625, -0.03),
            new PartDef("wing_right_3", PartKind.WING_RIGHT, 1.10f, 0.30f, 2.95, 1.075, -0.02),
            new PartDef("wing_right_4", PartKind.WING_RIGHT, 1.00f, 0.30f, 4.05, 1.09375, -0.02),
            new PartDef("wing_left_1", PartKind.WING_LEFT, 1.10f, 0.30f, -0.75, 1.0375, -0.03),
            new PartDef("wing_left_2", PartKind.WING_LEFT, 1.10f, 0.30f, -1.85, 1.05625, -0.03),
            new PartDef("wing_left_3", PartKind.WING_LEFT, 1.10f, 0.30f, -2.95, 1.075, -0.02),
            new PartDef("wing_left_4", PartKind.WING_LEFT, 1.00f, 0.30f, -4.05, 1.09375, -0.02));

    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.orion.fly");
    private static final RawAnimation GEAR_UP = RawAnimation.begin().thenPlayAndHold("animation.orion.gear_retract");

    private static final RawAnimation SCAN = RawAnimation.begin().thenLoop("animation.orion.turret_scan");

    public OrionEntity(EntityType<? extends OrionEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public Spec spec() {
        return SPEC;
    }

    @Override
    protected List<PartDef> partDefs() {
        return PARTS;
    }

    @Override
    protected Item item() {
        return ModItems.ORION.get();
    }

    // ── Flight ────────────────────────────────────────────────────

    /** Not rocket-launched: the Orion takes off along a runway instead. */
    @Override
    public boolean rocketLaunch() {
        return false;
    }

    @Override
    protected boolean runwayTakeoff() {
        return true;
    }

    @Override
    protected double loiterRadius() {
        return LOITER_RADIUS;
    }

    @Override
    protected int maxFlightTicks() {
        return ENDURANCE_TICKS;
    }

    @Override
    protected double minAltitude() {
        return MIN_ALTITUDE;
    }

    // ── Tick ──────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        // Spot once a second on the server while an owned aircraft is airborne.
        if (!level().isClientSide && isFlying() && ownerId() != null && (tickCount % 20) == 7) spot();
    }

    /**
     * ── Bombs ─────────────────────────────────────────────────────
     *
     * <p>Carried munitions ride as passengers, one per pylon. The last one
     * aboard is the next to be released.
     */
    @Nullable
    public GuidedMunition carried() {
        List<Entity> on = getPassengers();
        // Only the last passenger is checked. If it is not a GuidedMunition the result is null,
        // even when an earlier passenger is one.
        return !on.isEmpty() && on.get(on.size() - 1) instanceof GuidedMunition m ? m : null;
    }

    public int carriedCount() {
        return (int) getPassengers().stream().filter(e -> e instanceof GuidedMunition).count();
    }

    public boolean release(Vec3 target) {
        return release(target, -1);
    }

    /**
     * @param altitude how high above the target the round should dive from,
     *                 or negative for the round's own default.
     */
    public boolean release(Vec3 target, double altitude) {
        GuidedMunition m = carried();
        // A round is only released while flying and neither falling nor taking off. Otherwise
        // nothing is dropped and false is returned.
        if (m == null || !isFlying() || getState() == State.FALLING || getState() == State.TAKEOFF) return false;
        m.dropFrom(this, target, altitude);
        return true;
    }

    /** The stores decide what may ride. */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return Stores.accepts(this, passenger);
    }

    public boolean carriesBanderols() {
        return true;
    }

    /**
     * ── Stores ────────────────────────────────────────────────────
     *
     * <p>The Orion's pylons, or none when it does not carry Banderols.
     */
    @Override
    @Nullable
    public Stores.Spec stores() {
        // Because carriesBanderols() returns true here, stores() is never null for this class
        // itself.
        return carriesBanderols() ? Stores.of(MunitionTypes.ORION) : null;
    }

    /** Stores can only be hung while the aircraft is idle. */
    @Override
    public boolean canHang() {
        return isIdle();
    }

    public boolean hangBanderol() {
        return Stores.hang(this, MunitionTypes.BANDEROL);
    }

    public boolean takeBanderolOff() {
        return Stores.takeOff(this, null) != null;
    }

    /**
     * A right-click with fitting ordnance in hand, or a sneaking empty-handed
     * click while something is carried, goes to the stores instead of the
     * usual interaction.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Stores.Spec spec = stores();
        // Ordnance that fits the stores is routed to them. An empty sneaking hand is only routed
        // there when at least one munition is carried.
        boolean about = spec != null && (spec.fits(MunitionTypes.ofItem(stack))
                || (stack.isEmpty() && player.isShiftKeyDown() && carriedCount() > 0));
        if (!about) return super.interact(player, hand);
        // The client only reports success; the stores are changed on the server alone.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) Stores.click(this, sp, stack);
        return InteractionResult.CONSUME;
    }

    /**
     * The first rider hangs on one side, every other one on the opposite side,
     * each matching the aircraft's rotation.
     */
    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        // Only index 0 goes to the +X side. Every other index, and a passenger not in the list
        // (index -1), goes to the -X side.
        double side = getPassengers().indexOf(passenger) == 0 ? 1 : -1;
        Vec3 at = localToWorld(side * PYLON_OUT, PYLON_UP, PYLON_FORWARD, 1.0f);
        // The munition's own centre height is subtracted so that its centre, not its feet, sits on
        // the pylon point.
        double centre = passenger instanceof GuidedMunition m ? m.spec().centerY() : 0;
        callback.accept(passenger, at.x, at.y - centre, at.z);
        passenger.setYRot(getYRot());
        passenger.setXRot(getXRot());
    }

    /**
     * Losing the airframe detaches and detonates what was hung under it. The
     * riders are copied on the server before {@code super} runs.
     */
    @Override
    public void detonate() {
        // Only the server collects riders, so on the client the loop below does nothing. Taking a
        // copy keeps the loop independent of what super.detonate does to the live passenger list.
        List<Entity> on = level().isClientSide ? List.of() : List.copyOf(getPassengers());
        super.detonate();
        for (Entity e : on) if (e instanceof GuidedMunition m) {
            // Each munition is dismounted before it detonates, so it goes off on its own rather
            // than while still hung on the airframe.
            m.stopRiding();
            m.detonate();
        }
    }

    /**
     * Reports every loaded enemy air defence, command post, artillery piece and
     * container within {@link #SPOT_RANGE} to {@link AirDefenceSites}, unless
     * a camouflage net still hides it from this aircraft.
     */
    private void spot() {
        AirDefenceSites sites = AirDefenceSites.get(level().getServer());
        // A copy is iterated, so entries added to or removed from LOADED during the pass do not
        // affect the loop.
        for (AirDefence d : List.copyOf(AirDefence.LOADED)) {
            Entity e = d.entity();
            // Only the horizontal distance is tested below, so the aircraft's altitude never
            // counts against the range. Sites in another level, removed sites, and this owner's
            // own sites are skipped.
            if (e.level() != level() || e.isRemoved() || ownerId().equals(d.owner())) continue;
            if (Math.hypot(e.getX() - getX(), e.getZ() - getZ()) > SPOT_RANGE) continue;
            // netted() is checked first so the watch count is only spent on targets that actually
            // carry a net.
            if (e instanceof GroundVehicle v && v.netted() && netHides(v)) continue;
            sites.spot(ownerId(), d, level().getGameTime());
        }
        for (CommandPostEntity post : List.copyOf(CommandPostEntity.LOADED)) {
            if (post.level() != level() || post.isRemoved() || post.isWreck() || ownerId().equals(post.owner())) continue;
            if (Math.hypot(post.getX() - getX(), post.getZ() - getZ()) > SPOT_RANGE) continue;
            if (post.netted() && netHides(post)) continue;
            sites.spot(ownerId(), post, AirDefenceSites.COMMAND_POST, post.getYRot(), level().getGameTime());
        }
        for (Artillery a : List.copyOf(Artillery.LOADED)) {
            Entity e = (Entity) a;
            if (e.level() != level() || e.isRemoved() || a.isWreck() || ownerId().equals(a.owner())) continue;
            if (Math.hypot(e.getX() - getX(), e.getZ() - getZ()) > SPOT_RANGE) continue;
            if (e instanceof GroundVehicle v && v.netted() && netHides(v)) continue;
            // Artillery reports its own site kind and uses its maximum range as the value.
            sites.spot(ownerId(), e, a.siteKind(), (float) a.maxRange(), level().getGameTime());
        }
        for (ContainerEntity store : List.copyOf(ContainerEntity.LOADED)) {
            if (store.level() != level() || store.isRemoved() || ownerId().equals(store.owner())) continue;
            if (Math.hypot(store.getX() - getX(), store.getZ() - getZ()) > SPOT_RANGE) continue;
            if (store.netted() && netHides(store)) continue;
            sites.spot(ownerId(), store, AirDefenceSites.DEPOT, store.range(), level().getGameTime());
        }
    }

    /** Counts one more pass spent watching {@code e}, then asks whether its net still hides it. */
    private boolean netHides(Entity e) {
        // Passes run once a second, so the per-target count doubles as seconds watched. It only
        // grows for targets that reach this call, meaning netted and within range.
        return netHides(getUUID(), e.getUUID(), watched.merge(e.getUUID(), 1, Integer::sum));
    }

    /** The share of the view seen through a net after watching it this many seconds. */
    public static double seenThrough(int seconds) {
        // The first pass is count 1, and subtracting one makes it show the full NET_HIDES share.
        // Zero or negative counts are clamped to the same value.
        return 1 - NET_HIDES * Math.exp(-Math.max(0, seconds - 1) / NET_WEARS_OFF);
    }

    /**
     * Whether one particular aircraft still fails to see one particular target
     * under its net.
     *
     * <p>Each pair gets a fixed threshold in [0, 1) from a hash of both ids; the
     * net hides the target while that threshold is at least
     * {@link #seenThrough(int)}, so once seen, it stays seen.
     */
    public static boolean netHides(UUID drone, UUID target, int watchingFor) {
        // The mixed drone id is XORed with the separately mixed target id before the final mix.
        // The threshold is therefore fixed for a given pair, and swapping the two ids gives a
        // different value.
        long h = HashCommon.murmurHash3(drone.getMostSignificantBits() * 31L + drone.getLeastSignificantBits()
                ^ HashCommon.murmurHash3(target.getMostSignificantBits() * 31L + target.getLeastSignificantBits()));
        // The top 24 bits of the hash divided by 2^24 (16777216) give the pair's threshold in [0,
        // 1). On the first pass seenThrough is 0.2, so about 80% of pairs stay hidden. After 121
        // passes it is about 0.706, so about 29% still are. seenThrough only grows with time, so a
        // pair whose threshold falls below it is never hidden again.
        return (h >>> 40) / 1.6777216E07 >= seenThrough(watchingFor);
    }

    // ── Geckolib ──────────────────────────────────────────────────

    /** While this aircraft is chased on the client, the chase yaw is added to its own. */
    public float getViewYRot(float partialTick) {
        return level().isClientSide && getId() == chased ? super.getViewYRot(partialTick) + chaseYaw
                : super.getViewYRot(partialTick);
    }

    /** While this aircraft is chased on the client, the chase pitch replaces its own. */
    public float getViewXRot(float partialTick) {
        return level().isClientSide && getId() == chased ? chasePitch : super.getViewXRot(partialTick);
    }

    /** Inflated so the large airframe and what hangs under it are not culled too early. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Grows the box by 6 blocks on every side.
        return getBoundingBox().inflate(6);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController(this, "propeller", 0,
                state -> isFlying() ? state.setAndContinue(FLY) : PlayState.STOP));
        controllers.add(new AnimationController(this, "gear", 0,
                state -> (isFlying() && getState() != State.TAKEOFF) ? state.setAndContinue(GEAR_UP) : PlayState.STOP));
        controllers.add(new AnimationController(this, "turret", 0,
                state -> isFlying() ? state.setAndContinue(SCAN) : PlayState.STOP));
    }
}
