/*
 * Draws a circular air-defence radar in the top-left corner of the HUD for one CannonAirDefence,
 * heading-up: every direction drawn has the player's interpolated view yaw subtracted, so straight
 * up on the scope is where the player looks. The draw method pushes a 1/guiScale pose and
 * multiplies all sizes by the scale, so vertices land on physical pixels. It feeds one gui-type
 * vertex buffer through the disc, ring, arc, line and corner helpers, all of which end in quad.
 * Layers are emitted back to front (plate, rings, ticks, sweep, blips, arrow, glint), then flushed
 * before the pose is popped and the blinking OFF text is drawn in normal GUI units.
 */
package com.vallanor.client;

import com.vallanor.entity.CannonAirDefence;
import com.vallanor.entity.GuidedMunition;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The radar scope of the air-defence HUD: a glass tube with range rings, a
 * bearing card, a fading sweep wake, blips for flying munitions and a
 * player arrow in the middle.
 *
 * All geometry is authored in physical GUI pixels and drawn through a 1/scale
 * pose so it is razor-sharp at the real GUI scale.
 */
final class RadarScope {
    // Sizes in GUI units; the draw code multiplies them by the GUI scale.
    private static final float RADIUS = 40f;        // tube radius
    /**
     * Radius of the glass face inside the rim; blips map onto it minus a 3-unit inset, and the
     * range rings sit at one third and two thirds of it.
     */
    private static final float FACE = 38f;          // usable sweep radius
    private static final float MARGIN = 8f;
    /**
     * Angular length of the fading trail behind the sweep line, drawn as 1.5-degree slices, so 50
     * slices per frame.
     */
    private static final float WAKE = 75f;          // degrees

    // Colours as plain RGB; alpha is added where they are drawn.
    private static final int PHOSPHOR = 0x5CFF8A;
    /**
     * Number of arc pieces in every ring drawn by ring.
     */
    private static final int SEGMENTS = 160;
    private static final int NORTH = 0xFF6B5A;
    private static final int HOSTILE = 0xFFD24A;
    private static final int FALLING = 0x9AA6B2;
    private static final int ENGAGED = 0xFF5A4F;

    /** Glow colour of the scope and the gradient of its glass face. */
    record Palette(int glow, int faceMiddle, int faceEdge) {
    }

    /**
     * The face colours carry their own alpha (0xF5) and are used as given, while glow gets its
     * alpha per element through rgb.
     */
    static final Palette GREEN = new Palette(PHOSPHOR, 0xF5133219, 0xF5050E07);
    static final Palette WHITE = new Palette(0xFFFFFF, 0xF51C1E22, 0xF5070809);

    private RadarScope() {
    }

    /**
     * Draws with the green palette.
     */
    static void draw(GuiGraphics g, Minecraft mc, CannonAirDefence gepard, float pt) {
        draw(g, mc, gepard, pt, GREEN);
    }

    static void draw(GuiGraphics g, Minecraft mc, CannonAirDefence gepard, float pt, Palette palette) {
        int ink = palette.glow();
        // Scale s converts GUI units to physical pixels; with the pose shrunk by 1/s below, a
        // width given without s (as 1.0f) is exactly one physical pixel wide.
        float s = (float) mc.getWindow().getGuiScale();
        float r = RADIUS * s;
        float face = FACE * s;
        // The scope sits in the top-left corner of the screen.
        float cx = 48f * s;
        // Centre at GUI (48, 48) with a 40-unit tube, so the tube spans 8 to 88 on both axes.
        float cy = 48f * s;
        g.pose().pushPose();
        g.pose().scale(1f / s, 1f / s, 1f);

        // Bezel shadow + plate + smoked-glass face inside a porcelain rim.
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = g.pose().last().pose();
        // Shadow disc offset down-right and fading to transparent at its edge, then the opaque
        // plate, then the face gradient from middle to edge colour.
        disc(vc, m, cx + 1.0f * s, cy + 1.5f * s, r + 0.5f * s, 0x50000000, 0x00000000);
        disc(vc, m, cx, cy, r, 0xE807090A, 0xE807090A);
        disc(vc, m, cx, cy, face, palette.faceMiddle(), palette.faceEdge());

        // Wide faint halo just outside the face, a sharp face edge, a one-pixel black seam at the
        // rim and two faint range rings.
        ring(vc, m, cx, cy, face + 1.2f * s, 1.6f * s, RadarScope.rgb(ink, 0x1C));
        ring(vc, m, cx, cy, face, 1.5f, RadarScope.rgb(ink, 0xAF));
        ring(vc, m, cx, cy, r - 0.5f, 1.0f, 0xFF000000);
        ring(vc, m, cx, cy, face * 2 / 3f, 1.0f, RadarScope.rgb(ink, 0x3C));
        ring(vc, m, cx, cy, face / 3f, 1.0f, RadarScope.rgb(ink, 0x3C));
        line(vc, m, cx - face, cy, cx + face, cy, 1.0f, RadarScope.rgb(ink, 0x16), RadarScope.rgb(ink, 0x16));
        line(vc, m, cx, cy - face, cx, cy + face, 1.0f, RadarScope.rgb(ink, 0x16), RadarScope.rgb(ink, 0x16));

        // Ticks every 30 degrees, longer and brighter on the four cardinal points. Compass degree
        // deg equals yaw deg + 180 (yaw 0 looks south), and subtracting the view puts the facing
        // direction at the top; facing north (view 180) the 0 tick lands at angle 0, straight up.
        float view = mc.player.getViewYRot(pt);
        for (int deg = 0; deg < 360; deg += 30) {
            float a = (deg + 180 - view) * Mth.DEG_TO_RAD;
            float sx = Mth.sin(a), sy = -Mth.cos(a);
            float len = (deg % 90 == 0 ? 4f : 2.5f) * s;
            line(vc, m, cx + sx * (face - len), cy + sy * (face - len), cx + sx * face, cy + sy * face, 1.2f,
                    RadarScope.rgb(ink, deg % 90 == 0 ? 0x78 : 0x46), RadarScope.rgb(ink, deg % 90 == 0 ? 0x78 : 0x46));
        }
        final int N = 0xFFFF6B5A;
        // The north marker uses the same angle as the 0-degree tick; (px, py) is perpendicular to
        // the radius, and passing the apex twice turns the quad into a triangle whose tip points
        // inward from the edge.
        float na = (180 - view) * Mth.DEG_TO_RAD;
        float nx = Mth.sin(na), ny = -Mth.cos(na), px = -ny, py = nx;
        float rT = face - 5f * s, rB = face - 0.5f * s, half = 2.6f * s;
        quad(vc, m, cx + nx * rT, cy + ny * rT, cx + nx * rT, cy + ny * rT, cx + nx * rB + px * half, cy + ny * rB + py * half, cx + nx * rB - px * half, cy + ny * rB - py * half, N, N, N, N);

        boolean on = gepard.radarOn();
        // Sweep angle in yaw degrees, the same convention as the blip bearings below, so it needs
        // no 180 offset.
        float sweep = gepard.radarSweep(pt);
        if (on) {
            // Each slice is a fan wedge with the centre passed twice; alpha falls with the square
            // of the lag fraction, e.g. 0x55 at the beam and about 21 halfway along the wake (f =
            // 0.5).
            for (float i = 0; i < WAKE; i += 1.5f) {
                float a0 = (sweep - i - view) * Mth.DEG_TO_RAD;
                float a1 = (sweep - i - 1.5f - view) * Mth.DEG_TO_RAD;
                float f0 = 1f - i / WAKE, f1 = 1f - (i + 1.5f) / WAKE;
                int c0 = RadarScope.rgb(ink, (int) (0x55 * f0 * f0));
                int c1 = RadarScope.rgb(ink, (int) (0x55 * f1 * f1));
                quad(vc, m, cx, cy, cx, cy, cx + Mth.sin(a1) * face, cy - Mth.cos(a1) * face,
                        cx + Mth.sin(a0) * face, cy - Mth.cos(a0) * face, c1, c1, c1, c0);
            }
            float a = (sweep - view) * Mth.DEG_TO_RAD;
            // Wide dim glow under a bright 1.6-pixel core, both fading toward the tip.
            line(vc, m, cx, cy, cx + Mth.sin(a) * face, cy - Mth.cos(a) * face, 4.0f, RadarScope.rgb(ink, 0x3C), RadarScope.rgb(ink, 0x14));
            line(vc, m, cx, cy, cx + Mth.sin(a) * face, cy - Mth.cos(a) * face, 1.6f, RadarScope.rgb(ink, 0xFF), RadarScope.rgb(ink, 0xDC));
        }

        // Guns bearing spoke.
        float guns = (gepard.bearing() - view) * Mth.DEG_TO_RAD;
        // The gun-bearing spoke reaches 55% of the face, opaque at the centre and fading to alpha
        // 0x60.
        line(vc, m, cx, cy, cx + Mth.sin(guns) * face * 0.55f, cy - Mth.cos(guns) * face * 0.55f, 1.8f, 0xFF35C7FF, 0x6035C7FF);

        // Blips.
        Vec3 me = gepard.entity().getPosition(pt);
        GuidedMunition engaged = gepard.currentTarget();
        // Toggles every 250 ms; shared by the target brackets and the OFF label.
        boolean blink = Util.getMillis() / 250 % 2 == 0;
        // Far drones from the FarDrones registry are checked alongside the
        // entities the client renders.
        List<Entity> blips = new ArrayList<>(FarDrones.drones());
        mc.level.entitiesForRendering().forEach(blips::add);
        for (Entity e : blips) {
            // Only munitions in flight are plotted; anything else in the combined list is skipped.
            if (!(e instanceof GuidedMunition munition) || !munition.isFlying()) {
                continue;
            }
            Vec3 d = munition.getPosition(pt).subtract(me);
            // Horizontal distance only: altitude does not affect placement, and contacts beyond
            // 1000 blocks are dropped.
            double dist = Math.sqrt(d.x * d.x + d.z * d.z);
            if (dist > 1000.0) {
                continue;
            }
            // Yaw-style bearing of the munition from the gun (0 toward +Z).
            float bearing = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
            // Fraction of a turn since the sweep passed the bearing: a contact the beam just
            // crossed gets 0 and full glow, one it is about to reach nears 1 and glow 0.3; e.g.
            // sweep 90 and bearing 0 give 0.25 and glow 0.825. With the radar off every blip sits
            // at a fixed 0.65.
            float since = on ? Mth.positiveModulo(sweep - bearing, 360f) / 360f : 0.5f;
            float glow = 1f - 0.7f * since;
            float rel = (bearing - view) * Mth.DEG_TO_RAD;
            // Linear range scale: 1000 blocks reach the face minus a 3-unit inset; at s = 2 (face
            // 76) a contact 500 blocks out sits 35 pixels from the centre.
            float k = (float) (dist / 1000.0) * (face - 3f * s);
            float bx = cx + Mth.sin(rel) * k, by = cy - Mth.cos(rel) * k;
            boolean target = munition == engaged;
            // The engaged target overrides the state colour; a falling munition is grey, others
            // are yellow.
            int color = target ? ENGAGED
                    : munition.getState() == GuidedMunition.State.FALLING ? FALLING : HOSTILE;
            // Soft halo fading to clear, a bright core, then a white hot spot, all scaled by glow.
            disc(vc, m, bx, by, 3.4f * s, RadarScope.rgb(color, (int) (0x4B * glow)), RadarScope.rgb(color, 0));
            disc(vc, m, bx, by, 1.4f * s, RadarScope.rgb(color, (int) (0xFF * glow)), RadarScope.rgb(color, (int) (0xC8 * glow)));
            disc(vc, m, bx, by, 0.6f * s, RadarScope.rgb(0xFFFFFF, (int) (0xE6 * glow)), RadarScope.rgb(0xFFFFFF, (int) (0xE6 * glow)));
            if (target && blink) {
                corners(vc, m, bx, by, 4.0f * s, 1.6f * s, 1.3f, 0xFFFF5A4F);
            }
        }

        // Player arrow at the centre.
        float h = 2.6f * s;
        // Arrow with its tip up and a notch a quarter height below the centre, giving the
        // arrowhead its swept-back shape.
        quad(vc, m, cx, cy - h, cx + h * 0.8f, cy + h * 0.8f, cx, cy + h * 0.25f, cx - h * 0.8f, cy + h * 0.8f,
                0xFFE8F0F6, 0xFFE8F0F6, 0xFFE8F0F6, 0xFFE8F0F6);

        // Dome glint: a soft arc over the upper-left of the tube.
        for (int i = 0; i < 24; i++) {
            float a0 = (198 + i * 2) * Mth.DEG_TO_RAD, a1 = (200 + i * 2) * Mth.DEG_TO_RAD;
            float rr = face * 0.86f;
            int alpha = (int) (0x37 * Mth.sin((float) Math.PI * i / 24f));
            arc(vc, m, cx, cy, rr, 1.6f * s, a0, a1, RadarScope.rgb(0xFFFFFF, alpha));
        }

        // Submits the batched geometry before the pose is restored, so the text drawn next lies on
        // top of it.
        g.flush();
        g.pose().popPose();

        if (!on && blink) {
            String off = "OFF";
            // Back in GUI units: centred on x 48 and placed at y 67, inside the lower half of the
            // tube.
            g.drawString(mc.font, off, 48 - mc.font.width(off) / 2, 67, 0xFFFFAA00, true);
        }
    }

    // ===== screen geometry helpers (screen coordinates) ===================

    private static int rgb(int rgb, int alpha) {
        // Alpha is clamped into 0..255 and placed in the top byte; any alpha already in the colour
        // is discarded, e.g. rgb(0x5CFF8A, 0x3C) gives 0x3C5CFF8A.
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2,
                             float x3, float y3, float x4, float y4, int c1, int c2, int c3, int c4) {
        // Twice the signed area by the shoelace formula; when it is positive the corners are
        // emitted in reverse, so every quad reaches the buffer with the same winding whatever
        // order the caller listed them in.
        float area = (x1 * y2 - x2 * y1) + (x2 * y3 - x3 * y2) + (x3 * y4 - x4 * y3) + (x4 * y1 - x1 * y4);
        if (area > 0) {
            vc.addVertex(m, x4, y4, 0).setColor(c4);
            vc.addVertex(m, x3, y3, 0).setColor(c3);
            vc.addVertex(m, x2, y2, 0).setColor(c2);
            vc.addVertex(m, x1, y1, 0).setColor(c1);
        } else {
            vc.addVertex(m, x1, y1, 0).setColor(c1);
            vc.addVertex(m, x2, y2, 0).setColor(c2);
            vc.addVertex(m, x3, y3, 0).setColor(c3);
            vc.addVertex(m, x4, y4, 0).setColor(c4);
        }
    }

    private static void disc(VertexConsumer vc, Matrix4f m, float cx, float cy, float r, int middle, int edge) {
        // Segment count grows with the radius in physical pixels, minimum 16; r = 80 gives 120
        // segments.
        int n = Math.max(16, (int) (r * 1.5f));
        for (int i = 0; i < n; i++) {
            float a0 = (float) Math.PI * 2 * i / n, a1 = (float) Math.PI * 2 * (i + 1) / n;
            // Each segment is a triangle (centre passed twice) with the middle colour at the
            // centre and the edge colour on the rim.
            quad(vc, m, cx, cy, cx + Mth.cos(a1) * r, cy + Mth.sin(a1) * r, cx + Mth.cos(a0) * r,
                    cy + Mth.sin(a0) * r, cx, cy, middle, edge, edge, middle);
        }
    }

    private static void ring(VertexConsumer vc, Matrix4f m, float cx, float cy, float r, float w, int color) {
        for (int i = 0; i < SEGMENTS; i++) {
            arc(vc, m, cx, cy, r, w, (float) Math.PI * 2 * i / SEGMENTS,
                    (float) Math.PI * 2 * (i + 1) / SEGMENTS, color);
        }
    }

    private static void arc(VertexConsumer vc, Matrix4f m, float cx, float cy, float r, float w, float a0, float a1, int color) {
        // Band of width w centred on radius r between the two angles.
        float ri = r - w / 2, ro = r + w / 2;
        quad(vc, m, cx + Mth.cos(a0) * ri, cy + Mth.sin(a0) * ri, cx + Mth.cos(a1) * ri, cy + Mth.sin(a1) * ri,
                cx + Mth.cos(a1) * ro, cy + Mth.sin(a1) * ro, cx + Mth.cos(a0) * ro, cy + Mth.sin(a0) * ro, color, color, color, color);
    }

    /** A screen-space line as one quad, fading c0 -> c1. */
    private static void line(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, float w, int c0, int c1) {
        float dx = x1 - x0, dy = y1 - y0, len = Mth.sqrt(dx * dx + dy * dy);
        // A zero-length line has no direction to offset, so it is skipped rather than dividing by
        // zero.
        if (len < 1e-3f) {
            return;
        }
        // Normal of the line scaled to half the width; the start corners take c0 and the end
        // corners c1.
        float nx = -dy / len * w / 2, ny = dx / len * w / 2;
        quad(vc, m, x0 + nx, y0 + ny, x0 - nx, y0 - ny, x1 - nx, y1 - ny, x1 + nx, y1 + ny, c0, c0, c1, c1);
    }

    private static void corners(VertexConsumer vc, Matrix4f m, float cx, float cy, float h, float arm, float w, int color) {
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                // One L-shaped bracket at each corner of a square of half-size h, with both arms
                // pointing back toward the centre.
                float x = cx + sx * h, y = cy + sy * h;
                line(vc, m, x, y, x - sx * arm, y, w, color, color);
                line(vc, m, x, y, x, y - sy * arm, w, color, color);
            }
        }
    }
}
