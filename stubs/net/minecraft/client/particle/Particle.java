// Stand-in for Minecraft's Particle.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A client-side particle: position and motion, age against lifetime, gravity and friction, and (with
 * physics) a small box that stops against block collision shapes, Y first.
 */
public abstract class Particle {
    private static final double MAX_COLLISION_VELOCITY = 10000.0;

    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    private AABB bb;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected final RandomSource random = RandomSource.create();
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll, oRoll;
    protected float friction = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        this(level, x, y, z);
        // The given motion is kept as is, unlike Minecraft, whose constructor randomises it and
        // adds a small upward push.
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    public void setParticleSpeed(double dx, double dy, double dz) {
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
    }

    /** Grows the particle's box by the factor. */
    public Particle scale(float scale) {
        setSize(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    protected void setSize(float width, float height) {
        this.bbWidth = width;
        this.bbHeight = height;
        if (bb != null) setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float w = bbWidth / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + bbHeight, z + w);
    }

    /** Moves by the motion; with physics the box stops against block shapes (Y, then X, then Z). */
    public void move(double dx, double dy, double dz) {
        double wantX = dx, wantY = dy, wantZ = dz;
        // Collision is skipped here only above a speed of 10000 blocks per tick, while Minecraft
        // stops colliding from a speed of 100.
        if (hasPhysics && (dx != 0 || dy != 0 || dz != 0) && dx * dx + dy * dy + dz * dz < MAX_COLLISION_VELOCITY * MAX_COLLISION_VELOCITY) {
            List<AABB> walls = blockBoxes(bb.expandTowards(dx, dy, dz));
            dy = clip(walls, bb, 1, dy);
            AABB moved = bb.move(0, dy, 0);
            // After Y this always clips X before Z, unlike Minecraft, which clips Z first when the
            // Z motion is the larger.
            dx = clip(walls, moved, 0, dx);
            moved = moved.move(dx, 0, 0);
            dz = clip(walls, moved, 2, dz);
        }
        if (dx != 0 || dy != 0 || dz != 0) {
            bb = bb.move(dx, dy, dz);
            x = (bb.minX + bb.maxX) / 2.0;
            y = bb.minY;
            z = (bb.minZ + bb.maxZ) / 2.0;
        }
        onGround = wantY != dy && wantY < 0.0;
        if (wantX != dx) xd = 0.0;
        if (wantZ != dz) zd = 0.0;
    }

    private List<AABB> blockBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        for (int bx = Mth.floor(area.minX); bx <= Mth.floor(area.maxX); bx++) {
            for (int by = Mth.floor(area.minY); by <= Mth.floor(area.maxY); by++) {
                for (int bz = Mth.floor(area.minZ); bz <= Mth.floor(area.maxZ); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                    if (!shape.isEmpty()) out.addAll(shape.move(bx, by, bz).toAabbs());
                }
            }
        }
        return out;
    }

    /** How far {@code box} can go along the axis (0 x, 1 y, 2 z) before touching one of the walls. */
    private static double clip(List<AABB> walls, AABB box, int axis, double delta) {
        for (AABB w : walls) {
            boolean overlaps = switch (axis) {
                case 0 -> box.maxY > w.minY && box.minY < w.maxY && box.maxZ > w.minZ && box.minZ < w.maxZ;
                case 1 -> box.maxX > w.minX && box.minX < w.maxX && box.maxZ > w.minZ && box.minZ < w.maxZ;
                default -> box.maxX > w.minX && box.minX < w.maxX && box.maxY > w.minY && box.minY < w.maxY;
            };
            if (!overlaps) continue;
            double lo = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double hi = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            double wlo = axis == 0 ? w.minX : axis == 1 ? w.minY : w.minZ;
            double whi = axis == 0 ? w.maxX : axis == 1 ? w.maxY : w.maxZ;
            // Touch and overlap are tested exactly here, without the small tolerance Minecraft's
            // shape collision allows.
            if (delta > 0 && hi <= wlo) delta = Math.min(delta, wlo - hi);
            else if (delta < 0 && lo >= whi) delta = Math.max(delta, whi - lo);
        }
        return delta;
    }

    /** Packed light where the particle is. */
    protected int getLightColor(float partialTick) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return level.hasChunkAt(pos) ? LevelRenderer.getLightColor(level, pos) : 0;
    }
}
