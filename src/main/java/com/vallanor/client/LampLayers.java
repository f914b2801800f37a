package com.vallanor.client;

import com.vallanor.entity.GroundVehicle;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * A vehicle's lamps as glowing geometry.  Each lamp mask is a texture beside the vehicle's skin;
 * this layer draws the vehicle's own model again in the eyes pass with that mask, restricted to
 * the cubes whose UV area holds any opaque mask pixel.  In thermal view it draws the running
 * vehicle's heat shade instead.
 */
public class LampLayers<T extends GroundVehicle & GeoEntity> extends GeoRenderLayer<T> {
    /** Told by the layer when a glowing re-render starts and ends. */
    public interface Glow {
        void glowing(boolean glowing);
    }

    private static final Map<ResourceLocation, Boolean> PRESENT = new HashMap<>();
    private final Glow glow;

    public LampLayers(GeoRenderer<T> renderer, Glow glow) {
        super(renderer);
        this.glow = glow;
    }

    @Override
    public void render(PoseStack pose, T vehicle, BakedGeoModel model, RenderType skin,
                       MultiBufferSource bufs, VertexConsumer buf, float pt, int light, int fade) {
        if (vehicle.isWreck()) return;
        if (ThermalSight.on()) {
            // Thermal view: lamps are not drawn; a running vehicle is drawn in its heat shade.
            if (ThermalSight.vehicleRunning(vehicle))
                heat(pose, vehicle, model, bufs, pt, fade);
            return;
        }
        ResourceLocation skinTex = getRenderer().getTextureLocation(vehicle);
        if (vehicle.lightsOn()) draw(skinTex, "_lamps", pose, vehicle, model, bufs, pt, fade);
        if (vehicle.braking()) draw(skinTex, "_brake", pose, vehicle, model, bufs, pt, fade);
        if (vehicle.reversing()) draw(skinTex, "_reverse", pose, vehicle, model, bufs, pt, fade);
        if (vehicle.dashLit()) draw(skinTex, "_dash", pose, vehicle, model, bufs, pt, fade);
        if (vehicle.searchlightOn()) draw(skinTex, "_searchlight", pose, vehicle, model, bufs, pt, fade);
    }

    private void draw(ResourceLocation skinTex, String maskSuffix, PoseStack pose, T vehicle, BakedGeoModel model,
                      MultiBufferSource bufs, float pt, int fade) {
        // The mask is the skin's file name with the suffix before ".png"; missing masks are skipped.
        ResourceLocation maskTex = skinTex.withPath(p -> p.replace(".png", maskSuffix + ".png"));
        if (!PRESENT.computeIfAbsent(maskTex,
                k -> Minecraft.getInstance().getResourceManager().getResource(k).isPresent())) return;
        RenderType eyes = RenderType.eyes(maskTex);
        glow.glowing(true);
        drawing = maskTex;
        getRenderer().reRender(model, pose, bufs, vehicle, eyes, bufs.getBuffer(eyes), pt, 0xF000F0, fade, 0xFFFFFFFF);
        glow.glowing(false);
        drawing = null;
    }

    private void heat(PoseStack pose, T vehicle, BakedGeoModel model, MultiBufferSource bufs, float pt, int fade) {
        // The vehicle's heat is passed as the colour marker of a full-bright re-render.
        int marker = ThermalSight.marker(ThermalSight.vehicleHeat(vehicle));
        RenderType pass = RenderType.entityCutoutNoCull(ThermalSight.BLANK);
        glow.glowing(true);
        drawing = null;
        getRenderer().reRender(model, pose, bufs, vehicle, pass, bufs.getBuffer(pass), pt,
                0xF000F0, fade, marker);
        glow.glowing(false);
    }

    private static final Map<ResourceLocation, Lit> LIT = new HashMap<>();

    /** The mask being drawn; null outside a lamp pass. */
    @Nullable private static ResourceLocation drawing;

    /** Renders a bone's cubes, skipping every cube whose UV area has no lit pixel in the mask
     *  being drawn. */
    public static void renderLit(GeoRenderer<?> self, PoseStack pose, GeoBone bone, VertexConsumer buf,
                                 int light, int fade, int colour) {
        Lit mask = drawing == null ? null : LIT.computeIfAbsent(drawing, Lit::load);
        for (GeoCube cube : bone.getCubes()) {
            if (mask != null && !mask.lights(cube)) continue;
            pose.pushPose();
            self.renderCube(pose, cube, buf, light, fade, colour);
            pose.popPose();
        }
    }

    public static void clearLit() { LIT.clear(); }

    /** The opaque pixels of a lamp mask, and per cube whether its UV area touches any of them. */
    private static final class Lit {
        private final int width, height;
        @Nullable private final BitSet on;
        private final Map<GeoCube, Boolean> cubes = new IdentityHashMap<>();

        private Lit(int w, int h, @Nullable BitSet on) { width = w; height = h; this.on = on; }

        static Lit load(ResourceLocation mask) {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(mask);
            // A missing or unreadable mask lights every cube rather than none.
            if (res.isEmpty()) return new Lit(0, 0, null);
            try (InputStream in = res.get().open(); NativeImage img = NativeImage.read(in)) {
                int w = img.getWidth(), h = img.getHeight();
                BitSet on = new BitSet(w * h);
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        if ((img.getPixelRGBA(x, y) >>> 24) != 0) on.set(y * w + x);
                return new Lit(w, h, on);
            } catch (Exception e) {
                return new Lit(0, 0, null);
            }
        }

        boolean lights(GeoCube cube) {
            return on == null || cubes.computeIfAbsent(cube, this::scan);
        }

        private boolean scan(GeoCube cube) {
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                float u0 = 1, u1 = 0, v0 = 1, v1 = 0;
                for (GeoVertex v : quad.vertices()) {
                    u0 = Math.min(u0, v.texU()); u1 = Math.max(u1, v.texU());
                    v0 = Math.min(v0, v.texV()); v1 = Math.max(v1, v.texV());
                }
                int x0 = Math.max(0, (int) Math.floor(u0 * width));
                int x1 = Math.min(width, Math.max(x0 + 1, (int) Math.ceil(u1 * width)));
                int y0 = Math.max(0, (int) Math.floor(v0 * height));
                int y1 = Math.min(height, Math.max(y0 + 1, (int) Math.ceil(v1 * height)));
                for (int y = y0; y < y1; y++) {
                    int i = on.nextSetBit(y * width + x0);
                    if (i >= 0 && i < y * width + x1) return true;
                }
            }
            return false;
        }
    }
}
