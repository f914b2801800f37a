package com.vallanor.sound;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * The physical room the listener is standing in, measured by casting rays
 * in every direction. An open field is dry and bright because the sky and
 * the ground are open in every direction; a closed room is close because
 * the rays are short; a distant wall gives an echo.
 */
public final class Acoustics {

    private Acoustics() {
    }

    /** What the rays add up to. */
    public record Room(
            /** Share of the directions closed in (0 open ground, 1 closed room). */
            float cover,
            /** Average distance a ray travels before hitting something, in blocks. */
            float size,
            /** How reflective the walls hit are: stone says 1, wool near 0. */
            float hard,
            /** Share of the upward rays that see open sky. */
            float sky,
            /** Share of the level rays that meet a wall at range (a cliff to repeat from). */
            float echo,
            /** Average distance to such a wall; {@link #REACH} when there is none. */
            float echoDistance) {
        /**
         * Nothing in reach: no cover, every ray runs the full REACH, the whole sky open and no
         * echo; hard is 1, as in the empty result of measure.
         */
        public static final Room OPEN = new Room(0, (float) REACH, 1, 1, 0, (float) REACH);
    }

    /** How far the rays look. */
    public static final double REACH = 40.0;

    /** A wall this distance off or further says back, not this chamber alone. */
    private static final double ECHO_FROM = 12.0;

    /** Directions the rays look in. */
    private static final Vec3[] RAYS = sphere(48);

    /**
     * Casts 48 rays from the eye, ignoring fluids. The 18 rays steeper than y 0.25 judge the sky,
     * and the 14 within y ±0.3 look for an echo. Only the 24 level-or-upward rays count toward
     * cover, size and hardness.
     */
    public static Room measure(BlockGetter level, Vec3 eye) {
        int dirs = 0, ups = 0, sees = 0, echoRays = 0;
        double covered = 0, open = 0, sized = 0, hardSum = 0, echoed = 0;
        for (Vec3 d : RAYS) {
            BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(d.scale(REACH)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            boolean blocked = hit.getType() == HitResult.Type.BLOCK;
            double len = blocked ? hit.getLocation().distanceTo(eye) : REACH;
            // Capped at 1 so wool's 1.3 counts as one closed direction, not more; a ray that runs
            // its full reach adds 0.
            float to = blocked ? Math.min(1, blocking(level, hit.getBlockPos(),
                    level.getBlockState(hit.getBlockPos()))) : 0;
            if (d.y > 0.25) {
                ups++;
                open += 1 - to;
            }
            if (Math.abs(d.y) < 0.3) {
                sees++;
                // A cliff says back from further off (that is the point of
                // it), anything nearer is just this room's own walls.
                if (to > 0.5 && len >= ECHO_FROM) {
                    echoRays++;
                    echoed += len;
                }
            }
            // Downward rays near level have already counted toward the echo, but the ground under
            // every listener must not read as cover, or an open field would seem half closed.
            if (d.y < 0) continue;
            dirs++;
            covered += to;
            if (to > 0) {
                // Weighted by how much each hit blocks, so a fence or pane counts for less than a
                // wall: hits at 4 blocks with 1 and at 10 blocks with 0.3 give size (4 + 3) / 1.3,
                // about 5.4.
                sized += len * to;
                hardSum += hardness(level.getBlockState(hit.getBlockPos())) * to;
            }
        }
        // With next to nothing hit, dividing by covered would blow up, so the room is reported
        // open with the measured sky, or all sky if no ray pointed up.
        if (covered < 0.001) return new Room(0, (float) REACH, 1, ups == 0 ? 1 : (float) (open / ups),
                0, (float) REACH);
        return new Room(
                (float) (covered / dirs),
                (float) (sized / covered),
                (float) (hardSum / covered),
                ups == 0 ? 0 : (float) (open / ups),
                sees == 0 ? 0 : (float) echoRays / sees,
                echoRays == 0 ? (float) REACH : (float) (echoed / echoRays));
    }

    /**
     * How much the solids between two points muffle a sound, marching the
     * straight line between them. Air costs nothing, glass little, a wall as
     * much as it stops. Counting stops once the total passes 8.
     */
    public static float occlusion(BlockGetter level, Vec3 a, Vec3 b) {
        Vec3 dir = b.subtract(a);
        double len = dir.length() - 0.75; // stop short of the listener's own block
        if (len <= 0) return 0;
        dir = dir.normalize();
        // Sample finely for close sources so corners read distinctly, but
        // bounded to about 300 samples however far the sound is.
        double step = Math.max(0.2, len / 300.0);
        float total = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Starts at an x no sample can reach, so the first sample is never skipped.
        BlockPos.MutableBlockPos last = new BlockPos.MutableBlockPos(Integer.MIN_VALUE, 0, 0);
        // A 9.25-block line steps every 0.2, 47 samples; at 150 blocks the step grows to 0.5,
        // still 300 samples.
        for (double t = 0; t < len; t += step) {
            pos.set(a.x + dir.x * t, a.y + dir.y * t, a.z + dir.z * t);
            // Several samples land in one block; only the first counts, so a one-block wall adds
            // its cost once rather than once per step.
            if (pos.equals(last)) continue;
            last.set(pos);
            total += blocking(level, pos, level.getBlockState(pos));
            if (total > 8) return total; // buried; thicker changes nothing
        }
        return total;
    }

    /** What one block does to a sound passing through it. */
    static float blocking(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return state.getFluidState().isEmpty() ? 0 : 0.3f; // water muffles
        }
        if (state.getCollisionShape(level, pos).isEmpty()) return state.getFluidState().isEmpty() ? 0.05f : 0.3f;
        SoundType s = state.getSoundType();
        // Non-occluding grass and leaf sound types are caught before the full-block test below, so
        // they are never charged as a wall.
        if ((s == SoundType.GRASS || s == SoundType.AZALEA_LEAVES || s == SoundType.CHERRY_LEAVES)
                && !state.canOcclude()) return 0.15f;
        if (!state.isCollisionShapeFullBlock(level, pos)) return 0.3f; // slabs, walls, fences
        // Only full blocks get this far, so a glass pane costs 0.3 above while a glass block costs
        // 0.6.
        if (s == SoundType.GLASS) return 0.6f;
        if (s == SoundType.WOOL) return 1.3f;
        return 1.0f;
    }

    /** How reflective a block is: stone 1, soft 0.1. */
    static float hardness(BlockState state) {
        // Anything not listed, stone and metal among them, reflects fully.
        SoundType s = state.getSoundType();
        if (s == SoundType.WOOL || s == SoundType.SNOW || s == SoundType.POWDER_SNOW
                || s == SoundType.MOSS || s == SoundType.MOSS_CARPET) return 0.1f;
        if (s == SoundType.GRASS || s == SoundType.SAND || s == SoundType.GRAVEL
                || s == SoundType.ROOTED_DIRT || s == SoundType.WET_GRASS
                || s == SoundType.AZALEA_LEAVES || s == SoundType.CHERRY_LEAVES
                || s == SoundType.MUD || s == SoundType.SCULK) return 0.4f;
        if (s == SoundType.WOOD || s == SoundType.BAMBOO_WOOD || s == SoundType.NETHER_WOOD
                || s == SoundType.CHERRY_WOOD || s == SoundType.LADDER || s == SoundType.SCAFFOLDING) return 0.7f;
        return 1f;
    }

    /** Fibonacci sphere: n directions spread evenly over the sphere. */
    private static Vec3[] sphere(int n) {
        Vec3[] out = new Vec3[n];
        // The golden angle, about 2.4 radians, so successive points never line up in columns.
        double golden = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < n; i++) {
            // Heights are evenly spaced and stop short of the poles: for 48, from 47/48 down to
            // -47/48 in steps of 1/24.
            double y = 1 - (i + 0.5) * 2 / n;
            double r = Math.sqrt(1 - y * y);
            double a = golden * i;
            out[i] = new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
        }
        return out;
    }

    /** Approaches a target by a fraction of the distance, per tick. */
    public static float ease(float v, float to, float k) {
        // k is clamped, so the value never overshoots: from 0 toward 1 with k 0.25 it goes 0.25,
        // then 0.4375.
        return v + (to - v) * Mth.clamp(k, 0, 1);
    }
}
