/*
 * Draws a flare entity as camera-facing quads lit at full brightness through the eyes render type,
 * sized and faded by the entity's brightness, a flicker term, the sky darkening and the camera
 * distance. render returns early when brightness is not positive or no level is loaded. Otherwise
 * it draws one halo quad from the right half of the texture and two core quads from the left half.
 * The static tick hook, run only for burning flares, feeds a smoke trail and sometimes spawns a
 * firework particle.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.FlareEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;

/** Flare: a glowing camera-facing billboard made of a dim halo and a bright core. */
public class FlareRenderer extends EntityRenderer<FlareEntity> {

    private static final ResourceLocation TEXTURE = VallaNor.id("textures/effect/flare.png");
    private static final RenderType GLOW = RenderType.eyes(TEXTURE);
    /**
     * Minimum core half-size in pose units; the distance term px replaces it once the camera is
     * more than about 93 blocks away (0.42 / 0.0045).
     */
    private static final float CORE = 0.42f;
    /**
     * Base halo half-size, scaled by the night factor to between 55% and 100% of this value.
     */
    private static final float HALO = 2.6f;

    public FlareRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0;
    }

    @Override
    public ResourceLocation getTextureLocation(FlareEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(FlareEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        float b = entity.brightness(partialTick);
        Minecraft mc = Minecraft.getInstance();
        // With no level the sky-darkening term below could not be read.
        if (b <= 0 || mc.level == null) {
            return;
        }
        // per-flare phase offset so neighbouring flares don't pulse in lockstep
        float t = entity.tickCount + partialTick + entity.getId() * 7.3f;
        // The two sines swing the flicker between 0.72 and 1.0 around 0.86.
        float flicker = 0.86f + 0.09f * Mth.sin(t * 2.7f) + 0.05f * Mth.sin(t * 7.9f);
        // Larger when getSkyDarken is lower, clamped to 0..1: a value of 0.25 gives 1, and 1.0
        // gives 0.
        float night = Mth.clamp((1.0f - mc.level.getSkyDarken(partialTick)) / 0.75f, 0f, 1f);
        double dist = Math.sqrt(entityRenderDispatcher.distanceToSqr(entity));
        // At 100 blocks this gives px = 0.45, slightly above CORE, so the core stops shrinking on
        // screen.
        float px = (float) dist * 0.0045f;

        pose.pushPose();
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // The extra 180° yaw turns the quad's front face toward the camera after the camera
        // rotation is applied.
        pose.mulPose(Axis.YP.rotationDegrees(180.0f));
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(GLOW);

        // a large dim halo under a small bright core; both grow with distance so the flare stays visible far away
        float haloR = Math.max(HALO * (0.55f + 0.45f * night), px * 3.0f) * flicker * (0.6f + 0.4f * b);
        // The eyes render type blends additively, so brightness is carried in the RGB value. At
        // full night the halo reaches full value; by day it drops to 40%.
        int haloA = Math.round(255.0f * b * (0.4f + 0.6f * night));
        quad(vc, m, haloR, 0.5f, 1.0f, haloA);          // halo: right half of the texture
        float coreR = Math.max(CORE, px) * (0.92f + 0.16f * flicker) * (0.5f + 0.5f * b);
        int coreA = Math.round(255.0f * b);
        quad(vc, m, coreR, 0.0f, 0.5f, coreA);
        // Both core quads share one alpha, so their overlap is twice as bright in the centre.
        quad(vc, m, coreR * 0.55f, 0.0f, 0.5f, coreA); // smaller inner core

        pose.popPose();
    }

    /**
     * Vertices run counter-clockwise from the bottom left. v goes from 1 at the bottom to 0 at the
     * top, and u0..u1 picks which half of the texture is used.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float r, float u0, float u1, int a) {
        vertex(vc, m, -r, -r, u0, 1.0f, a);
        vertex(vc, m, r, -r, u1, 1.0f, a);
        vertex(vc, m, r, r, u1, 0.0f, a);
        vertex(vc, m, -r, r, u0, 0.0f, a);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float u, float v, int a) {
        // Alpha stays at 255 because fading comes from the grey RGB value under additive blending.
        // The light value is full bright, so world lighting never dims the flare.
        vc.addVertex(m, x, y, 0.0f)
                .setColor(a, a, a, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0, 1, 0);
    }

    /** Client tick hook: burning flares feed a smoke trail and occasionally shed firework sparks. */
    static void tick(FlareEntity entity) {
        if (!entity.burning()) {
            return;
        }
        // The final argument scales with the brightness at partial tick 0, plus 0.15.
        SmokeTrails.feed(entity, SmokeTrails.Style.FLARE, 0, 0, 0, 0, 0.3, 0, 0.7 * entity.brightness(0f) + 0.15);
        RandomSource r = entity.level().random;
        // About 30% of ticks spawn a spark that falls at 0.04 to 0.10 per tick, with up to ±0.04
        // sideways.
        if (r.nextFloat() < 0.3f) {
            entity.level().addParticle(ParticleTypes.FIREWORK,
                    entity.getX(), entity.getY(), entity.getZ(),
                    (r.nextFloat() - 0.5) * 0.08, -0.04 - r.nextFloat() * 0.06, (r.nextFloat() - 0.5) * 0.08);
        }
    }
}
