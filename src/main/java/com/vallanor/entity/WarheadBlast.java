package com.vallanor.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Explosion rules for a warhead: scaled entity damage, weakened block resistance, and the
 * crater it digs.
 */
public class WarheadBlast extends ExplosionDamageCalculator {
    /** The share of their explosion resistance solid blocks keep. */
    private static final float HOLDS = 0.4F;

    /** Crater radius per unit of power. */
    private static final double CRATER = 0.30;

    /** Below this radius no crater is dug. */
    private static final double LEAST_CRATER = 1.2;

    /** Bowl depth as a fraction of its radius. */
    private static final double DISH = 0.35;

    private static final double ROCK = 0.60;

    /** How far out, in crater radii, grass is turned to dirt. */
    private static final double THROWN = 1.7;

    /** The chance a removed block is thrown as debris. */
    private static final double EJECTA = 0.35;
    private static final double EJECTA_PER_RADIUS = 5;

    /** The most debris one crater throws. */
    private static final int MOST_EJECTA = 24;

    private final float harm;

    public WarheadBlast(float harm) {
        this.harm = harm;
    }

    @Override
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        return super.getEntityDamageAmount(explosion, entity) * harm;
    }

    @Override
    public Optional<Float> getBlockExplosionResistance(Explosion explosion, BlockGetter level,
                                                       BlockPos pos, BlockState state, FluidState fluid) {
        Destruction.mark(explosion);
        Optional<Float> resistance = super.getBlockExplosionResistance(explosion, level, pos, state, fluid);
        // Only dry, solid blocks are weakened.
        if (fluid.isEmpty() && !state.isAir()) {
            return resistance.map(r -> r * HOLDS);
        }
        return resistance;
    }

    /**
     * Digs a crater at {@code at} for a blast of the given power, throws some of the removed
     * blocks as debris, and turns surrounding grass to dirt.
     */
    public static void crater(ServerLevel level, Vec3 at, float power) {
        double r = craterRadius(power);
        if (r < LEAST_CRATER) return;
        RandomSource random = level.random;

        BlockPos c = BlockPos.containing(at);
        int n = Mth.ceil(r);
        // Collect first, then clear, so the shape does not depend on blocks removed earlier.
        List<BlockPos> gone = new ArrayList<>();
        List<BlockState> was = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-n, -n, -n), c.offset(n, n, n))) {
            double dx = p.getX() + 0.5 - at.x;
            double dy = p.getY() + 0.5 - at.y;
            double dz = p.getZ() + 0.5 - at.z;
            double flat = Math.sqrt(dx * dx + dz * dz);
            if (flat > r * 1.05) continue;

            BlockState s = level.getBlockState(p);
            float hold = s.getBlock().getExplosionResistance();
            if (s.isAir() || !s.getFluidState().isEmpty()
                    || s.getDestroySpeed(level, p) < 0 || hold >= 600) {
                continue;
            }
            // A ragged edge, pulled in for tough blocks.
            double edge = r * (0.85 + 0.2 * random.nextDouble());
            if (hold >= 6) edge *= 0.6;
            double k = flat / edge;

            // Below the centre a shallow bowl; above it a squashed sphere.
            boolean blown = dy < 0
                    ? k < 1 && -dy <= DISH * edge * (1 - k * k)
                    : Math.sqrt(flat * flat + dy * dy * 2.25) <= edge;
            if (blown) {
                gone.add(p.immutable());
                was.add(s);
            }
        }
        for (BlockPos p : gone) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);

        // Ejecta: some of the removed blocks near or above the centre are thrown outward.
        int flung = 0;
        int most = Mth.clamp((int) (r * EJECTA_PER_RADIUS), 4, MOST_EJECTA);
        for (int i = 0; i < gone.size() && flung < most; i++) {
            BlockPos p = gone.get(i);
            BlockState s = was.get(i);
            if (p.getY() < c.getY() - 1 || random.nextDouble() > EJECTA) continue;
            if (!Destruction.throwable(level, p, s)) continue;
            // Straight out from the centre, or a random direction right at it.
            Vec3 out = new Vec3(p.getX() + 0.5 - at.x, 0, p.getZ() + 0.5 - at.z);
            out = out.lengthSqr() < 1e-2
                    ? new Vec3(random.nextGaussian(), 0, random.nextGaussian()).normalize()
                    : out.normalize();
            Destruction.throwOut(level, p, Destruction.debris(s),
                    out.scale((0.12 + 0.20 * random.nextDouble()) * Math.sqrt(r))
                            .add(0, 0.32 + 0.22 * random.nextDouble(), 0));
            flung++;
        }

        // Surface grass around the crater turns to dirt, thinning out toward the edge.
        int out = Mth.ceil(r * THROWN);
        for (int x = -out; x <= out; x++) {
            for (int z = -out; z <= out; z++) {
                double k = Math.sqrt((double) x * x + (double) z * z) / (r * THROWN);
                if (k > 1 || random.nextDouble() < k * k) continue;
                BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        c.offset(x, 0, z)).below();
                if (Math.abs(top.getY() - c.getY()) <= n + 1
                        && level.getBlockState(top).is(Blocks.GRASS_BLOCK)) {
                    level.setBlock(top, (random.nextBoolean()
                            ? Blocks.COARSE_DIRT : Blocks.DIRT).defaultBlockState(), 3);
                }
            }
        }
    }

    /** The crater radius for a blast of the given power. */
    public static double craterRadius(float power) {
        return CRATER * power;
    }

    /** Whether the block counts as natural ground. */
    public static boolean ground(BlockState state) {
        return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.ICE) || state.is(BlockTags.NYLIUM)
                || state.is(Tags.Blocks.ORES)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.SUSPICIOUS_GRAVEL)
                || state.is(Blocks.CLAY) || state.is(Blocks.FARMLAND) || state.is(Blocks.DIRT_PATH)
                || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.DRIPSTONE_BLOCK) || state.is(Blocks.END_STONE)
                || state.is(Blocks.SOUL_SAND) || state.is(Blocks.SOUL_SOIL)
                || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.BEDROCK);
    }
}
