// Stand-in for Minecraft's EntityRenderDispatcher.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/** Holds one renderer per entity type and renders entities through them. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    @Nullable public Camera camera;
    private final Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;
    private boolean renderHitBoxes;

    /** Host-internal: builds the renderers from the providers registered in EntityRenderersEvent.RegisterRenderers. */
    public void registerRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this);
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Host-internal: the level and camera of this frame; billboards face the camera. */
    public void prepare(Level level, Camera camera) {
        this.camera = camera;
        cameraOrientation.rotationYXZ((float) Math.toRadians(-camera.getYRot()), (float) Math.toRadians(camera.getXRot()), 0);
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public double distanceToSqr(Entity entity) {
        return distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
    }

    public double distanceToSqr(double x, double y, double z) {
        // With no camera prepared, this stub measures from the world origin, while Minecraft reads
        // the camera's position unconditionally.
        Vec3 at = camera == null ? Vec3.ZERO : camera.getPosition();
        return at.distanceToSqr(x, y, z);
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** Renders the entity with its renderer at x, y, z relative to the pose stack's origin. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) return;
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        poseStack.pushPose();
        poseStack.translate(x + offset.x, y + offset.y, z + offset.z);
        // Only the renderer's own drawing runs here, so the shadow and hitbox flags change
        // nothing, while Minecraft's dispatcher also draws shadows, flames and hitboxes and
        // reports a renderer's exception as a crash.
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffers, packedLight);
        poseStack.popPose();
    }

    public void setRenderShadow(boolean renderShadow) { this.shouldRenderShadow = renderShadow; }
    public void setRenderHitBoxes(boolean renderHitBoxes) { this.renderHitBoxes = renderHitBoxes; }
    public boolean shouldRenderHitBoxes() { return renderHitBoxes; }
}
