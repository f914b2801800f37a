// Stand-in for Minecraft's BlockGetter.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    default int getMinBuildHeight() {
        // Fixed bounds from Level's constants here; in Minecraft each level's dimension type sets
        // its build height.
        return Level.MIN_Y;
    }

    default int getMaxBuildHeight() {
        return Level.MAX_Y;
    }

    default int getHeight() {
        return getMaxBuildHeight() - getMinBuildHeight();
    }

    /**
     * Walks the cells the segment crosses, in order, and returns the first hit on a cell's shape
     * (as the context picks it); a miss at the end point otherwise.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        Direction away = Direction.getNearest(-dx, -dy, -dz);
        if (dx * dx + dy * dy + dz * dz < 1.0E-14) {
            return BlockHitResult.miss(to, away, BlockPos.containing(to));
        }
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int sy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx > 0 ? (x + 1 - from.x) / dx : sx < 0 ? (from.x - x) / -dx : Double.MAX_VALUE;
        double ty = sy > 0 ? (y + 1 - from.y) / dy : sy < 0 ? (from.y - y) / -dy : Double.MAX_VALUE;
        double tz = sz > 0 ? (z + 1 - from.z) / dz : sz < 0 ? (from.z - z) / -dz : Double.MAX_VALUE;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (true) {
            pos.set(x, y, z);
            BlockHitResult hit = clipCell(context, pos, from, to);
            if (hit != null) return hit;
            if (tx <= ty && tx <= tz) {
                if (tx > 1) break;
                x += sx;
                tx += tdx;
            } else if (ty <= tz) {
                if (ty > 1) break;
                y += sy;
                ty += tdy;
            } else {
                if (tz > 1) break;
                z += sz;
                tz += tdz;
            }
        }
        return BlockHitResult.miss(to, away, BlockPos.containing(to));
    }

    /** The hit of the segment on the block (and fluid, as the context asks) at one cell, or null. */
    private BlockHitResult clipCell(ClipContext context, BlockPos.MutableBlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        BlockPos at = pos.immutable();
        VoxelShape shape = context.getBlockShape(state, this, at);
        BlockHitResult block = shape.clip(from, to, at);
        FluidState fluid = getFluidState(at);
        VoxelShape fluidShape = context.getFluidShape(fluid, this, at);
        BlockHitResult wet = fluidShape.clip(from, to, at);
        if (block == null) return wet;
        if (wet == null) return block;
        return from.distanceToSqr(block.getLocation()) <= from.distanceToSqr(wet.getLocation()) ? block : wet;
    }
}
