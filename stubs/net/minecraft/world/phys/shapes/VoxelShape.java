// Stand-in for Minecraft's VoxelShape.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape as a list of boxes (block-local coordinates). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }

    public double min(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        AABB b = bounds();
        return axis.choose(b.minX, b.minY, b.minZ);
    }

    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = bounds();
        return axis.choose(b.maxX, b.maxY, b.maxZ);
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB b : boxes) moved.add(b.move(x, y, z));
        return new VoxelShape(moved);
    }

    /**
     * The first hit of the segment {@code from} -> {@code to} on this shape placed at {@code pos}, or null.
     * A segment starting inside a box hits it at {@code from}, marked inside.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-7) return null;
        double bestT = Double.MAX_VALUE;
        Direction bestFace = null;
        for (AABB local : boxes) {
            AABB b = local.move(pos);
            // An inside hit is tested and reported at from itself, unlike Minecraft, which uses a
            // point moved a thousandth of the segment toward to.
            if (b.contains(from)) return new BlockHitResult(from, Direction.getNearest(d.x, d.y, d.z).getOpposite(), pos, true);
            Direction face = b.enterFace(from, to);
            if (face == null) continue;
            double t = b.enterFraction(from, to);
            if (t < bestT) {
                bestT = t;
                bestFace = face;
            }
        }
        return bestFace == null ? null : new BlockHitResult(from.add(d.scale(bestT)), bestFace, pos, false);
    }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
