package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.Banked;
import com.vallanor.entity.StrelaMissileEntity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Exhaust trails as a single continuous ribbon per nozzle.
 *
 * Each trail keeps a polyline of nodes drifting with the wind. The ribbon is drawn as a
 * Catmull-Rom spline (so turns are smooth rather than kinked) and built from two
 * camera-facing layers: a dense core and a wider wisp that spreads with age.
 *
 * How a trail looks is set by its {@link Style}. Trails are fed through {@link #feed};
 * live nozzles with a positive flame also get a flame sprite and a glow.
 */
public final class SmokeTrails {
    private static final ResourceLocation TEXTURE = VallaNor.id("textures/effect/smoke_trail.png");

    private static final RenderType SMOKE = RenderType.create("vallanor_smoke_trail",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1 << 18, false, false,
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

    /** Three flame frames side by side in U, with the glow sprite in the upper half of the last quarter. */
    private static final ResourceLocation FLAME_TEXTURE = VallaNor.id("textures/effect/motor_flame.png");

    private static final RenderType FLAME = RenderType.create("vallanor_motor_flame",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1 << 12, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(FLAME_TEXTURE, false, false))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setOverlayState(RenderStateShard.OVERLAY)
                    .createCompositeState(false));

    /** Flame length and half-width at size 1, in blocks. */
    private static final double FLAME_LENGTH = 1.6;
    private static final double FLAME_WIDTH = 0.3;
    /** Half-size of the glow sprite at size 1. */
    private static final double GLOW = 0.17;
    /** Flame frames laid side by side in the flame texture. */
    private static final int FLAME_FRAMES = 3;

    /** Node lifetime in ticks: 16 seconds. */
    private static final int LIFE = 320;

    /** Blocks of ribbon per repeat of the texture. */
    private static final double TILE = 16.0;

    private static final double WIDTH = 0.2;
    private static final double SPREAD = 1.5;

    /** The wisp flares wider than the core. */
    private static final double WISP_WIDTH = 1.3;

    private static final float CORE_ALPHA = 0.92F;
    private static final float WISP_ALPHA = 0.7F;

    /** Vertex brightness. */
    private static final float SHADE = 0.95F;

    /** Upward drift per tick, easing off with age. */
    private static final double RISE = 0.006;

    /** Multiplier on the wind's per-tick push. */
    private static final double DRIFT = 10.0;

    /** Strength of the per-node sway. */
    private static final double EDDY = 0.008;

    /** Strength of the missile's sideways weave. */
    private static final double WEAVE = 3.5;
    /** Ticks after launch before the weave starts. */
    private static final int WEAVE_FROM = 12;
    /** Ticks over which the weave ramps up after that. */
    private static final int WEAVE_GROW = 30;
    /** Near the target the weave fades: gone within WEAVE_CLOSE blocks, full beyond WEAVE_CLOSE + WEAVE_FADE. */
    private static final double WEAVE_CLOSE = 40.0;
    private static final double WEAVE_FADE = 220.0;

    /** Blocks over which the ends of a trail fade in. */
    private static final double SOFT_END = 2.5;

    // Spline samples are at most PIECE blocks apart, up to MAX_PIECES per segment.
    private static final double PIECE = 1.5;
    private static final int MAX_PIECES = 16;

    /** Sideways weave offset of a Strela missile; zero for anything else. */
    public static Vec3 wobble(Entity source, float partialTick) {
        // Only Strela missiles weave. Until WEAVE_FROM ticks the strength is zero, and it reaches
        // full strength WEAVE_GROW ticks later (age 12 gives 0, age 42 gives 1).
        if (source instanceof StrelaMissileEntity m) {
            double age = m.tickCount + partialTick;
            // Eases in after launch.
            double k = Mth.clamp((age - WEAVE_FROM) / WEAVE_GROW, 0, 1);
            if (k <= 0) return Vec3.ZERO;
            // Smoothstep, so the weave starts and levels off without a kink.
            k = k * k * (3 - 2 * k);
            Entity target = m.level().getEntity(m.targetId());
            if (target != null) {
                double range = target.position().distanceTo(m.position());
                // Scales with range: 40 blocks or closer gives 0, 150 gives 0.5, 260 or more gives
                // 1. With no target found, the weave keeps full strength.
                k *= Mth.clamp((range - WEAVE_CLOSE) / WEAVE_FADE, 0, 1);
                if (k <= 0) return Vec3.ZERO;
            }
            // Per-missile phases from the entity id, so rockets don't weave in step.
            int id = m.getId();
            // Each id gives a fraction that is scaled to a full turn. The three multipliers differ
            // so the three terms start at different phases.
            double phase0 = (id * 0.618034 % 1) * Math.PI * 2;
            double phase1 = (id * 0.754878 % 1) * Math.PI * 2;
            double phase2 = (id * 0.569840 % 1) * Math.PI * 2;
            Vec3 axis = Vec3.directionFromRotation(m.getViewXRot(partialTick), m.getViewYRot(partialTick));
            Vec3 across = axis.cross(new Vec3(0, 1, 0));
            // Pointing straight up or down makes the cross product vanish, so world X stands in as
            // the sideways axis.
            across = across.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : across.normalize();
            Vec3 up = across.cross(axis).normalize();
            // Two frequencies so the path is never a clean sine.
            double h = Math.sin(age * (Math.PI / 3) + phase0) + 0.5 * Math.sin(age * (Math.PI / 7) + phase1);
            // Vertical weave has a 10-tick period and peaks at 0.6 * 3.5 / 1.5 = 1.4 blocks.
            double v = 0.6 * Math.sin(age * (Math.PI / 5) + phase2);
            return across.scale(h * WEAVE * k / 1.5)
                    .add(up.scale(v * WEAVE * k / 1.5));
        }
        return Vec3.ZERO;
    }

    // ========================================================================
    // Scheme
    // ========================================================================

    /**
     * How one trail's smoke is drawn: how long a node lives, how wide the ribbon is, and
     * how the core and wisp layers read.
     *
     * @param life      node lifetime, in ticks
     * @param tile      blocks of ribbon per repeat of the texture
     * @param width     ribbon half-width at birth, in blocks
     * @param spread    how much the ribbon widens with the square root of age
     * @param wispWidth multiplier on the wisp's width
     * @param coreAlpha peak alpha of the core
     * @param wispAlpha peak alpha of the wisp
     * @param shade     vertex brightness
     * @param u         first U of the texture this style samples; the core takes the
     *                  quarter from there, the wisp the next one
     */
    public enum Style {
        MISSILE(LIFE, TILE, WIDTH, SPREAD, WISP_WIDTH, CORE_ALPHA, WISP_ALPHA, SHADE, 0.0F),
        JET(45, 9.0, 0.06, 0.42, 1.2, 0.62F, 0.38F, 0.97F, 0.5F),
        FLARE(150, 9.0, 0.12, 0.9, 1.1, 0.82F, 0.5F, 0.97F, 0.0F),
        /**
         * MISSILE, FLARE and WRECK sample the same texture quarters. JET samples the second half.
         */
        WRECK(220, 12.0, 0.3, 2.2, 1.35, 0.92F, 0.78F, 0.17F, 0.0F);

        final int life;
        final double tile;
        final double width;
        final double spread;
        final double wispWidth;
        final float coreAlpha;
        final float wispAlpha;
        final float shade;
        final float u;

        Style(int life, double tile, double width, double spread, double wispWidth,
              float coreAlpha, float wispAlpha, float shade, float u) {
            this.life = life;
            this.tile = tile;
            this.width = width;
            this.spread = spread;
            this.wispWidth = wispWidth;
            this.coreAlpha = coreAlpha;
            this.wispAlpha = wispAlpha;
            this.shade = shade;
            this.u = u;
        }
    }

    // ========================================================================
    // State
    // ========================================================================

    /** One trail point; its position drifts with the wind. */
    private static final class Node {
        double x;
        double y;
        double z;
        /** Distance along the trail from its first node when this node was laid. */
        final double along;
        final int born;

        Node(Vec3 at, double along, int born) {
            this.x = at.x;
            this.y = at.y;
            this.z = at.z;
            this.along = along;
            this.born = born;
        }
    }

    /** One ribbon per source, style and nozzle; nodes oldest first. */
    private static final class Trail {
        final Entity source;
        final Style style;
        final int nozzle;
        final double side;
        final double lift;
        final double back;
        final double size;
        final double thick;
        /** Flame strength from the last feed; 0 or less draws no flame. */
        double flame;
        /** Frame offset so flames don't flicker in step. */
        final int flicker = (int) (Math.random() * FLAME_FRAMES);
        final List<Node> nodes = new ArrayList<>();
        final double[] phase = new double[6];
        /** Last clock tick this trail was fed. */
        int fed;

        Trail(Entity source, Style style, int nozzle, double lift, double back, double side, double size, double thick) {
            this.source = source;
            this.style = style;
            this.nozzle = nozzle;
            this.side = side;
            this.lift = lift;
            this.back = back;
            this.size = size;
            this.thick = thick;
            // Random phases for the sway on each axis.
            for (int i = 0; i < phase.length; i++) phase[i] = Math.random() * Math.PI * 2;
        }

        boolean live() {
            // A trail counts as live if it was fed on this clock tick or the one before, so a feed
            // before or after the tick increment still counts. Missing one full tick ends it.
            return fed >= clock - 1 && !source.isRemoved();
        }

        /** Where the source's nose points: what every exhaust streams out opposite to. */
        Vec3 axis(float partialTick) {
            return Vec3.directionFromRotation(source.getViewXRot(partialTick), source.getViewYRot(partialTick));
        }

        /** Where the nozzle is at a given instant: up from the source, back along its axis and out to the side. */
        Vec3 nozzle(float partialTick) {
            Vec3 axis = axis(partialTick);
            Vec3 at = source.getPosition(partialTick).add(0, lift, 0).subtract(axis.scale(back));
            // The sideways offset is skipped when the axis is vertical, because the cross product
            // with world up is then near zero.
            if (side != 0) {
                Vec3 right = axis.cross(new Vec3(0, 1, 0));
                if (right.lengthSqr() > 1.0e-6) {
                    right = right.normalize();
                    // Tilt the side offset with the source's bank.
                    if (source instanceof Banked banked) {
                        Vec3 up = right.cross(axis);
                        float b = banked.bank(partialTick) * (float) (Math.PI / 180);
                        // Rotates the right vector about the axis by the bank angle, given in
                        // degrees.
                        right = right.scale(Mth.cos(b)).subtract(up.scale(Mth.sin(b)));
                    }
                    at = at.add(right.scale(side));
                }
            }
            // Missile trails follow the weave.
            return style == Style.MISSILE ? at.add(wobble(source, partialTick)) : at;
        }

        /** Two-frequency sway along the trail for one axis (0..2). */
        double sway(double along, int axis) {
            // The sway repeats every 23 and every 9 blocks along the trail. Terms use phase[axis]
            // and phase[axis + 3], so axis must be 0..2 to stay inside the six phases.
            return Math.sin(along * (Math.PI * 2 / 23) + phase[axis])
                    + 0.6 * Math.sin(along * (Math.PI * 2 / 9) + phase[axis + 3]);
        }
    }

    private static final List<Trail> trails = new ArrayList<>();

    /** Client ticks counted while unpaused; node ages are measured on this. */
    private static int clock;

    private SmokeTrails() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            // The event fires for several stages. Trails are drawn only once, after particles.
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                render(e.getCamera(), e.getPartialTick().getGameTimeDeltaPartialTick(false));
            }
        });
        // Drop all trails on disconnect.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> trails.clear());
    }

    /**
     * Feeds a missile-style trail from a single nozzle: {@code lift} above the source and
     * {@code back} behind it. {@code size} scales the flame.
     */
    public static void feed(Entity source, double lift, double back, double size, double flame) {
        feed(source, lift, back, size, flame, 1.0);
    }

    /**
     * {@link #feed(Entity, double, double, double, double)} with a width multiplier for the
     * ribbon.
     */
    public static void feed(Entity source, double lift, double back, double size, double flame, double thick) {
        // A single-nozzle feed is nozzle 0 with no sideways offset.
        feed(source, Style.MISSILE, 0, lift, back, 0, size, flame, thick);
    }

    /**
     * Adds a node to one nozzle's trail: the exhaust streams from a point [lift] up and [back]
     * along the nose, [side] blocks out to the side.
     *
     * <p>Trails are keyed by source, style and nozzle; one not fed last tick is left to fade
     * and a new one is started.
     */
    public static void feed(Entity source, Style style, int nozzle, double lift, double back, double side,
                            double size, double flame, double thick) {
        Trail trail = null;
        for (Trail t : trails) {
            // A trail fed two or more ticks ago never matches. It stays in the list to fade, and a
            // new trail starts beside it with its own nodes and along distance.
            if (t.source != source || t.style != style || t.nozzle != nozzle || t.fed < clock - 1) continue;
            trail = t;
            break;
        }
        if (trail == null) {
            trail = new Trail(source, style, nozzle, lift, back, side, size, thick);
            trails.add(trail);
        }
        trail.flame = flame;

        // Samples the nozzle at the end of the tick, partialTick 1, so stored nodes sit on
        // whole-tick positions.
        Vec3 at = trail.nozzle(1.0F);
        double along = 0.0;
        if (!trail.nodes.isEmpty()) {
            Node last = trail.nodes.get(trail.nodes.size() - 1);
            // Along adds up the straight-line gaps between nodes as they are laid. Later drift
            // does not change it, so texture V stays fixed to each node.
            along = last.along + Math.sqrt(at.distanceToSqr(last.x, last.y, last.z));
        }
        trail.nodes.add(new Node(at, along, clock));
        trail.fed = clock;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, every trail is dropped.
        if (mc.level == null) {
            trails.clear();
            return;
        }
        // The smoke freezes while the game is paused.
        if (mc.isPaused()) return;

        clock++;
        Iterator<Trail> it = trails.iterator();
        while (it.hasNext()) {
            Trail t = it.next();
            // Nodes are oldest first, so trimming stops at the first node still inside its style's
            // life.
            while (!t.nodes.isEmpty() && clock - t.nodes.get(0).born > t.style.life) {
                t.nodes.remove(0);
            }
            // A trail is dropped only when it has no nodes left and is no longer fed. A live trail
            // is kept even if it is momentarily empty.
            if (t.nodes.isEmpty() && !t.live()) {
                it.remove();
                continue;
            }
            // Young nodes are eased into the drift so the trail stays attached at the nozzle.
            for (Node n : t.nodes) {
                // Age is a fraction of the style's life, 0 at birth to about 1 at expiry.
                double age = (double) (clock - n.born) / t.style.life;
                // Drift ramps in over the first sixth of life. For MISSILE, with a life of 320,
                // full drift starts after about 53 ticks.
                double taken = Math.min(1.0, age * 6.0);
                n.x += (Wind.x * DRIFT + t.sway(n.along, 0) * EDDY) * taken;
                // The rise is not eased in, and it shrinks linearly from 0.006 per tick at birth
                // to 0 at end of life.
                n.y += RISE * (1.0 - age) + t.sway(n.along, 1) * EDDY * 0.6 * taken;
                n.z += (Wind.z * DRIFT + t.sway(n.along, 2) * EDDY) * taken;
            }
        }
    }

    // ========================================================================
    // Render
    // ========================================================================

    /** One sample of the smoothed spline, everything a ribbon quad needs. */
    private record Point(Vec3 at, double along, double age, double fromEnd, int light) {
    }

    private static void render(Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || trails.isEmpty()) return;

        Vec3 cam = camera.getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(SMOKE);
        Matrix4f m = new Matrix4f();

        for (Trail t : trails) {
            List<Point> curve = curve(t, level, partialTick);
            // A ribbon needs at least two samples to form a quad.
            if (curve.size() < 2) continue;
            Vec3[] side = sides(curve, cam);
            // The core layer is drawn before the wisp.
            ribbon(vc, m, curve, side, cam, t, true);
            ribbon(vc, m, curve, side, cam, t, false);
        }
        // Smoke is flushed before the flame buffer is fetched, so flames draw over the smoke
        // batch.
        buffers.endBatch(SMOKE);

        vc = buffers.getBuffer(FLAME);
        flames(vc, m, camera, partialTick);
        buffers.endBatch(FLAME);
    }

    /**
     * Draws a flame quad along each live nozzle's axis, plus a glow sprite that shows when
     * the nozzle is seen end-on.
     */
    private static void flames(VertexConsumer vc, Matrix4f m, Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        // The glow is a camera-facing billboard.
        Vec3 left = new Vec3(camera.getLeftVector());
        Vec3 up = new Vec3(camera.getUpVector());
        for (Trail t : trails) {
            // Only live trails with a positive flame.
            if (!t.live() || t.flame <= 0) continue;

            Vec3 dir = t.axis(partialTick);
            Vec3 at = t.nozzle(partialTick);
            // One frame per tick among the first three quarters of U. The fourth quarter holds the
            // glow.
            float u0 = Math.floorMod(clock + t.flicker, FLAME_FRAMES) * 0.25F;
            // Length swings between 0.76 and 1.0 of the base. For size 1 and flame 1 that is about
            // 1.2 to 1.6 blocks.
            double length = FLAME_LENGTH * t.size * t.flame
                    * (0.88 + 0.12 * Math.sin(clock * 2.3 + t.phase[0] * 5));

            // A quad along the axis, turned to face the camera as far as it can.
            Vec3 tip = at.subtract(dir.scale(length));
            Vec3 toEye = cam.subtract(at.add(tip).scale(0.5));
            Vec3 side = dir.cross(toEye);
            // Seen exactly along the axis the quad has no width, so it is skipped and the glow
            // covers that view.
            if (side.lengthSqr() > 1.0e-10) {
                side = side.normalize().scale(FLAME_WIDTH * t.size);
                Vec3 a = at.subtract(cam);
                Vec3 b = tip.subtract(cam);
                flameVertex(vc, m, a.subtract(side), u0, 0, 255);
                flameVertex(vc, m, a.add(side), u0 + 0.25F, 0, 255);
                flameVertex(vc, m, b.add(side), u0 + 0.25F, 1, 255);
                flameVertex(vc, m, b.subtract(side), u0, 1, 255);
            }

            // The glow fades in as the nozzle points at the camera.
            double endOn = toEye.lengthSqr() < 1.0e-6 ? 1.0 : Math.abs(dir.dot(toEye.normalize()));
            int alpha = (int) (255.0 * smooth(0.55, 0.92, endOn));
            if (alpha <= 0) continue;
            // Weak flames still get at least half the glow size.
            double g = GLOW * t.size * Math.max(0.5, t.flame);
            // The glow sits 15% of the flame's length behind the nozzle.
            Vec3 c = at.subtract(dir.scale(length * 0.15)).subtract(cam);
            Vec3 l = left.scale(g);
            Vec3 u = up.scale(g);
            // Glow sprite: U 0.75..1, V 0..0.5.
            flameVertex(vc, m, c.add(l).add(u), 0.75F, 0.0F, alpha);
            flameVertex(vc, m, c.subtract(l).add(u), 1.0F, 0.0F, alpha);
            flameVertex(vc, m, c.subtract(l).subtract(u), 1.0F, 0.5F, alpha);
            flameVertex(vc, m, c.add(l).subtract(u), 0.75F, 0.5F, alpha);
        }
    }

    private static void flameVertex(VertexConsumer vc, Matrix4f m, Vec3 p, float u, float v, int alpha) {
        // Flame vertices use the full-bright packed light, independent of world light.
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0, 1, 0);
    }

    /**
     * Samples the trail as a Catmull-Rom spline. On a live trail the newest point follows
     * the nozzle.
     */
    private static List<Point> curve(Trail t, ClientLevel level, float partialTick) {
        int count = t.nodes.size();
        boolean live = t.live();
        Vec3[] at = new Vec3[count];
        double[] along = new double[count];
        double[] age = new double[count];
        for (int i = 0; i < count; i++) {
            Node node = t.nodes.get(i);
            at[i] = new Vec3(node.x, node.y, node.z);
            along[i] = node.along;
            age[i] = Math.max(0, (clock - node.born + partialTick) / t.style.life);
        }
        // On a live trail the newest node is drawn at the interpolated nozzle position, not where
        // it was stored, so the ribbon stays attached between ticks.
        if (live) {
            at[count - 1] = t.nozzle(partialTick);
            // With a single node there is no earlier node, so its along is 0.
            along[count - 1] = count > 1 ? along[count - 2] + at[count - 1].distanceTo(at[count - 2]) : 0;
            age[count - 1] = 0; // the live tip is brand new
        }
        double start = along[0];
        double end = along[count - 1];
        List<Point> curve = new ArrayList<>();
        for (int i = 0; i < count - 1; i++) {
            // Indices are clamped at both ends, so the first and last segments reuse their end
            // node as the missing neighbour.
            Vec3 before = at[Math.max(0, i - 1)];
            Vec3 from = at[i];
            Vec3 to = at[i + 1];
            Vec3 after = at[Math.min(count - 1, i + 2)];
            // About one sample per 1.5 blocks: 4 blocks gives 3 pieces, 30 blocks is capped at 16,
            // and zero length still gives 1.
            int pieces = Mth.clamp((int) Math.ceil(from.distanceTo(to) / PIECE), 1, MAX_PIECES);
            // Light is sampled once per segment, at its start.
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(from));
            // Samples cover s in [0, 1) per segment, so shared nodes are not emitted twice. The
            // final node is appended after the loop.
            for (int k = 0; k < pieces; k++) {
                double s = (double) k / pieces;
                double a = Mth.lerp(s, along[i], along[i + 1]);
                // fromEnd is the distance to the nearer end of the trail, used to soften both
                // ends.
                curve.add(new Point(catmullRom(before, from, to, after, s), a,
                        Mth.lerp(s, age[i], age[i + 1]), Math.min(a - start, end - a), light));
            }
        }
        curve.add(new Point(at[count - 1], end, age[count - 1], 0, LevelRenderer.getLightColor(level, BlockPos.containing(at[count - 1]))));
        return curve;
    }

    /**
     * Uniform Catmull-Rom weights. They sum to 1 for every s, give exactly from at s = 0 and
     * exactly to at s = 1, so the curve passes through every node.
     */
    private static Vec3 catmullRom(Vec3 before, Vec3 from, Vec3 to, Vec3 after, double s) {
        double s2 = s * s;
        double s3 = s2 * s;
        double a = -0.5 * s3 + s2 - 0.5 * s;
        double b = 1.5 * s3 - 2.5 * s2 + 1;
        double c = -1.5 * s3 + 2.0 * s2 + 0.5 * s;
        double d = 0.5 * s3 - 0.5 * s2;
        return new Vec3(
                a * before.x + b * from.x + c * to.x + d * after.x,
                a * before.y + b * from.y + c * to.y + d * after.y,
                a * before.z + b * from.z + c * to.z + d * after.z
        );
    }

    /** Camera-facing side vector at every sample. Inherits from its neighbours where it is edge-on. */
    private static Vec3[] sides(List<Point> curve, Vec3 cam) {
        int n = curve.size();
        Vec3[] side = new Vec3[n];
        Vec3 last = null;
        for (int i = 0; i < n; i++) {
            // The tangent is a central difference over the neighbours, one-sided at the first and
            // last sample.
            Vec3 along = curve.get(Math.min(n - 1, i + 1)).at().subtract(curve.get(Math.max(0, i - 1)).at());
            // Perpendicular to both the tangent and the line to the eye, so the ribbon lies
            // face-on to the camera.
            Vec3 s = along.cross(cam.subtract(curve.get(i).at()));
            if (s.lengthSqr() > 1.0e-10) {
                s = s.normalize();
                // Keep the side from flipping between samples.
                last = last == null || s.dot(last) >= 0 ? s : s.scale(-1);
            }
            side[i] = last;
        }
        // Leading samples that were edge-on take the first valid side after them. If none was
        // valid, world up is used.
        Vec3 first = null;
        for (int i = n - 1; i >= 0; i--) {
            if (side[i] != null) first = side[i];
            else side[i] = first != null ? first : new Vec3(0, 1, 0);
        }
        return side;
    }

    /** One layer of the ribbon, core or wisp: U across the width, V along the length. */
    private static void ribbon(VertexConsumer vc, Matrix4f m, List<Point> curve, Vec3[] side,
                               Vec3 cam, Trail t, boolean core) {
        Style style = t.style;
        // The core samples [u, u + 0.25) and the wisp the next quarter. MISSILE gets 0 to 0.5, and
        // JET gets 0.5 to 1.
        float u0 = style.u + (core ? 0F : 0.25F);
        float u1 = u0 + 0.25F;
        double thick = t.thick;
        for (int i = 0; i < curve.size() - 1; i++) {
            Point a = curve.get(i);
            Point b = curve.get(i + 1);
            int alphaA = alpha(a, core, style);
            int alphaB = alpha(b, core, style);
            // Quads fully transparent at both ends are skipped.
            if (alphaA == 0 && alphaB == 0) continue;

            Vec3 wa = side[i].scale(width(a, core, style) * thick);
            Vec3 wb = side[i + 1].scale(width(b, core, style) * thick);
            // Vertices are camera-relative with an identity matrix.
            Vec3 pa = a.at().subtract(cam);
            Vec3 pb = b.at().subtract(cam);

            // V runs over distance along the trail, never over the node indices.
            float va = (float) (a.along() / style.tile);
            float vb = (float) (b.along() / style.tile);
            vertex(vc, m, pa.subtract(wa), u0, va, alphaA, a.light(), style.shade);
            vertex(vc, m, pa.add(wa), u1, va, alphaA, a.light(), style.shade);
            vertex(vc, m, pb.add(wb), u1, vb, alphaB, b.light(), style.shade);
            vertex(vc, m, pb.subtract(wb), u0, vb, alphaB, b.light(), style.shade);
        }
    }

    /** Half-width of a layer: grows with the square root of age; the wisp is wider. */
    private static double width(Point p, boolean core, Style style) {
        // A MISSILE core is 0.2 at birth and 0.2 + 1.5 * sqrt(0.25) = 0.95 at a quarter of its
        // life. The wisp is 1.3 times that, and the trail's thick multiplies both.
        double w = style.width + style.spread * Math.sqrt(p.age());
        return core ? w : w * style.wispWidth;
    }

    /**
     * The core fades out early; the wisp fades in, then out. Both taper near the ends of the
     * trail so the tip and the nozzle do not show hard edges.
     */
    private static int alpha(Point p, boolean core, Style style) {
        double a = p.age();
        double k = core
                ? style.coreAlpha * (1 - smooth(0.08, 0.60, a))
                : style.wispAlpha * smooth(0.02, 0.35, a) * (1 - smooth(0.50, 1.0, a));
        // The end taper never drops below 0.2. The very tip gets 0.2 of the alpha, and 1 block in
        // gets 0.4.
        k *= Mth.clamp(p.fromEnd() / SOFT_END, 0.2, 1.0);
        return Mth.clamp((int) (k * 255), 0, 255);
    }

    private static double smooth(double from, double to, double x) {
        // Smoothstep between from and to, and from must differ from to.
        double t = Mth.clamp((x - from) / (to - from), 0, 1);
        return t * t * (3 - 2 * t);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, float u, float v,
                               int alpha, int light, float shade) {
        // Shade becomes the grey of all three channels: 0.95 gives 242, and WRECK's 0.17 gives 43.
        int c = (int) (shade * 255.0F);
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(c, c, c, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0, 1, 0);
    }
}
