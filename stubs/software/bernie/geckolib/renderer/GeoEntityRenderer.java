// Stand-in for GeckoLib's GeoEntityRenderer.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtil;

/** Renders an entity's GeckoLib model: animations, rotations, bones (tracking the ones asked), layers. */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    protected Matrix4f entityRenderTranslations = new Matrix4f();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public T getAnimatable() {
        return animatable;
    }

    @Override
    public long getInstanceId(T animatable) {
        return animatable.getId();
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return GeoRenderer.super.getTextureLocation(animatable);
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        return withScale(scale, scale);
    }

    public GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable MultiBufferSource bufferSource,
                          @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        this.animatable = animatable;
        if (isReRender) return;
        this.entityRenderTranslations = new Matrix4f(poseStack.last().pose());
        poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        this.animatable = entity;
        // GeckoLib's entity renderer also draws the name tag and leash after the model; this stub
        // draws the model only. It gives no red hurt overlay either, since getPackedOverlay is not
        // overridden here as it is in GeckoLib.
        defaultRender(poseStack, entity, bufferSource, null, null, entityYaw, partialTick, packedLight);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, @Nullable RenderType renderType,
                               MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, boolean isReRender,
                               float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        float yaw = animatable.yRotO + wrapDegrees(animatable.getYRot() - animatable.yRotO) * partialTick;
        float ageInTicks = animatable.tickCount + partialTick;
        if (!isReRender) {
            Entity vehicle = animatable.getVehicle();
            double dx = animatable.getX() - animatable.xo, dz = animatable.getZ() - animatable.zo;
            boolean moving = vehicle == null && dx * dx + dz * dz > 1.0E-6;
            // Limb swing and its amount are always 0 here, whereas GeckoLib takes them from the
            // entity's walk animation.
            getGeoModel().handleAnimations(animatable, getInstanceId(animatable),
                    new AnimationState<>(animatable, 0, 0, partialTick, moving));
        }
        applyRotations(animatable, poseStack, ageInTicks, yaw, partialTick, 1.0F);
        if (buffer != null) {
            for (GeoBone bone : model.topLevelBones()) {
                renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick,
                        packedLight, packedOverlay, colour);
            }
        }
        poseStack.popPose();
    }

    /** As GeoRenderer's, and a tracked bone records where its pivot is in the world. */
    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        poseStack.pushPose();
        RenderUtil.prepMatrixForBone(poseStack, bone);
        if (bone.isTrackingMatrices()) {
            Matrix4f pose = new Matrix4f(poseStack.last().pose());
            Matrix4f local = new Matrix4f(entityRenderTranslations).invert().mul(pose);
            double x = animatable.xo + (animatable.getX() - animatable.xo) * partialTick;
            double y = animatable.yo + (animatable.getY() - animatable.yo) * partialTick;
            double z = animatable.zo + (animatable.getZ() - animatable.zo) * partialTick;
            bone.setWorldSpaceMatrix(new Matrix4f(local).translateLocal((float) x, (float) y, (float) z)
                    .translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f));
        }
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        if (!isReRender) applyRenderLayersForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        renderChildBones(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }

    /** Turns the model to the entity's yaw. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Only the yaw turn is applied. GeckoLib also tilts dying entities, lays sleeping ones
        // down, spins them during a spin attack and flips entities that carry the upside-down
        // names.
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - rotationYaw)));
    }

    private static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
}
