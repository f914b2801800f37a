package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.ChaffEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a chaff cloud: a fixed number of small tumbling strips, placed by a hash seeded with the
 * entity id, scattered through a vertically squashed sphere that grows with
 * {@link ChaffEntity#spread} and slowly sinks, glinting now and then and fading with
 * {@link ChaffEntity#fade}.
 */
public class ChaffRenderer extends EntityRenderer<ChaffEntity> {

    private static final ResourceLocation TEXTURE = VallaNor.id("textures/effect/chaff.png");

    private static final int STRIPS = 64;
    /** Radius of the cloud, in blocks, at full {@link ChaffEntity#spread}. */
    private static final float RADIUS = 3.4f;
    /** Strip half-length. */
    private static final float LENGTH = 0.17f;
    /** Strip half-width. */
    private static final float WIDTH = 0.03f;

    public ChaffRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    @Override
    public ResourceLocation getTextureLocation(ChaffEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(ChaffEntity entity, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        float opacity = entity.fade(partialTick);
        float spread = entity.spread(partialTick);
        if (opacity <= 0f) return;

        float time = entity.tickCount + partialTick;
        var consumer = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
        var matrix = pose.last().pose();
        int seed = entity.getId() * 977;

        var dir = new Vector3f();
        var side = new Vector3f();
        for (int strip = 0; strip < STRIPS; strip++) {
            // Four independent per-strip values.
            float a = hash(seed, strip, 0), b = hash(seed, strip, 1), c = hash(seed, strip, 2), d = hash(seed, strip, 3);

            // Uniform within the sphere (cbrt gives uniform radial density), squashed vertically and
            // scaled by the spread; each strip sinks over time at its own rate {@code d}.
            float theta = a * (float) (Math.PI * 2); // azimuth
            float cosPhi = b * 2f - 1f;
            float sinPhi = Mth.sqrt(1f - cosPhi * cosPhi);
            float r = (float) Math.cbrt(c) * RADIUS * spread;
            float x = Mth.cos(theta) * sinPhi * r;
            float y = cosPhi * r * 0.55f - time * 0.006f * d;
            float z = Mth.sin(theta) * sinPhi * r;

            // Orientation: the long axis spins about the vertical at a per-strip rate and tilts with a
            // slow wobble; the short axis stays horizontal, across the spin.
            float spin = time * (0.12f + 0.3f * d) + a * 11f;
            float tilt = (b - 0.5f) * 2.2f + Mth.sin(time * 0.21f + c * 7f) * 0.7f;
            dir.set(Mth.cos(spin) * Mth.cos(tilt), Mth.sin(tilt), Mth.sin(spin) * Mth.cos(tilt)).mul(LENGTH);
            side.set(-Mth.sin(spin), 0f, Mth.cos(spin)).mul(WIDTH);

            // Grey with a slight blue tint, a per-strip brightness, and a brief glint where a fast sine
            // passes a high threshold.
            float twinkle = Mth.sin(time * (0.45f + d) + c * 23f);
            float glint = twinkle > 0.9f ? (twinkle - 0.9f) / 0.1f : 0f;
            int grey = Math.min(255, Math.round(150f + 60f * c + 60f * glint));
            int alpha = Math.round(235f * opacity);
            vertex(consumer, matrix, x - dir.x - side.x, y - dir.y - side.y, z - dir.z - side.z, 0f, 1f, grey, alpha, packedLight);
            vertex(consumer, matrix, x + dir.x - side.x, y + dir.y - side.y, z + dir.z - side.z, 1f, 1f, grey, alpha, packedLight);
            vertex(consumer, matrix, x + dir.x + side.x, y + dir.y + side.y, z + dir.z + side.z, 1f, 0f, grey, alpha, packedLight);
            vertex(consumer, matrix, x - dir.x + side.x, y - dir.y + side.y, z - dir.z + side.z, 0f, 0f, grey, alpha, packedLight);
        }
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z,
                               float u, float v, int grey, int alpha, int packedLight) {
        consumer.addVertex(matrix, x, y, z)
                .setColor(grey, grey, Math.min(255, grey + 8), alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(0f, 1f, 0f);
    }

    /** Cheap deterministic hash to {@code [0,1)}, stable per (seed, strip, channel). */
    private static float hash(int seed, int strip, int channel) {
        int h = seed * 73856093 ^ strip * 19349663 ^ channel * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return (h & 0xffffff) / (float) 0x1000000;
    }
}
