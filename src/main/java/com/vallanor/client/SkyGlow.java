package com.vallanor.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * A coloured light in the sky. {@link #flare} and {@link #burn} register light sources; at night
 * the fog, sky and clouds are tinted toward their colour and a glowing disc or dome is drawn over
 * each source.
 */
public final class SkyGlow {

    /** a glow this far away reaches no one */
    private static final double REACH = 2000;
    /** how fast an expired glow dies away, ticks */
    private static final float FADE = 18f;
    /** fraction of the far plane distance that glows are pulled in to */
    private static final double DRAWN_AT = 0.85;

    /**
     * One burning or flaring glow.
     *
     * @param at the centre of the glow
     * @param hot how hot and white it burns, 0 to 1
     */
    private record Glow(Vec3 at, float strength, float size, float hot, boolean ground) {}

    /**
     * A flare that holds at full strength briefly and then decays.
     *
     * @param ground false for a sun in the sky, true for a dome bulging up off the floor
     */
    private record Flare(Vec3 at, float strength, float size, long start, boolean ground) {}

    /** colour of a fresh, white-hot flare */
    private static final Vec3 HOT = new Vec3(1.0, 0.82, 0.6);
    /** colour once it has cooled: orange */
    private static final Vec3 FIRE = new Vec3(1.0, 0.46, 0.16);

    /** additive colour, drawn over everything without writing depth */
    static final RenderType GLOW = RenderType.create("vallanor_sky_glow", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLES, 8192, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST) // it is a light in the sky, not geometry in the world
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    /** facets around the rim — enough that the silhouette reads as round against the horizon */
    private static final int SEGMENTS = 32;
    /** radial rings from the centre out, each with its own alpha */
    private static final double[] RINGS = {0, 0.15, 0.3, 0.45, 0.6, 0.75, 0.9, 1};

    private static final List<Flare> flares = new ArrayList<>();
    /** glows collected this tick, and those collected last tick which are drawn */
    private static List<Glow> burning = new ArrayList<>();
    private static List<Glow> burnt = new ArrayList<>();
    private static float burningSum, last, now, hot, lastHot;
    private static long ticks;

    private SkyGlow() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        // tint the fog toward the glow colour
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFogColor e) -> {
            float k = strength((float) e.getPartialTick()) * 0.05f;
            if (k > 0.002f) {
                Vec3 c = colour((float) e.getPartialTick());
                e.setRed(Math.min(1f, e.getRed() + (float) c.x * k));
                e.setGreen(Math.min(1f, e.getGreen() + (float) c.y * k));
                e.setBlue(Math.min(1f, e.getBlue() + (float) c.z * k));
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                render(e.getModelViewMatrix(), e.getCamera(), e.getPartialTick().getGameTimeDeltaPartialTick(false));
            }
        });
    }

    /** adds one flare; at most 64 are kept at once */
    public static void flare(Vec3 at, float power, boolean ground) {
        if (flares.size() >= 64) return;
        float size = Mth.clamp(power / 6f, 0.03f, 1.6f);
        flares.add(new Flare(at, 0.5f * size, size, ticks, ground));
    }

    /** call once per tick per burning fire */
    public static void burn(Vec3 at, float size) {
        Vec3 eye = ClientSounds.listener();
        float flicker = 0.8f + 0.2f * (float) Math.random();
        burningSum += 0.1f * size * falloff(eye.distanceTo(at)) * flicker;
        if (burning.size() < 32) {
            burning.add(new Glow(at, 0.32f * size * flicker, size, 0f, true));
        }
    }

    private static void tick() {
        ticks++;
        last = now;
        lastHot = hot;

        // swap buffers instead of allocating a new list every tick
        List<Glow> swap = burnt;
        burnt = burning;
        (burning = swap).clear();

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            flares.clear();
            burnt.clear();
            burningSum = hot = now = 0;
            return;
        }
        Vec3 eye = ClientSounds.listener();
        float sum = burningSum, white = 0;
        burningSum = 0;
        for (Iterator<Flare> it = flares.iterator(); it.hasNext(); ) {
            Flare f = it.next();
            long age = ticks - f.start();
            float k = decay(age);
            if (k < 0.01f) {
                it.remove();
                continue;
            }
            float s = f.strength() * k * falloff(eye.distanceTo(f.at()));
            sum += s;
            if (age < 3) white += s; // only what has just struck counts as white-hot
        }
        now = Math.min(0.75f, sum);
        hot = now > 0 ? Math.min(1, white / now) : 0;
    }

    /** holds at full strength for two ticks, then fades over {@link #FADE} ticks */
    private static float decay(double age) {
        return age < 2 ? 1f : (float) Math.exp(-(age - 2) / FADE);
    }

    /** drops quadratically to nothing at {@link #REACH} */
    private static float falloff(double d) {
        float t = (float) Mth.clamp(1.0 - d / REACH, 0.0, 1.0);
        return t * t;
    }

    /** how dark it is, squared: the glow only shows at night */
    static float night(float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        float night = level == null ? 0 : Mth.clamp((1f - BlastFlash.unlit(level, partial)) / 0.8f, 0, 1);
        return night * night;
    }

    private static float strength(float partial) {
        float k = Mth.lerp(partial, last, now);
        return k <= 0.001f ? 0 : k * night(partial);
    }

    private static Vec3 colour(float partial) {
        return FIRE.lerp(HOT, Mth.lerp(partial, lastHot, hot));
    }

    /** atmosphere: a faint wash over the sky colour */
    public static Vec3 sky(Vec3 colour, float partial) {
        float k = strength(partial) * 0.05f;
        return k <= 0.002f ? colour : add(colour, colour(partial), k);
    }

    /** takes a little more than the sky */
    public static Vec3 clouds(Vec3 colour, float partial) {
        float k = strength(partial) * 0.15f;
        return k <= 0.002f ? colour : add(colour, colour(partial), k);
    }

    private static Vec3 add(Vec3 colour, Vec3 glow, float k) {
        return new Vec3(Math.min(1, colour.x + glow.x * k),
                Math.min(1, colour.y + glow.y * k),
                Math.min(1, colour.z + glow.z * k));
    }

    private static void render(Matrix4f view, Camera camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        float night = night(partial);
        if (mc.level == null || night < 0.02f || (flares.isEmpty() && burnt.isEmpty())) return;

        List<Glow> glows = new ArrayList<>(burnt);
        for (Flare f : flares) {
            double age = ticks - f.start() + partial;
            glows.add(new Glow(f.at(), f.strength() * decay(age) * 1.3f, f.size(),
                    (float) Mth.clamp(1 - (age - 1) / 4.0, 0, 1), f.ground()));
        }

        Vec3 cam = camera.getPosition();
        Vec3 left = new Vec3(camera.getLeftVector());
        Vec3 up = new Vec3(camera.getUpVector());
        Matrix4f m = view;
        double farthest = mc.gameRenderer.getDepthFar() * DRAWN_AT;

        RenderType type = GLOW;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(type);
        for (Glow g : glows) {
            Vec3 c = g.at().add(0, 1, 0).subtract(cam);
            double d = c.length();
            // fade out glows that are close by
            float near = (float) ClientSounds.smooth(d, 24.0, 150.0);
            float a = (float) Math.min(0.7, g.strength() * night * near * Mth.clamp(1 - d / 3200, 0.2, 1));
            if (a < 0.01f) continue;
            // pull distant glows inside the far plane, and grow them with distance so they stay visible
            double k = Math.min(1, farthest / d);
            double further = Math.sqrt(Math.max(1, d / 250));
            if (!g.ground()) {
                double radius = (8 + 8 * g.size()) * further * (1 + 0.5 * g.hot()) * k;
                int green = Math.round(Mth.lerp(g.hot(), 140f, 226f));
                int blue = Math.round(Mth.lerp(g.hot(), 60f, 176f));
                oval(vc, m, c.scale(k), left.scale(radius * 1.1), up.scale(radius), 255, green, blue, a);
                continue;
            }
            // a dome rising off the floor over the fire
            double size = (16 + 14 * g.size()) * further * (1 + 0.4 * g.hot()) * k;
            Vec3 across = new Vec3(c.z, 0, -c.x); // horizontal, at right angles to the looking direction
            across = across.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : across.normalize();
            dome(vc, m, c.scale(k), across.scale(size * 2.2), new Vec3(0, size * 1.1, 0), g.hot(), a);
        }
        buffers.endBatch(type);
    }

    /** grid of the dome: columns across and rows up */
    private static final int DOME_ACROSS = 20;
    private static final int DOME_UP = 10;
    /** how far below the foot the dome reaches, in dome heights */
    private static final double DOME_FOOT = -0.3;

    private static void dome(VertexConsumer vc, Matrix4f m, Vec3 foot, Vec3 across, Vec3 up, float hot, float a) {
        double sideFloor = Math.exp(-3.2); // alpha sits on this at the edge, so the silhouette does not band
        double topFloor = Math.exp(-3.4);
        for (int i = 0; i < DOME_ACROSS; i++) {
            for (int j = 0; j < DOME_UP; j++) {
                double u0 = -1 + 2.0 * i / DOME_ACROSS, u1 = -1 + 2.0 * (i + 1) / DOME_ACROSS;
                double w0 = DOME_FOOT + (1 - DOME_FOOT) * j / DOME_UP, w1 = DOME_FOOT + (1 - DOME_FOOT) * (j + 1) / DOME_UP;
                domeVertex(vc, m, foot, across, up, u0, w0, hot, a, sideFloor, topFloor);
                domeVertex(vc, m, foot, across, up, u1, w0, hot, a, sideFloor, topFloor);
                domeVertex(vc, m, foot, across, up, u1, w1, hot, a, sideFloor, topFloor);
                domeVertex(vc, m, foot, across, up, u0, w0, hot, a, sideFloor, topFloor);
                domeVertex(vc, m, foot, across, up, u1, w1, hot, a, sideFloor, topFloor);
                domeVertex(vc, m, foot, across, up, u0, w1, hot, a, sideFloor, topFloor);
            }
        }
    }

    private static void domeVertex(VertexConsumer vc, Matrix4f m, Vec3 foot, Vec3 across, Vec3 up,
                                   double u, double w, float hot, float a, double sideFloor, double topFloor) {
        // alpha tapers toward the sides and toward the top; below the foot it stays full
        double side = Math.max(0, (Math.exp(-3.2 * u * u) - sideFloor) / (1 - sideFloor));
        double rise = w <= 0 ? 1 : Math.max(0, (Math.exp(-3.4 * w) - topFloor) / (1 - topFloor));
        // bright at the foot, darker red toward the top
        float t = (float) Mth.clamp(w, 0, 1);
        int green = Math.round(Mth.lerp(t, Mth.lerp(hot, 150f, 228f), 70f));
        int blue = Math.round(Mth.lerp(t, Mth.lerp(hot, 58f, 180f), 26f));
        Vec3 p = foot.add(across.scale(u)).add(up.scale(w));
        vertex(vc, m, p, 255, green, blue, (int) Math.round(255 * a * side * rise));
    }

    /**
     * A radial oval disc seen face-on. The centre is solid and the rim is nothing, fading
     * exponentially in both axes so the eye never finds an edge.
     */
    static void oval(VertexConsumer vc, Matrix4f m, Vec3 centre, Vec3 across, Vec3 up,
                     int r, int g, int b, float a) {
        double floor = Math.exp(-4); // alpha sits on 0 at the rim, so the disc does not end in a ring
        int[] alpha = new int[RINGS.length];
        for (int j = 0; j < RINGS.length; j++) {
            alpha[j] = (int) Math.round(255 * a * Math.max(0, (Math.exp(-4 * RINGS[j] * RINGS[j]) - floor) / (1 - floor)));
        }
        for (int i = 0; i < SEGMENTS; i++) {
            double t0 = Mth.TWO_PI * i / SEGMENTS, t1 = Mth.TWO_PI * (i + 1) / SEGMENTS;
            Vec3 o0 = across.scale(Math.cos(t0)).add(up.scale(Math.sin(t0)));
            Vec3 o1 = across.scale(Math.cos(t1)).add(up.scale(Math.sin(t1)));
            for (int j = 0; j + 1 < RINGS.length; j++) {
                Vec3 a0 = centre.add(o0.scale(RINGS[j])), a1 = centre.add(o1.scale(RINGS[j]));
                Vec3 b0 = centre.add(o0.scale(RINGS[j + 1])), b1 = centre.add(o1.scale(RINGS[j + 1]));
                vertex(vc, m, a0, r, g, b, alpha[j]);
                vertex(vc, m, b0, r, g, b, alpha[j + 1]);
                vertex(vc, m, b1, r, g, b, alpha[j + 1]);
                if (j > 0) { // the innermost ring is degenerate at the point
                    vertex(vc, m, a0, r, g, b, alpha[j]);
                    vertex(vc, m, b1, r, g, b, alpha[j + 1]);
                    vertex(vc, m, a1, r, g, b, alpha[j]);
                }
            }
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f view, Vec3 p, int r, int g, int b, int a) {
        vc.addVertex(view, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }
}
