// Stand-in for Minecraft's Camera.
package net.minecraft.client;

import org.joml.Vector3f;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Camera {
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private boolean detached;
    private float xRot;
    private float yRot;
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);

    // Eye of the entity at the partial tick; detached views back off along the look line.
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getPosition(partialTick).add(0, entity.getEyeHeight(), 0));
        if (detached) {
            if (thirdPersonReverse) setRotation(yRot + 180.0F, -xRot);
            CalculateDetachedCameraDistanceEvent event =
                    new CalculateDetachedCameraDistanceEvent(this, thirdPersonReverse, 1.0F, 4.0F);
            NeoForge.EVENT_BUS.post(event);
            // Backs off the full event distance, whereas Minecraft first shortens it with rays so
            // the camera stops at blocks in the way.
            setPosition(position.add(forwards.x() * -event.getDistance(), forwards.y() * -event.getDistance(),
                    forwards.z() * -event.getDistance()));
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        double y = Math.toRadians(yRot), x = Math.toRadians(xRot);
        forwards.set((float) (-Math.sin(y) * Math.cos(x)), (float) -Math.sin(x), (float) (Math.cos(y) * Math.cos(x)));
        up.set((float) (-Math.sin(y) * Math.sin(x)), (float) Math.cos(x), (float) (Math.cos(y) * Math.sin(x)));
        up.cross(forwards, left);
    }

    protected void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    public Vec3 getPosition() { return position; }
    public BlockPos getBlockPosition() { return BlockPos.containing(position); }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Vector3f getLookVector() { return forwards; }
    public Vector3f getUpVector() { return up; }
    public Vector3f getLeftVector() { return left; }
    public Entity getEntity() { return entity; }
    public boolean isDetached() { return detached; }
    public boolean isInitialized() { return level != null; }

    public FogType getFluidInCamera() {
        if (level == null) return FogType.NONE;
        // Only water is reported, from the block's fluid tag alone; Minecraft also reports lava
        // and powder snow and checks the fluid's surface height.
        return level.getFluidState(getBlockPosition()).is(FluidTags.WATER) ? FogType.WATER : FogType.NONE;
    }
}
