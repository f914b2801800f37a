package com.vallanor.entity;

import com.vallanor.network.AirburstPayload;
import com.vallanor.network.ImpactPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Minimal ballistics shared by the guns: swept ray tests against terrain in loaded chunks and against
 * entities, and a closed-form constant-speed intercept solve.
 *
 * <p>Rounds advance one step per server tick in {@link #onServerTick}.
 *
 * <p><b>Proximity fuses.</b> A {@link Fuse} passed to {@link #fire} makes the round's segment for each tick
 * also be swept against the airborne {@link GuidedMunition}s; one whose centre comes within the fuse's
 * proximity radius triggers {@link Fuse#onNear} and an airburst. A fused round that runs out of range
 * bursts and leaves a short-lived fragment cloud.
 *
 * Rounds fly in a straight line until they hit something or run out of range.
 */
public final class Ballistics {

    /** A fused round passing within this distance of a missile counts as a near miss. */
    private static final double MISS_NEAR = 40;
    /** After a near miss the round flies roughly this much farther, with some scatter, before it bursts. */
    private static final double MISS_ON   = 100;

    /** A flying round; {@code missed} is set once it has registered a near miss. */
    private record Round(ServerLevel level, Entity gun, Vec3 dir, double speed, Predicate<Entity> canHit,
            BiConsumer<Entity, Vec3> onHit, @Nullable Fuse fuse,
            Vec3[] pos,     // [0] current position, boxed so step() can advance it in place
            double[] left,  // [0] range left to fly, boxed the same way
            boolean[] missed // [0] near miss already registered
        ) {}

    /**
     * A round's proximity fuse: it detonates when it comes within {@code proximity} of an airborne missile,
     * calling {@code onNear} with that missile and the burst point.
     */
    public record Fuse(double proximity, java.util.function.BiConsumer<GuidedMunition, Vec3> onNear) {}

    private static final List<Round> flying = new ArrayList<>();

    /** An airburst's fragment field: each missile inside the radius while it lasts is caught once. */
    private record Cloud(ServerLevel level, Vec3 at, Fuse fuse, int[] left, Set<Integer> caught) {}

    private static final List<Cloud> clouds = new ArrayList<>();
    /** How many ticks a burst's fragment field lasts. */
    private static final int CLOUD_TICKS = 8;
    /** Radius of the fragment field around the burst point. */
    private static final double CLOUD_RADIUS = 3.0;

    /** Where the most recent airburst went off; null until the first one. */
    @Nullable private static Vec3 lastBurst;

    private Ballistics() {}

    /**
     * Sends a round down the line. It leaves {@code from}, flies at {@code speed} blocks/tick, and stops
     * against terrain, against an entity {@code canHit} accepts, or when {@code range} runs out. An entity
     * it strikes is handed to {@code onHit} with the point.
     */
    public static void fire(ServerLevel level, Entity gun, Vec3 from, Vec3 dir, double speed, double range,
                            Predicate<Entity> canHit, BiConsumer<Entity, Vec3> onHit) {
        fire(level, gun, from, dir, speed, range, canHit, onHit, null);
    }

    /**
     * {@link #fire(ServerLevel, Entity, Vec3, Vec3, double, double, Predicate, BiConsumer)} with an optional
     * proximity {@link Fuse}.
     */
    public static void fire(ServerLevel level, Entity gun, Vec3 from, Vec3 dir, double speed, double range,
                            Predicate<Entity> canHit, BiConsumer<Entity, Vec3> onHit, @Nullable Fuse fuse) {
        Round r = new Round(level, gun, dir.normalize(), speed, canHit, onHit, fuse,
                new Vec3[] {from}, new double[] {range}, new boolean[1]);
        if (!step(r)) flying.add(r);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        flying.removeIf(Ballistics::step);
        for (var c = clouds.iterator(); c.hasNext();) {
            var cloud = c.next();
            // Catch each missile that is inside the fragment field this tick.
            for (GuidedMunition m : GuidedMunition.airborne(cloud.level())) {
                if (cloud.caught().contains(m.getId())) continue;
                if (m.getBoundingBox().getCenter().distanceToSqr(cloud.at()) < CLOUD_RADIUS * CLOUD_RADIUS) {
                    cloud.caught().add(m.getId());
                    cloud.fuse().onNear().accept(m, cloud.at());
                }
            }
            if (--cloud.left()[0] <= 0) c.remove();
        }
    }

    /** Drops every round and fragment cloud still in flight. */
    public static void clear() { flying.clear(); clouds.clear(); }

    /** Advances a round one tick; true when it has spent itself. */
    private static boolean step(Round r) {
        Vec3 from = r.pos()[0];
        double len = Math.min(r.speed(), r.left()[0]);
        Vec3 to = from.add(r.dir().scale(len));
        // Terrain test, skipping stretches over unloaded chunks.
        HitResult block = clipLoaded(r.level(), from, to, r.gun());
        boolean stopped = block != null && block.getType() != HitResult.Type.MISS;
        if (stopped) to = block.getLocation();

        // an entity along the way? (inflated box around the segment)
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(r.level(), r.gun(), from, to,
                new AABB(from, to).inflate(1.0), r.canHit());
        if (hit != null) {
            Entity struck = hit.getEntity() instanceof PartEntity<?> part ? part.getParent() : hit.getEntity();
            if (struck instanceof WheeledVehicle wheeled) wheeled.struck(hit.getLocation());
            r.onHit().accept(hit.getEntity(), hit.getLocation());
            // A fused round striking a missile bursts there; a round striking an armoured hull shows an
            // impact on the struck face.
            if (r.fuse() != null && (struck instanceof GuidedMunition || hit.getEntity() instanceof MunitionPart)) {
                burst(r.level(), hit.getLocation(), burstSize(r.gun()));
            } else if (armoured(struck)) {
                ImpactPayload.send(r.level(), hit.getLocation(),
                        faceNormal(hit.getEntity().getBoundingBox(), hit.getLocation(), r.dir()), null,
                        r.fuse() != null, burstSize(r.gun()));
            }
            return true;
        }

        // a missile anywhere along the way? — sweep the segment, burst where it passes nearest
        if (r.fuse() != null) {
            double best = r.fuse().proximity() * r.fuse().proximity();
            // Earliest point on this segment that passes within MISS_NEAR of a missile; -1 if none.
            double passedAt = -1;
            GuidedMunition nearest = null;
            Vec3 nearestAt = null;
            Vec3 seg = to.subtract(from);
            double segLen2 = Math.max(1e-9, seg.lengthSqr());
            for (GuidedMunition m : GuidedMunition.airborne(r.level())) {
                Vec3 c = m.getBoundingBox().getCenter();
                double along = c.subtract(from).dot(seg) / segLen2;
                double t = Math.max(0, Math.min(1, along));
                Vec3 p = from.add(seg.scale(t));
                double d = p.distanceToSqr(c);
                if (along >= 0 && along < 1 && d < MISS_NEAR * MISS_NEAR && (passedAt < 0 || along < passedAt)) {
                    passedAt = along;
                }
                if (d < best) { best = d; nearest = m; nearestAt = p; }
            }
            if (nearest != null) {
                r.fuse().onNear().accept(nearest, nearestAt);
                burst(r.level(), nearestAt, burstSize(r.gun()));
                return true;
            }
            if (passedAt >= 0 && !r.missed()[0]) {
                r.missed()[0] = true;
                // near miss: cut the remaining range so the round bursts a scattered distance past the missile
                r.left()[0] = Math.min(r.left()[0],
                        passedAt * len + MISS_ON + r.level().random.nextGaussian() * 12);
            }
            if (!stopped && r.left()[0] - len <= 0.001) {
                burst(r.level(), to, burstSize(r.gun()));
                // out of range in mid-air: the burst leaves a fragment field for a few ticks
                clouds.add(new Cloud(r.level(), to, r.fuse(), new int[] {CLOUD_TICKS}, new HashSet<>()));
                return true;
            }
        }

        if (stopped && block instanceof BlockHitResult face) {
            // terrain impact effect
            ImpactPayload.send(r.level(), face.getLocation(), Vec3.atLowerCornerOf(face.getDirection().getNormal()),
                    r.level().getBlockState(face.getBlockPos()), r.fuse() != null, burstSize(r.gun()));
            return true;
        }
        r.pos()[0] = to;
        r.left()[0] -= len;
        return r.left()[0] <= 0.001;
    }

    /** Entities that show an armour impact when struck. */
    private static boolean armoured(Entity e) {
        return e instanceof GroundVehicle || e instanceof LaunchRampEntity;
    }

    /** The normal of the AABB face closest to {@code at}, tilted back toward the shooter. */
    private static Vec3 faceNormal(AABB box, Vec3 at, Vec3 shotDir) {
        double[] gaps = {at.x - box.minX, box.maxX - at.x, at.y - box.minY, box.maxY - at.y, at.z - box.minZ, box.maxZ - at.z};
        int nearest = 0;
        for (int i = 1; i < gaps.length; i++) if (Math.abs(gaps[i]) < Math.abs(gaps[nearest])) nearest = i;
        double sign = nearest % 2 == 0 ? -1 : 1;
        Vec3 face = nearest < 2 ? new Vec3(sign, 0, 0) : nearest < 4 ? new Vec3(0, sign, 0) : new Vec3(0, 0, sign);
        return face.add(shotDir.normalize().reverse()).normalize();   // nudge toward the incoming shot
    }

    /** Shows an armour impact when any projectile hits an armoured vehicle. */
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile().level() instanceof ServerLevel level)
                || !(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        Entity struck = hit.getEntity() instanceof PartEntity<?> part ? part.getParent() : hit.getEntity();
        if (!armoured(struck)) return;
        Vec3 v = event.getProjectile().getDeltaMovement();
        ImpactPayload.send(level, hit.getLocation(),
                faceNormal(hit.getEntity().getBoundingBox(), hit.getLocation(),
                        v.lengthSqr() < 1e-6 ? new Vec3(0, -1, 0) : v), null, false, 0.45f);
    }

    /** The most recent airburst point, or null if none yet. */
    @Nullable
    public static Vec3 lastBurst() { return lastBurst; }

    /** Broadcasts an airburst to players within 1500 blocks. */
    private static void burst(ServerLevel level, Vec3 at, float size) {
        lastBurst = at;
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 1500, new AirburstPayload(at.x, at.y, at.z, size));
    }

    /** Derivatsiya rounds burst larger. */
    private static float burstSize(Entity gun) {
        return gun instanceof DerivatsiyaEntity ? 1.7f : 1.0f;
    }

    /**
     * Whether {@code to} is in clear sight of {@code from}: a segmented ray test against block colliders,
     * ignoring fluids. Segments over unloaded chunks are treated as clear.
     */
    public static boolean clearLine(Level level, Vec3 from, Vec3 to, Entity viewer) {
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 16.0));
        Vec3 a = from;
        for (int i = 1; i <= steps; i++) {
            Vec3 b = from.lerp(to, i / (double) steps);
            if (loadedBetween(level, a, b)
                    && level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, viewer)).getType() != HitResult.Type.MISS) return false;
            a = b;
        }
        return true;
    }

    /**
     * A segmented block clip that skips segments over unloaded chunks; returns the first hit, or null.
     */
    @Nullable private static HitResult clipLoaded(Level level, Vec3 from, Vec3 to,
                                                  Entity viewer) {
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 16.0));
        Vec3 a = from;
        for (int i = 1; i <= steps; i++) {
            Vec3 b = from.lerp(to, i / (double) steps);
            if (loadedBetween(level, a, b)) {
                HitResult hit = level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, viewer));
                if (hit.getType() != HitResult.Type.MISS) return hit;
            }
            a = b;
        }
        return null;
    }

    /** True when the chunks at all four horizontal corners of the segment's box are loaded. */
    private static boolean loadedBetween(Level level, Vec3 a, Vec3 b) {
        return level.hasChunkAt(BlockPos.containing(a.x, 0, a.z))
                && level.hasChunkAt(BlockPos.containing(b.x, 0, b.z))
                && level.hasChunkAt(BlockPos.containing(a.x, 0, b.z))
                && level.hasChunkAt(BlockPos.containing(b.x, 0, a.z));
    }

    /**
     * Where to aim a shot travelling at {@code speed} from {@code gun} so it meets a target at {@code target}
     * moving at {@code velocity}; null when there is no intercept.
     */
    @Nullable
    public static Vec3 lead(Vec3 gun, Vec3 target, Vec3 velocity, double speed) {
        double t = interceptTicks(gun, target, velocity, speed);
        return t > 0 ? target.add(velocity.scale(t)) : null;
    }

    /**
     * The time of flight of the earliest intercept of a target at {@code target} moving at {@code velocity}
     * by a shell at {@code speed}; not positive when there is none. Solves
     *   |target + v.t - gun| = speed.t  <=>  (|v|² - s²)t² + 2(target-gun).v.t + |target-gun|² = 0.
     */
    public static double interceptTicks(Vec3 gun, Vec3 target, Vec3 velocity, double speed) {
        Vec3 d = target.subtract(gun);
        double a = velocity.lengthSqr() - speed * speed;
        double b = 2 * d.dot(velocity);
        double c = d.lengthSqr();
        double t;
        if (Math.abs(a) < 1e-9) {                      // equal speeds: linear case
            t = b == 0 ? -1 : -c / b;
        } else {
            double disc = b * b - 4 * a * c;
            if (disc < 0) return -1;
            double s = Math.sqrt(disc);
            double t1 = (-b - s) / (2 * a), t2 = (-b + s) / (2 * a);
            t = Math.min(t1, t2) > 0 ? Math.min(t1, t2) : Math.max(t1, t2);
        }
        return t;
    }
}
