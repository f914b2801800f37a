package com.vallanor.client;

import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.HullPart;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Client-side light from blasts and running engines: a brighter sky,
 * a warm haze in the fog and a glare drawn at the source.
 */
public final class BlastFlash {
    private BlastFlash() {}

    /** Distance over which a blast lights the sky, at unit strength. */
    private static final double REACH = 460.0;

    /** Distance over which a blast hazes the fog, at unit strength. */
    private static final double HAZE_REACH = 120.0;

    /** Distance beyond which a blast's glare is no longer seen. */
    private static final double GLARE_REACH = 1600.0;

    private static final int GLARES = 10;

    private static final float HOLD = 3.0f;
    private static final float FADE = 5.0f;
    private static final float GLARE_HOLD = 5.0f;
    private static final float GLARE_FADE = 7.0f;

    /** Additive triangles drawn without a depth test, for the glare ovals. */
    private static final RenderType GLARE = RenderType.create("vallanor_blast_glare",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES,
            4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    private record Glare(Vec3 at, float strength, float size, long start) {}

    private static final List<Glare> glares = new ArrayList<>();

    private static float lit;
    private static float haze;
    /**
     * Halved so that ticks - start cannot overflow. The first age is then huge and every curve
     * reads zero until a blast sets start.
     */
    private static long start = Long.MIN_VALUE / 2;
    private static long ticks;

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            ticks++;
            // Copy before the reset, so skyLight always reads the maximum of a whole finished
            // tick.
            held = holding;
            /** Engines report again every tick; one that stops
             *  reporting stops lighting the sky.              */
            holding = 0.0f;
            // Same 0.01 cutoff that renderGlare skips on. A curve of 5 + 7 * ln 100 ≈ 37 ticks
            // drops every glare.
            glares.removeIf(g -> glareCurve(ticks - g.start()) < 0.01f);
        });
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            // The glare has no depth test, so nothing in the depth buffer hides it. Blocks are
            // checked once by the raycast in blast, and vehicles every frame in behindVehicle.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
                renderGlare(event.getModelViewMatrix(), event.getCamera().getPosition(),
                        new Vec3(event.getCamera().getLeftVector()),
                        new Vec3(event.getCamera().getUpVector()),
                        event.getPartialTick().getGameTimeDeltaPartialTick(false));
            }
        });
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFogColor event) -> {
            // Mixes up to 35% of the way toward a warm orange.
            float k = haze * hazed(age((float) event.getPartialTick())) * 0.35f;
            if (k > 0.002f) {
                event.setRed(Mth.lerp(k, event.getRed(), 1.0f));
                event.setGreen(Mth.lerp(k, event.getGreen(), 0.72f));
                event.setBlue(Mth.lerp(k, event.getBlue(), 0.38f));
            }
        });
        /** The haze also pulls in the terrain fog. */
        NeoForge.EVENT_BUS.addListener((ViewportEvent.RenderFog event) -> {
            float k = haze * hazed(age((float) event.getPartialTick()));
            if (k > 0.01f && event.getMode() == FogRenderer.FogMode.FOG_TERRAIN) {
                // At k = 1 the far plane comes 20% closer.
                event.setFarPlaneDistance(event.getFarPlaneDistance() * (1.0f - 0.20f * k));
                // Cancelling this event is what makes the new distance apply.
                event.setCanceled(true);
            }
        });
    }

    /**
     * Lights the sky, hazes the fog and adds a glare for a blast at
     * {@code c}, as seen from the camera. Blocks between the camera
     * and the blast dim the light and hide the glare.
     */
    public static void blast(Vec3 c, float power) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.gameRenderer == null) return;
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        Vec3 to = c.subtract(eye);
        double d = to.length();

        /** Reach scales with the square root of the power. */
        float s = (float) Math.sqrt(Mth.clamp(power / 6.0f, 0.3f, 2.0f));
        // At s = 1, a blast 230 blocks away gives 1 - 230 / 460 = 0.5.
        float near = (float) Mth.clamp(1.0 - d / (REACH * s), 0.0, 1.0);
        float sight = (float) Mth.clamp(1.0 - d / (GLARE_REACH * s), 0.0, 1.0);
        // Out of glare range there is no sky light either, and the raycast is skipped.
        if (sight <= 0.0f) return;

        HitResult hit = mc.level.clip(new ClipContext(eye, c,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A hit within 3 blocks (9 squared) still counts as seen, since the blast point itself may
        // lie in or against a block.
        boolean seen = hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceToSqr(c) < 9.0;

        // Under one block the direction is unreliable, so the blast counts as fully faced. A blast
        // behind the view gives 0, and its glare still keeps 0.35 of its strength.
        float facing = d < 1.0 ? 1.0f
                : (float) Math.max(0.0, new Vec3(camera.getLookVector()).dot(to.scale(1.0 / d)));

        /** Only a flash brighter than the current light restarts it,
         *  so stacked shots don't add up.                           */
        float light = Math.min(1.0f, 1.15f * near * (seen ? 1.0f : 0.7f));
        // A weaker blast still adds its own glare below.
        if (light > 0.0f && light > lit * flash(age(0.0f))) {
            lit = light;
            /** Haze fades out over the haze reach and is stronger at night. */
            haze = (float) ClientSounds.smooth(HAZE_REACH * s - d, 0.0, HAZE_REACH * s * 0.5)
                    * (0.3f + 0.7f * SkyGlow.night(1.0f));
            start = ticks;
        }

        /** Glare falls off with distance and with the angle away
         *  from the view direction.                              */
        float bright = seen ? Math.min(1.0f, 1.3f * (float) Math.sqrt(sight)
                * (0.35f + 0.65f * facing)) : 0.0f;
        if (bright > 0.02f) {
            // Glares are appended in time order, so the oldest is dropped first.
            if (glares.size() >= GLARES) glares.remove(0);
            glares.add(new Glare(c, bright, s, ticks));
        }
    }

    /** Share of the blast reach that an engine's light carries. */
    private static final double MOTOR_REACH = 0.7;

    /** Engine light from the last tick. */
    private static float held;
    /** Engine light gathered during the current tick. */
    private static float holding;

    /**
     * Lets a running engine brighten the sky; called again every
     * tick while it runs. Blocks in the way dim the light.
     */
    public static void motor(Vec3 c, float power, float strength) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.gameRenderer == null) return;
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        Vec3 to = c.subtract(eye);
        double d = to.length();

        float s = (float) Math.sqrt(Mth.clamp(power / 6.0f, 0.3f, 2.0f));
        // At s = 1 an engine reaches 0.7 * 460 = 322 blocks.
        float near = (float) Mth.clamp(1.0 - d / (MOTOR_REACH * REACH * s), 0.0, 1.0);
        float sight = (float) Mth.clamp(1.0 - d / (GLARE_REACH * s), 0.0, 1.0);
        if (sight <= 0.0f) return;
        HitResult hit = mc.level.clip(new ClipContext(eye, c,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        boolean seen = hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceToSqr(c) < 9.0;

        /** The strongest engine sets the light, with a slight flicker. */
        holding = Math.max(holding, strength * 0.45f * near * (seen ? 1.0f : 0.6f)
                * (0.88f + 0.12f * (float) Math.random()));
    }

    /** Set while the sky is read without blast and engine light. */
    private static boolean unlit;

    /** The level's sky darkness with blast and engine light left out. */
    static float unlit(ClientLevel level, float partial) {
        // While this is set, skyLight returns its input unchanged. The finally block clears it
        // even if getSkyDarken throws.
        unlit = true;
        try {
            return level.getSkyDarken(partial);
        } finally {
            unlit = false;
        }
    }

    /** Brightens the sky value by the current blast or engine light. */
    public static float skyLight(float sky) {
        if (unlit) return sky;
        float k = Math.max(lit * flash(age(0.0f)), held);
        // Closes the gap to full brightness. A sky of 0.2 with k = 0.5 gives 0.6.
        return k < 0.01f ? sky : sky + (1.0f - sky) * k;
    }

    /**
     * True when a vehicle or hull part blocks the line between the
     * eye and the glare, up to 400 blocks away. Vehicles holding the
     * eye or the glare point don't count.
     */
    private static boolean behindVehicle(Minecraft mc, Vec3 eye, Vec3 at) {
        // Compared squared to skip a square root.
        if (mc.level == null || eye.distanceToSqr(at) > 400.0 * 400.0) return false;
        // A line along one axis gives a flat box, and the margin keeps vehicles next to the line
        // in the query.
        AABB span = new AABB(eye, at).inflate(2.0);
        for (Entity e : mc.level.getEntities((Entity) null, span,
                e -> e instanceof GroundVehicle || e instanceof HullPart)) {
            if (e.getBoundingBox().clip(eye, at).isPresent()
                    && !e.getBoundingBox().contains(at)
                    && !e.getBoundingBox().contains(eye)) {
                return true;
            }
        }
        return false;
    }

    /** Draws the glare of every live blast not hidden behind a vehicle. */
    private static void renderGlare(Matrix4f eye, Vec3 cam, Vec3 left, Vec3 up, float partial) {
        if (glares.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(GLARE);
        Matrix4f m = inView(eye);
        /** Glare is pulled in to stay inside the far clip plane. */
        double farthest = mc.gameRenderer.getDepthFar() * 0.85;

        for (Glare g : glares) {
            // Adding the partial tick keeps the fade smooth between ticks.
            float t = ticks - g.start() + partial;
            float k = g.strength() * glareCurve(t);
            if (k < 0.01f) continue;
            if (behindVehicle(mc, cam, g.at())) continue;
            Vec3 c = g.at().subtract(cam);
            double d = c.length();
            /** Size grows slowly with distance and swells while the glare holds. */
            double radius = (9.0 + 0.05 * d) * g.size()
                    * (0.75 + 0.5 * glareCurve(t));
            // Pulls the glare two blocks toward the camera and no farther than the far limit. At d
            // = 1000 with a limit of 272, the scale is 272 / 1000 = 0.272.
            double scale = Math.min(Math.max(0.0, d - 2.0), farthest) / Math.max(d, 0.001);
            /** Cools from near white to orange over the first twelve ticks. */
            float cool = Mth.clamp(t / 12.0f, 0.0f, 1.0f);
            int green = Math.round(Mth.lerp(cool, 240.0f, 170.0f));
            int blue = Math.round(Mth.lerp(cool, 205.0f, 80.0f));
            Vec3 centre = c.scale(scale);
            // Undoes the two-block pull, so a glare that is only pulled in keeps its full radius.
            // One clamped to the far limit shrinks as if it sat at d - 2, so its apparent size
            // stays the same.
            double r = radius * scale
                    / Math.max(0.001, Math.max(0.0, d - 2.0) / Math.max(d, 0.001));

            /** A tall oval leaning toward world-up, then a broad bloom. */
            Vec3 view = c.normalize();
            // Removes world-up's share along the view, leaving a direction across the screen. Its
            // length is the sine of the angle to vertical.
            Vec3 rise = new Vec3(0.0, 1.0, 0.0).subtract(view.scale(view.y));
            double upright = rise.length();
            // Looking straight up or down leaves no usable direction, so the camera's up is used
            // instead.
            rise = upright > 0.001 ? rise.scale(1.0 / upright) : up;
            SkyGlow.oval(vc, m, centre.add(rise.scale(r * 1.1 * upright)),
                    left.scale(r * 0.9), rise.scale(r * (1.0 + 1.4 * upright)),
                    255, green, blue, Math.min(1.0f, 0.45f * k));
            SkyGlow.oval(vc, m, centre, left.scale(r * 1.25), up.scale(r),
                    255, green, blue, Math.min(1.0f, 0.7f * k));
            /** A white-hot core. */
            SkyGlow.oval(vc, m, centre, left.scale(r * 0.32), up.scale(r * 0.3),
                    255, 250, 235, Math.min(1.0f, k));
        }
        buffers.endBatch(GLARE);
    }

    /** Takes the current model-view matrix back out of the given view matrix. */
    static Matrix4f inView(Matrix4f view) {
        return new Matrix4f(RenderSystem.getModelViewMatrix()).invert().mul(view);
    }

    private static float age(float partial) {
        return ticks - start + partial;
    }

    private static float flash(float t) {
        // Full for 3 ticks, then about 0.37 by tick 8.
        return t < 0.0f ? 0.0f : t < HOLD ? 1.0f : (float) Math.exp(-(t - HOLD) / FADE);
    }

    private static float glareCurve(float t) {
        // Full for 5 ticks, then about 0.37 by tick 12.
        return t < 0.0f ? 0.0f : t < GLARE_HOLD ? 1.0f
                : (float) Math.exp(-(t - GLARE_HOLD) / GLARE_FADE);
    }

    /** Haze rises over two ticks, then dies away. */
    private static float hazed(float t) {
        // At t = 2 this is exp(-1/7) ≈ 0.87.
        return t < 0.0f ? 0.0f : Mth.clamp(t / 2.0f, 0.0f, 1.0f) * (float) Math.exp(-t / 14.0f);
    }
}
