// Stand-in for GeckoLib's AutoGlowingGeoLayer.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Renders the model again, full-bright, with the texture's "_glowmask" twin. */
public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /**
     * This stub samples the "_glowmask" file itself as the emissive texture, whereas GeckoLib
     * renders a texture it generates from that mask.
     */
    protected RenderType getRenderType(T animatable) {
        ResourceLocation texture = getTextureResource(animatable);
        return RenderType.eyes(ResourceLocation.fromNamespaceAndPath(texture.getNamespace(),
                texture.getPath().replace(".png", "_glowmask.png")));
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, @Nullable RenderType renderType,
                       MultiBufferSource bufferSource, @Nullable VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        RenderType emissive = getRenderType(animatable);
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, emissive, bufferSource.getBuffer(emissive), partialTick,
                LightTexture.FULL_SKY, packedOverlay, getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
    }
}
