package com.vallanor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Client-side tracer streaks: each shot draws a glowing streak from the muzzle along its launch
 * direction, out to where it first hits a block (clipped once, at launch) or to its range.
 */
public final class TracerRenderer {

    /** Minimum streak length. */
    private static final double LENGTH = 4.5;
    /** Base half-width of a streak. */
    private static final double WIDTH = 0.045;

    /** Maximum streak length; also how far past its end a streak's head travels before it is dropped. */
    private static final double FAR_LENGTH = 30.0;
    /** Default range for streaks added without one. */
    private static final double RANGE = 260.0;

    /** Launch snapshot: origin, unit direction, speed per tick, distance to the first block hit
     *  and the game time of launch. */
    private record Tracer(Vec3 from, Vec3 dir, double speed, double reach, long born) {}

    private static final List<Tracer> live = new ArrayList<>();

    private TracerRenderer() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, event -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                render(event.getCamera(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
            }
        });
        // Drop all streaks when leaving the world.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> live.clear());
    }

    /** Start a streak at {@code from} along {@code dir}, with the default range. */
    public static void add(Level level, Vec3 from, Vec3 dir, double speed) {
        add(level, from, dir, speed, RANGE);
    }

    public static void add(Level level, Vec3 from, Vec3 dir, double speed, double range) {
        // The direction is normalized so that the range is in blocks whatever the length of the
        // given direction.
        Vec3 end = from.add(dir.normalize().scale(range));
        HitResult hit = level.clip(new ClipContext(from, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        // Reach is fixed at launch, so blocks placed or broken later do not change where the
        // streak stops.
        double reach = hit.getType() == HitResult.Type.MISS ? range : hit.getLocation().distanceTo(from);
        live.add(new Tracer(from, dir.normalize(), speed, reach, level.getGameTime()));
    }

    private static void render(Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || live.isEmpty()) return;
        long now = mc.level.getGameTime();
        // Retire streaks that have flown well past their end, or that were born after now.
        live.removeIf(t -> {
            // Whole ticks only, without the partial tick, so retirement happens on tick
            // boundaries.
            double head = (now - t.born()) * t.speed();
            return head - FAR_LENGTH > t.reach() || now < t.born();
        });

        Vec3 cam = camera.getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        // Identity, because every vertex is already made camera-relative by subtracting the camera
        // position.
        Matrix4f m = new Matrix4f();

        for (Tracer t : live) {
            double head = (now - t.born() + partialTick) * t.speed();
            // The tip stops at the block hit while the head keeps moving, so the tail catches up
            // and the streak shrinks into the block instead of passing through it.
            double tip = Math.min(head, t.reach());
            Vec3 b = t.from().add(t.dir().scale(tip)).subtract(cam);
            double d = b.length();
            // Streak length grows with distance, between LENGTH and FAR_LENGTH.
            double tail = Math.max(0, head - Math.min(FAR_LENGTH, Math.max(LENGTH, d * 0.025)));
            // Once the tail reaches the clamped tip, nothing is left to draw until the streak is
            // retired.
            if (tail >= tip) continue;
            Vec3 a = t.from().add(t.dir().scale(tail)).subtract(cam);
            // Perpendicular to both the streak and the line of sight, so the quad always faces the
            // camera.
            Vec3 side = t.dir().cross(b);
            if (side.lengthSqr() < 1.0e-8) continue; // looking straight down the streak
            // Widen with distance so far streaks stay visible.
            side = side.normalize().scale(Math.max(WIDTH * (1 + d * 0.012), d * 0.0019));
            for (int i = 0; i < 2; i++) { // both windings, so culling cannot hide the streak
                double sign = i == 0 ? 1 : -1;
                // a -> b (tail -> head): transparent at the tail, bright at the head.
                vertex(vc, m, a.add(side.scale(sign)), 255, 120, 30, 0);
                vertex(vc, m, a.subtract(side.scale(sign)), 255, 120, 30, 0);
                vertex(vc, m, b.subtract(side.scale(sign)), 255, 236, 170, 255);
                vertex(vc, m, b.add(side.scale(sign)), 255, 236, 170, 255);
            }
        }
        // Flush all streaks in one batch.
        buffers.endBatch(RenderType.lightning());
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, int r, int g, int b, int a) {
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }
}
