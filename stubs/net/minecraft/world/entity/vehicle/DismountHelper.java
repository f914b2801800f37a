// Stand-in for Minecraft's DismountHelper.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DismountHelper {
    /** The height one can stand at in `pos`: the top of its own collision shape, else of the block below; -inf if neither has one. */
    public static double findFloorHeight(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.below();
        VoxelShape under = level.getBlockState(below).getCollisionShape(level, below);
        VoxelShape here = level.getBlockState(pos).getCollisionShape(level, pos);
        if (!here.isEmpty()) return pos.getY() + here.bounds().maxY;
        return under.isEmpty() ? Double.NEGATIVE_INFINITY : below.getY() + under.bounds().maxY;
    }

    /** Whether `box` overlaps no block collision shape. */
    public static boolean canDismountTo(BlockGetter level, AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX - 1.0E-7);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY - 1.0E-7);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ - 1.0E-7);
        AABB inner = box.deflate(1.0E-7);
        for (int x = x0; x <= x1; x++)
            for (int y = y0 - 1; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    VoxelShape s = level.getBlockState(p).getCollisionShape(level, p);
                    if (s.isEmpty()) continue;
                    for (AABB b : s.toAabbs()) if (b.move(x, y, z).intersects(inner)) return false;
                }
        return true;
    }

    /** A spot standing on the floor at `pos` where an entity of `type` fits, or null. */
    public static Vec3 findSafeDismountLocation(EntityType<?> type, BlockGetter level, BlockPos pos, boolean ignoreInvulnerableBlocks) {
        double floor = findFloorHeight(level, pos);
        if (Double.isInfinite(floor) || floor - pos.getY() >= 1.0) return null;
        Vec3 at = new Vec3(pos.getX() + 0.5, floor, pos.getZ() + 0.5);
        AABB box = type.getDimensions().makeBoundingBox(at);
        return canDismountTo(level, box) ? at : null;
    }
}
