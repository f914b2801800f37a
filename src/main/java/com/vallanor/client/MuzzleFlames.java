package com.vallanor.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Muzzle and exhaust flames: camera-facing tongues with a heat-graded colour,
 * tapered, rippling edges, plus soft fireballs.
 */
public final class MuzzleFlames {
    /**
     * Additive blending with colour-only writes means overlapping flames brighten each other
     * instead of hiding each other, and NO_CULL keeps each strip visible from either face.
     */
    private static final RenderType FLAME = RenderType.create("vallanor_muzzle_flame",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 8192, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    /** One flame tongue, drawn from its root along dir. */
    private record Tongue(Vec3 root, Vec3 dir, float length, float width,
                          long start, float life, float heat, float seed) {}

    /** A soft, camera-facing fireball. */
    private record Ball(Vec3 at, float size, long start, float life, float heat) {}

    private static final List<Tongue> tongues = new ArrayList<>();
    private static final List<Ball> balls = new ArrayList<>();

    private static final int MOST = 400;
    private static final double SEEN = 640.0; // farthest distance drawn, in blocks
    private static final int STEPS = 12;      // segments along a tongue (root to tip)
    private static final double[] PROFILE = new double[STEPS + 1];
    /** Heat buckets, coolest to whitest — the colour follows the local heat. */
    private static final float[] HEAT = {0f, 0.20f, 0.40f, 0.65f, 0.85f, 1.05f, 1.30f};
    /** Colour at each heat bucket: deep red to cherry red to orange to yellow to white. */
    private static final int[][] COLOUR = {
            {90, 20, 8}, {200, 60, 18}, {255, 120, 35}, {255, 185, 80},
            {255, 230, 150}, {255, 248, 222}, {255, 255, 245}};

    private static long ticks;

    static {
        // Tongue width along its length: narrow at the root, widest about a
        // third of the way out, pinching to a point at the tip. u is 0 at the root.
        double most = 0;
        for (int i = 0; i <= STEPS; i++) {
            double u = (double) i / STEPS;
            // Before scaling, the root value is 0.18 and the tip is 0. The peak is about 0.49 near
            // u = 0.25 to 0.33, so after scaling the root is about 0.37 of the full width.
            PROFILE[i] = (0.18 + 0.82 * Math.pow(u, 0.45)) * Math.pow(1 - u, 0.8);
            most = Math.max(most, PROFILE[i]);
        }
        for (int i = 0; i <= STEPS; i++) PROFILE[i] /= most;   // thickest = exactly 1
    }

    private MuzzleFlames() {}

    /** Install the flame age-out and draw passes on the game bus. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            ticks++;
            // Ticks still advance here, so spawn times stay comparable across world loads.
            if (Minecraft.getInstance().level == null) {
                // No world loaded: drop everything.
                tongues.clear();
                balls.clear();
                return;
            }
            // The one-tick margin past life lets the partial tick carry t up to 1. Render skips
            // anything with t >= 1, so nothing drawable is dropped early.
            tongues.removeIf(f -> ticks - f.start() > f.life() + 1);
            balls.removeIf(b -> ticks - b.start() > b.life() + 1);
        });
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            // This listener receives every stage, so it draws only once per frame.
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
            render(BlastFlash.inView(e.getModelViewMatrix()), e.getCamera(),
                    e.getPartialTick().getGameTimeDeltaPartialTick(false));
        });
    }

    // ---- Spawns -------------------------------------------------------------

    /** Gun flame at a muzzle: two core tongues, three jittered licks, a forward
     *  and a rearward jet on each side, and two fireballs ahead of the muzzle. */
    public static void gun(Vec3 muzzle, Vec3 dir, Vec3 side, float scale) {
        RandomSource r = RandomSource.create();
        Vec3 over = side.cross(dir).normalize();          // third axis, perpendicular to side and dir
        add(new Tongue(muzzle, dir, 6.5f * scale, 3.0f * scale, ticks, 5.0f, 1.0f, r.nextFloat()));
        add(new Tongue(muzzle, dir, 3.6f * scale, 1.3f * scale, ticks, 3.5f, 1.4f, r.nextFloat()));
        for (int i = 0; i < 3; i++) {                     // jittered licks
            Vec3 d = dir.add(side.scale(r.nextGaussian() * 0.16))
                    .add(over.scale(r.nextGaussian() * 0.16)).normalize();
            add(new Tongue(muzzle.add(dir.scale(0.4)), d, (3.5f + r.nextFloat() * 2.5f) * scale, (1.0f + r.nextFloat() * 0.6f) * scale, ticks,
                    3.5f + r.nextFloat() * 1.5f, 0.85f, r.nextFloat()));
        }
        for (int s = -1; s <= 1; s += 2) {                // two side jets feather out sideways
            Vec3 jet = side.scale(s).add(dir.scale(0.3)).add(over.scale(r.nextGaussian() * 0.08)).normalize();
            add(new Tongue(muzzle.subtract(dir.scale(0.15)), jet, (2.6f + r.nextFloat() * 0.8f) * scale, 1.2f * scale,
                    ticks, 4.0f, 1.05f, r.nextFloat()));
            // A shorter streamer angled back on the same side.
            Vec3 aft = side.scale(s).subtract(dir.scale(0.15)).add(over.scale(r.nextGaussian() * 0.08)).normalize();
            add(new Tongue(muzzle.subtract(dir.scale(0.45)), aft, (1.6f + r.nextFloat() * 0.6f) * scale, 0.8f * scale,
                    ticks, 3.0f, 0.95f, r.nextFloat()));
        }
        balls.add(new Ball(muzzle.add(dir.scale(1.6 * scale)), 2.8f * scale, ticks, 4.0f, 1.2f));
        balls.add(new Ball(muzzle.add(dir.scale(2.2 * scale)), 7.0f * scale, ticks, 3.5f, 0.6f)); // the billow
        trim();
    }

    /**
     * Rocket launch flame: exhaust out of the rear, a splash of flames across
     * the ground where a downward exhaust meets groundY within 12 blocks, and
     * a short flash at the mouth.
     */
    public static void rocket(Vec3 mouth, Vec3 dir, Vec3 rear, double groundY) {
        RandomSource r = RandomSource.create();
        Vec3 back = dir.scale(-1);
        // Exhaust out of the rear, opposite to dir.
        add(new Tongue(rear, back, 8.0f, 2.2f, ticks, 9.0f, 1.0f, r.nextFloat()));
        add(new Tongue(rear, back, 4.5f, 0.9f, ticks, 7.0f, 1.4f, r.nextFloat()));
        for (int i = 0; i < 2; i++) {                     // two jittered licks
            Vec3 d = back.add(r.nextGaussian() * 0.12, r.nextGaussian() * 0.12, r.nextGaussian() * 0.12).normalize();
            add(new Tongue(rear, d, 5.0f + r.nextFloat() * 2.0f, 1.4f, ticks,
                    7.0f + r.nextFloat() * 3.0f, 0.85f, r.nextFloat()));
        }
        balls.add(new Ball(rear.add(back.scale(1.2)), 3.5f, ticks, 6.0f, 1.1f));
        balls.add(new Ball(rear.add(back.scale(2.0)), 9.0f, ticks, 5.0f, 0.5f)); // wide, cooler billow

        // Exhaust pointing down: splash flames across the ground where it
        // lands, if that is near enough.
        if (back.y < -0.05) {
            // t is the distance along back down to groundY, in blocks when dir is unit length. The
            // y < -0.05 guard keeps the divisor away from zero.
            double t = (rear.y - groundY) / -back.y;
            if (t < 12) {
                Vec3 hit = rear.add(back.scale(t));
                Vec3 at = new Vec3(hit.x, groundY + 0.3, hit.z);
                Vec3 flat = new Vec3(back.x, 0, back.z);  // horizontal part of the exhaust
                double level = flat.length();
                flat = level > 0.001 ? flat.scale(1 / level) : new Vec3(1, 0, 0);
                // reach is 1 right at the muzzle, 0.5 at t = 6, and is held at 0.35 from t = 7.8
                // onward.
                float reach = (float) Math.max(0.35, 1.0 - t / 12);
                boolean fan = level > 0.2;                // slanted exhaust fans, upright one rings
                int n = fan ? 5 : 8;
                for (int i = 0; i < n; i++) {
                    // A fan spreads its tongues from -75 to +75 degrees in 37.5-degree steps, with
                    // jitter. A ring places 8 tongues 45 degrees apart.
                    double a = fan ? Math.toRadians(-75.0 + 150.0 * i / (n - 1)) + r.nextGaussian() * 0.12
                                   : 2 * Math.PI * i / n;
                    // This rotates flat about the vertical axis by a, then tilts it up slightly so
                    // the tongue lifts off the ground.
                    Vec3 d = new Vec3(flat.x * Math.cos(a) - flat.z * Math.sin(a), 0.06,
                                      flat.x * Math.sin(a) + flat.z * Math.cos(a)).normalize();
                    // off is 0 for the centre tongue and about 1 at the fan edges, so edge tongues
                    // are about 60% as long.
                    double off = fan ? Math.abs(a) / Math.toRadians(75) : 0.5;
                    float len = (float) ((4.5 + r.nextFloat() * 2.0f) * (1 - 0.4 * off) * reach);
                    // Starting one tick late makes age negative for the rest of this tick, so
                    // render holds the splash back until the exhaust could have reached the
                    // ground.
                    add(new Tongue(at, d, len, 1.8f * reach, ticks + 1, 10.0f, 0.8f, r.nextFloat()));
                }
                balls.add(new Ball(at.add(0, 0.5, 0), 5.0f * reach, ticks + 1, 8.0f, 0.7f));
            }
        }
        // Close-range flash at the mouth.
        add(new Tongue(mouth, dir, 3.2f, 1.2f, ticks, 3.5f, 1.1f, r.nextFloat()));
        balls.add(new Ball(mouth.add(dir.scale(0.8)), 2.6f, ticks, 3.5f, 1.0f));
        trim();
    }

    private static void add(Tongue f) { tongues.add(f); }

    /**
     * add appends, so this removes the oldest first. Tongues are capped at 400 and balls at 100.
     */
    private static void trim() {
        while (tongues.size() > MOST) tongues.remove(0);
        while (balls.size() > MOST / 4) balls.remove(0);
    }

    // ---- Render -------------------------------------------------------------

    /** Intensity for a flame of age 'age' at life fraction t: the same growth
     *  and decay curves everywhere, so every emitter breathes identically. */
    private static float strength(float age, float t) {
        // The ramp starts at 0.375 at age 0 and reaches 1 at age 0.5. The decay (1 - t)^1.6 gives
        // about 0.33 halfway through life and 0 at the end.
        return Math.min(1, (age + 0.3f) / 0.8f) * (float) Math.pow(1 - t, 1.6);
    }

    private static void render(Matrix4f m, Camera camera, float partial) {
        if (tongues.isEmpty() && balls.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = camera.getPosition();
        Vec3 left = new Vec3(camera.getLeftVector());
        Vec3 up = new Vec3(camera.getUpVector());
        // Keeping flames inside 90% of the far plane stops them being clipped against it.
        double far = Math.min(SEEN, mc.gameRenderer.getDepthFar() * 0.9);

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(FLAME);

        for (Ball b : balls) {
            float age = ticks - b.start() + partial;
            float t = age / b.life();
            Vec3 c = b.at().subtract(cam);
            if (age < 0 || t >= 1 || c.lengthSqr() > far * far) continue;
            int[] rgb = colour(b.heat() * (1 - 0.6f * t));
            // It surges to birth size then bleeds out — flashes don't shrink, they fade.
            double size = b.size() * (0.75 + 0.35 * Math.min(1f, age / 1.5f));
            SkyGlow.oval(vc, m, c, left.scale(size), up.scale(size), rgb[0], rgb[1], rgb[2],
                    Math.min(1, 0.9f * strength(age, t)));
        }

        for (Tongue f : tongues) {
            float age = ticks - f.start() + partial;
            float t = age / f.life();
            Vec3 root = f.root().subtract(cam); // the root is fixed in world space
            if (age < 0 || t >= 1 || root.lengthSqr() > far * far) continue;
            tongue(vc, m, root, f, age, t);
        }

        // Flushing now draws the batch within this stage, using the matrix passed in.
        buffers.endBatch(FLAME);
    }

    /** One flame as a flat strip facing the camera: per segment, a bright
     *  inner band and a fading outer band on each side of the centre line. */
    private static void tongue(VertexConsumer vc, Matrix4f m, Vec3 root, Tongue f, float age, float t) {
        float k = strength(age, t);
        if (k < 0.01f) return;                   // a spent flame: skip, not degenerate quads

        Vec3 dir = f.dir();
        // Grows quickly to full length, then stretches a little as it ages.
        double length = f.length()
                * (0.45 + 0.55 * Math.min(1, (age + 0.4) / 1.4))
                * (1 + 0.12 * t);
        double width = f.width() * (0.8 + 0.35 * t);

        // Side axis perpendicular to both the tongue and the view direction to
        // its centre, so the strip faces the camera.
        Vec3 centre = root.add(dir.scale(length * 0.5));
        // Because centre is relative to the camera, this cross product is perpendicular to both
        // the tongue and the line of sight, so the strip turns its flat face toward the viewer.
        Vec3 side = dir.cross(centre);
        // The threshold scales with the squared distance, so the near-parallel test gives the same
        // answer at any range.
        if (side.lengthSqr() < 1e-8 * Math.max(1, centre.lengthSqr())) {
            // Looking straight along the tongue: any perpendicular will do.
            side = dir.cross(Math.abs(dir.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0));
        }
        side = side.normalize();

        float heat = f.heat() * (1 - 0.65f * t); // cools as the flame ages
        // Seeds in [0, 1) spread phases over 0 to 40 radians so that neighbouring tongues ripple
        // out of step.
        double phase = f.seed() * 40;

        // Per node: centre point, half-width vector with rippled edges, colour
        // cooling toward the tip, and alpha fading in at the root and out at the tip.
        Vec3[] mid = new Vec3[STEPS + 1];
        Vec3[] half = new Vec3[STEPS + 1];
        int[][] rgb = new int[STEPS + 1][];
        int[] alpha = new int[STEPS + 1];
        for (int i = 0; i <= STEPS; i++) {
            double u = (double) i / STEPS;
            // The two sines keep rag between 0.68 and 1.32, so the edge never folds across the
            // centre line.
            double rag = 1 + 0.20 * Math.sin(u * 9 + phase + age * 1.9)
                           + 0.12 * Math.sin(u * 21 - phase * 1.7 - age * 2.6);
            mid[i] = root.add(dir.scale(length * u));
            half[i] = side.scale(0.5 * width * PROFILE[i] * rag);
            rgb[i] = colour(heat * (float) (1 - 0.8 * u));
            // Alpha starts at 0.55 at the root and reaches full by u = 0.1125. The (1 - u^2.2)
            // term brings it to exactly 0 at the tip, so at u = 0.5 the factor is about 0.78.
            alpha[i] = Math.round(255 * Math.min(1, k * (float) (Math.min(1, 0.55 + u * 4) * (1 - Math.pow(u, 2.2)))));
        }

        // Each side: an inner band from the centre line, and an outer band
        // fading to zero alpha at the edge.
        for (int i = 0; i < STEPS; i++) for (int s = -1; s <= 1; s += 2) {
            Vec3 a0 = mid[i], a1 = mid[i + 1];
            // b sits halfway out with 60% alpha, and the outer band fades from there to 0 at c.
            Vec3 b0 = a0.add(half[i].scale(s * 0.5)), b1 = a1.add(half[i + 1].scale(s * 0.5));
            Vec3 c0 = a0.add(half[i].scale(s)), c1 = a1.add(half[i + 1].scale(s));
            int h0 = Math.round(alpha[i] * 0.60f), h1 = Math.round(alpha[i + 1] * 0.60f);
            quad(vc, m, a0, rgb[i], alpha[i], b0, rgb[i], h0, b1, rgb[i + 1], h1, a1, rgb[i + 1], alpha[i + 1]);
            quad(vc, m, b0, rgb[i], h0, c0, rgb[i], 0, c1, rgb[i + 1], 0, b1, rgb[i + 1], h1);
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m,
                             Vec3 p0, int[] c0, int a0, Vec3 p1, int[] c1, int a1,
                             Vec3 p2, int[] c2, int a2, Vec3 p3, int[] c3, int a3) {
        vertex(vc, m, p0, c0, a0); vertex(vc, m, p1, c1, a1); vertex(vc, m, p2, c2, a2);
        // The quad is drawn as two triangles, p0-p1-p2 and p0-p2-p3, and winding order does not
        // matter with culling off.
        vertex(vc, m, p0, c0, a0); vertex(vc, m, p2, c2, a2); vertex(vc, m, p3, c3, a3);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, int[] c, int a) {
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(c[0], c[1], c[2], a);
    }

    /** Red to yellow to white-hot by heat. */
    private static int[] colour(float heat) {
        if (heat <= HEAT[0]) return COLOUR[0];
        for (int i = 1; i < HEAT.length; i++) {
            if (heat <= HEAT[i]) {
                float f = (heat - HEAT[i - 1]) / (HEAT[i] - HEAT[i - 1]);
                int[] a = COLOUR[i - 1], b = COLOUR[i];
                return new int[]{Math.round(a[0] + (b[0] - a[0]) * f),
                                 Math.round(a[1] + (b[1] - a[1]) * f),
                                 Math.round(a[2] + (b[2] - a[2]) * f)};
            }
        }
        return COLOUR[COLOUR.length - 1];
    }
}
