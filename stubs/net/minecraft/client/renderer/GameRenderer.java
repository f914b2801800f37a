// Stand-in for Minecraft's GameRenderer.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** Owns the main camera, the light map and the post effect; the client's frame loop sets the camera up. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    @Nullable private PostChain postEffect;

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /** The view distance in blocks, from the render distance option (chunks). */
    public float getRenderDistance() {
        Minecraft mc = Minecraft.getInstance();
        return mc == null ? 12 * 16 : mc.options.getEffectiveRenderDistance() * 16;
    }

    public float getDepthFar() {
        return getRenderDistance() * 4.0F;
    }

    @Nullable
    public PostChain currentEffect() {
        return postEffect;
    }

    public void loadEffect(ResourceLocation location) {
        if (postEffect != null) postEffect.close();
        postEffect = new PostChain(location);
    }

    public void shutdownEffect() {
        if (postEffect != null) postEffect.close();
        postEffect = null;
    }

    /** The built-in position/texture/colour shader; the stand-in compiles no shaders. */
    @Nullable
    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }
}
