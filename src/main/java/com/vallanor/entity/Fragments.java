package com.vallanor.entity;

import com.vallanor.VallaNor;
import com.vallanor.network.FragmentsPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Shared fragmentation for every round that bursts: shell, warhead, bomblet, drone, grenade.
 *
 * <p>Damage falls off with range and is thinned by cover. A hull part counts toward its parent
 * vehicle, and a vehicle or its riders take only a share of a full blow.
 */
public final class Fragments {

    /** Fragment count, fragments shown, reach and harm per hit, by what burst. */
    public enum Kind {
        SHELL(2500, 220, 48.0D, 16.0F),
        WARHEAD(4000, 320, 72.0D, 20.0F),
        BOMBLET(2400, 24, 26.0D, 16.0F),
        DRONE(2600, 220, 45.0D, 15.0F),
        GRENADE(900, 40, 18.0D, 11.0F);

        public final int count;
        public final int shown;
        public final double reach;
        public final float harm;

        Kind(int count, int shown, double reach, float harm) {
            this.count = count;
            this.shown = shown;
            this.reach = reach;
            this.harm = harm;
        }

        /** Picks a kind from the explosion power. */
        public static Kind forPower(float power) {
            return power <= 3.0F ? GRENADE : power <= 9.0F ? DRONE : WARHEAD;
        }
    }

    /** The mod's own fragment damage type. */
    public static final ResourceKey<DamageType> FRAGMENT = ResourceKey.create(Registries.DAMAGE_TYPE,
            VallaNor.id("fragment"));

    /** Range within which players are sent the burst. */
    private static final double SHOWN = 160.0D;
    /** Height above the burst point that fragments fly from. */
    private static final double LIFT = 0.25D;

    /** Most hits counted on a target that takes only a share, and on anything else. */
    private static final int VEHICLE_HITS = 6;
    private static final int HITS = 12;

    /** Share taken by a rider of a vehicle that does not shield fully. */
    private static final float INSIDE_SOFT = 0.5F;
    /** Below this vehicle share, riders are fully shielded. */
    private static final float ARMOURED = 0.2F;

    private Fragments() {
    }

    /**
     * Hurts entities in reach by their expected fragment hits and sends the burst to nearby players.
     */
    public static void burst(ServerLevel level, Entity round, @Nullable Entity owner, Vec3 at, Kind kind) {
        long seed = level.random.nextLong();
        Vec3 from = at.add(0.0D, LIFT, 0.0D);
        List<Entity> near = level.getEntities(round, new AABB(from, from).inflate(kind.reach),
                e -> e.isPickable() && !e.isSpectator() && e.isAlive());
        if (!near.isEmpty()) {
            RandomSource r = RandomSource.create(seed ^ 0x5DEECE66DL);
            DamageSource source = source(level, round, owner);

            // Each box is asked separately; hull parts add up to their parent vehicle.
            Map<Entity, double[]> aimed = new HashMap<>();
            for (Entity e : near) {
                Entity target = e instanceof HullPart<?> part ? part.getParent() : e;
                AABB box = e.getBoundingBox();
                Vec3 c = box.getCenter();
                double d = Math.max(0.5D, c.distanceTo(from));
                if (target == round || d >= kind.reach || share(target) <= 0.0F) {
                    continue;
                }

                // Fraction of the box with a clear line from the burst.
                double seen = seen(level, round, from, box);
                if (seen <= 0.0D) {
                    continue;
                }

                // How much of the sphere this box takes, from the area it turns to face the burst.
                Vec3 u = c.subtract(from).scale(1.0 / d);
                double area = Math.abs(u.x) * box.getYsize() * box.getZsize()
                        + Math.abs(u.y) * box.getXsize() * box.getZsize()
                        + Math.abs(u.z) * box.getXsize() * box.getYsize();
                double[] totals = aimed.computeIfAbsent(target, k -> new double[]{0.0D, Double.MAX_VALUE});
                totals[0] += kind.count * area / (4.0D * Math.PI * d * d) * seen;
                totals[1] = Math.min(totals[1], d);
            }

            aimed.forEach((victim, totals) -> {
                float share = share(victim);
                int hits = Math.min(poisson(r, Math.min(kind.count * 0.5D, totals[0])),
                        share < 1.0F ? VEHICLE_HITS : HITS);
                if (hits > 0) {
                    double left = 1.0D - totals[1] / kind.reach;
                    victim.invulnerableTime = 0;
                    victim.hurt(source, (float) (hits * kind.harm * left * left * share));
                }
            });
        }

        // Clients draw the burst from the same seed.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, SHOWN,
                new FragmentsPayload(at.x, at.y, at.z, seed, (byte) kind.ordinal()));
    }

    /**
     * Hurts a target the round hit directly with fragment damage.
     */
    public static void strike(ServerLevel level, Entity round, @Nullable Entity owner, Entity target, float harm) {
        target.invulnerableTime = 0;
        target.hurt(source(level, round, owner), harm);
    }

    /** Fragment damage from the round, credited to its owner. */
    private static DamageSource source(ServerLevel level, Entity round, @Nullable Entity owner) {
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(FRAGMENT), round, owner);
    }

    /** What share of a full blow this entity takes, whatever it is standing in. */
    private static float share(Entity e) {
        if (e instanceof HullPart<?> part) {
            return share(part.getParent());
        }
        if (e instanceof GroundVehicle v) {
            return v.fragmentShare();
        }
        if (e.getVehicle() instanceof GroundVehicle vehicle) {
            return vehicle.fragmentShare() < ARMOURED ? 0.0F : INSIDE_SOFT;
        }
        return 1.0F;
    }

    /**
     * The fraction of this box a fragment can reach: half each for the centre and a point near the top,
     * when the line to it is clear.
     */
    private static double seen(ServerLevel level, Entity round, Vec3 from, AABB box) {
        Vec3 c = box.getCenter();
        Vec3[] points = {c, new Vec3(c.x, box.minY + box.getYsize() * 0.85D, c.z)};
        double seen = 0.0D;
        for (Vec3 p : points) {
            net.minecraft.world.phys.HitResult hit = level.clip(new ClipContext(from, p,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, round));
            if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                    || hit.getLocation().distanceToSqr(p) < 0.3D) {
                seen += 0.5D;
            }
        }
        return seen;
    }

    /** Poisson sample, taken from a normal approximation for large means. */
    private static int poisson(RandomSource r, double mean) {
        if (mean <= 0.0D) {
            return 0;
        }
        if (mean > 30.0D) {
            return Math.max(0, (int) Math.round(mean + Math.sqrt(mean) * r.nextGaussian()));
        }
        double limit = Math.exp(-mean);
        double p = 1.0D;
        int k = 0;
        do {
            k++;
            p *= r.nextDouble();
        } while (p > limit);
        return k - 1;
    }

    /** A uniformly random direction on the unit sphere. */
    public static Vec3 direction(RandomSource r) {
        double y = r.nextDouble() * 2.0 - 1.0;
        double angle = r.nextDouble() * Math.PI * 2.0;
        double flat = Math.sqrt(1.0 - y * y);
        return new Vec3(flat * Math.cos(angle), y, flat * Math.sin(angle));
    }

    /** Where a burst throws fragments from. */
    public static Vec3 origin(Vec3 at) {
        return at.add(0.0D, LIFT, 0.0D);
    }
}
