/*
 * Draws short-lived smoke clouds as camera-facing flipbook sprites, held in one static list that
 * add() fills, the client tick ages and moves, and the level render draws. register() must be
 * called once to hook the tick, render and logout events; nothing ages or draws without it. Each
 * tick stores the old position before moving a cloud, so the render can interpolate between the
 * two with the partial tick. Clouds are dropped when their age reaches LIFE, when the player logs
 * out, or when no level is loaded.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Short-lived launch smoke clouds, drawn client-side as camera-facing billboards
 * from a flipbook of {@code launch_cloud.png} (64 frames per variant, an 8 x 16 grid).
 * They rise and drift with the wind, start warm-tinted and fully lit, shade to grey
 * and fade out at the end of their life.
 */
public final class LaunchClouds {

    private static final ResourceLocation TEXTURE = VallaNor.id("textures/effect/launch_cloud.png");

    /**
     * Render type for the flipbook. UVs point into it directly.
     */
    private static final RenderType CLOUD = RenderType.create("vallanor_launch_cloud",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096,
            false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(TEXTURE, false, false))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setLightmapState(RenderStateShard.LIGHTMAP)
                    .setOverlayState(RenderStateShard.OVERLAY)
                    .createCompositeState(false));

    /**
     * The sheet holds CLOUDS * FRAMES = 128 cells, exactly COLUMNS * ROWS = 8 * 16, so variant 1
     * starts at cell 64, in row 8.
     */
    private static final int CLOUDS = 2;
    private static final int FRAMES = 64;
    private static final int COLUMNS = 8;
    private static final int ROWS = 16;

    /**
     * LIFE is in ticks. With FADE at 0.30 the cloud is fully opaque until age 105 and then fades
     * linearly to zero.
     */
    private static final int LIFE = 150;
    private static final double FADE = 0.30;
    private static final float SHADE = 0.95F;

    /**
     * Warm tint at the motor, blended towards {@link #SHADE} over the first
     * {@link #GLOWS} of the cloud's life.
     */
    private static final float[] MOTOR = {1.00F, 0.82F, 0.60F};
    /**
     * 0.05 of a 150-tick life is 7.5 ticks, during which the tint blends and the block light is
     * held at full.
     */
    private static final double GLOWS = 0.05;

    /**
     * Blocks per tick; DRIFT multiplies the Wind components, so the actual drift speed depends on
     * Wind's scale.
     */
    private static final double RISE = 0.008;
    private static final double DRIFT = 10.0;

    private static final class Cloud {
        /**
         * The o fields hold the previous tick's position. The constructor sets them equal to the
         * spawn point, so the first frame does not interpolate from the origin.
         */
        double x, y, z, xo, yo, zo;
        /**
         * Half-extent of the billboard: the quad spans plus and minus size along the camera's left
         * and up axes.
         */
        final double size;
        final int variant;
        int age;

        Cloud(Vec3 at, double size, int variant) {
            this.x = this.xo = at.x;
            this.y = this.yo = at.y;
            this.z = this.zo = at.z;
            this.size = size;
            this.variant = variant;
        }
    }

    private static final List<Cloud> clouds = new ArrayList<>();

    private LaunchClouds() {
    }

    /**
     * Called once; each call adds another set of listeners, so every cloud would then tick twice
     * as fast and be drawn twice.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                render(event.getCamera(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clouds.clear());
    }

    public static void add(Vec3 at, double size) {
        // Math.random() is below 1.0, so this picks variant 0 or 1 with equal odds.
        clouds.add(new Cloud(at, size, (int) (Math.random() * CLOUDS)));
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clouds.clear();
            return;
        }
        // While paused, nothing ages or moves, so the partial tick freezes the clouds in place.
        if (mc.isPaused()) {
            return;
        }
        // Ageing and removal happen before movement, so a cloud that reaches LIFE is never moved
        // again. Each cloud is drawn at ages 1 to 149.
        clouds.removeIf(cloud -> ++cloud.age >= LIFE);
        for (Cloud c : clouds) {
            c.xo = c.x;
            c.yo = c.y;
            c.zo = c.z;
            // Lift off the motor rather than jumping into the wind.
            double taken = Math.min(1.0, c.age / 30.0);
            c.x += Wind.x * DRIFT * taken;
            c.y += RISE * taken;
            c.z += Wind.z * DRIFT * taken;
        }
    }

    private static void render(Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || clouds.isEmpty()) {
            return;
        }

        Vec3 cam = camera.getPosition();
        // Billboard with the camera's own axes so each cloud faces the viewer.
        Vec3 left = new Vec3(camera.getLeftVector());
        Vec3 up = new Vec3(camera.getUpVector());

        // The shared buffer source is flushed for CLOUD alone at the end, so these quads draw at
        // this stage and not whenever the game next flushes.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(CLOUD);
        // Identity matrix: the positions below are already relative to the camera, so no further
        // transform is needed.
        Matrix4f m = new Matrix4f();

        for (Cloud c : clouds) {
            double life = (c.age + partialTick) / (float) LIFE;
            // Maps life onto frames 0 to 63. For example, life 0.5 gives at = 31.5, so frame is 31
            // and into is 0.5.
            double at = Math.min(FRAMES - 1, life * (FRAMES - 1));
            int frame = (int) at;
            double into = at - frame;

            // At life 0.85 this gives (0.15 / 0.30) = 0.5, so alpha is 127.
            int alpha = (int) (255 * Mth.clamp((1.0 - life) / FADE, 0.0, 1.0));
            float k = (float) Mth.clamp(life / GLOWS, 0.0, 1.0);
            // After the blend, each channel reaches 0.95 * 255, which gives 242, a light grey.
            int r = (int) (255 * Mth.lerp(k, MOTOR[0], SHADE));
            int g = (int) (255 * Mth.lerp(k, MOTOR[1], SHADE));
            int b = (int) (255 * Mth.lerp(k, MOTOR[2], SHADE));

            // Lit by the world at the cloud's block; while still fresh off the
            // motor the block light is forced to full.
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(c.x, c.y, c.z));
            if (life < GLOWS) {
                // The sky light part is kept, so the cloud still darkens with the sky at night.
                light = LightTexture.pack(15, LightTexture.sky(light));
            }

            // A live position instead of one that snaps every tick.
            Vec3 p = new Vec3(Mth.lerp(partialTick, c.xo, c.x),
                    Mth.lerp(partialTick, c.yo, c.y),
                    Mth.lerp(partialTick, c.zo, c.z)).subtract(cam);
            Vec3 l = left.scale(c.size);
            Vec3 u = up.scale(c.size);

            quad(vc, m, p, l, u, c.variant * FRAMES + frame, r, g, b, alpha, light);
            // The next frame fading in over this one is what stops every frame
            // being visible as its own step.
            if (frame < FRAMES - 1 && into > 0.02) {
                // The overlay uses the cloud's alpha scaled by into, so at into 0.5 and alpha 255
                // the next frame draws at 127.
                quad(vc, m, p, l, u, c.variant * FRAMES + frame + 1, r, g, b, (int) (alpha * into), light);
            }
        }
        buffers.endBatch(CLOUD);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 p, Vec3 l, Vec3 u,
                             int i, int r, int g, int b, int alpha, int light) {
        // Cell index to UV rectangle: index 74 gives column 2 and row 9, so u runs from 0.25 to
        // 0.375 and v from 0.5625 to 0.625.
        float u0 = (i % COLUMNS) / (float) COLUMNS;
        float v0 = (i / COLUMNS) / (float) ROWS;
        float u1 = u0 + 1.0F / COLUMNS;
        float v1 = v0 + 1.0F / ROWS;
        // The corners go around the quad in order, matching top-left, top-right, bottom-right and
        // bottom-left of the texture cell. The render type turns off culling, so the winding does
        // not hide either face.
        vertex(vc, m, p.add(l).add(u), u0, v0, r, g, b, alpha, light);
        vertex(vc, m, p.subtract(l).add(u), u1, v0, r, g, b, alpha, light);
        vertex(vc, m, p.subtract(l).subtract(u), u1, v1, r, g, b, alpha, light);
        vertex(vc, m, p.add(l).subtract(u), u0, v1, r, g, b, alpha, light);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, float u, float v,
                               int r, int g, int b, int alpha, int light) {
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(r, g, b, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0.0F, 1.0F, 0.0F);
    }
}
