package com.vallanor.client.map;

import com.vallanor.client.Geom;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** Dashed vector strokes, donut zones and dotted lines for the tactical map. */
public final class MapDraw {
    /** Launch (green) and target (red) marker colors. */
    public static final int LAUNCH = 0xFF3BD16F;
    public static final int TARGET = 0xFFFF5A4F;

    private static final float DASH = 2, GAP = 4;
    private static int clipX0 = Integer.MIN_VALUE / 2, clipY0 = Integer.MIN_VALUE / 2;
    private static int clipX1 = Integer.MAX_VALUE / 2, clipY1 = Integer.MAX_VALUE / 2;

    private MapDraw() {
    }

    /** Bounds for the viewport vectors are drawn into (padded for line width). */
    public static void clip(int x, int y, int width, int height) {
        clipX0 = x - 4;
        clipY0 = y - 4;
        clipX1 = x + width + 4;
        clipY1 = y + height + 4;
    }

    /** Whether a point lies inside the padded clip bounds. */
    private static boolean visible(float x, float y) {
        return x >= clipX0 && x <= clipX1 && y >= clipY0 && y <= clipY1;
    }

    public static void line(GuiGraphics graphics, int x0, int y0, int x1, int y1, int width, int color) {
        Geom.line(graphics, x0 + 0.5f, y0 + 0.5f, x1 + 0.5f, y1 + 0.5f, 2 * width + 1, color, color);
    }

    /** Dark-backed arrowhead at the segment's midpoint, pointing toward (x1, y1);
     *  skipped on short segments. */
    public static void chevron(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        double dx = x1 - x0, dy = y1 - y0, len = Math.sqrt(dx * dx + dy * dy);
        if (len < 30) return;
        dx /= len;
        dy /= len;
        int mx = (x0 + x1) / 2, my = (y0 + y1) / 2;
        for (int side = -1; side <= 1; side += 2) {
            int ex = (int) Math.round(mx - dx * 5 + side * -dy * 4);
            int ey = (int) Math.round(my - dy * 5 + side * dx * 4);
            line(graphics, mx, my, ex, ey, 1, 0xB0050608);
        }
        for (int side = -1; side <= 1; side += 2) {
            int ex = (int) Math.round(mx - dx * 5 + side * -dy * 4);
            int ey = (int) Math.round(my - dy * 5 + side * dx * 4);
            line(graphics, mx, my, ex, ey, 0, color);
        }
    }

    /** Dashed line: short dashes at a fixed pitch, dashes starting off-screen skipped. */
    public static void dotted(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        if (len < 1) return;
        float ux = dx / len, uy = dy / len;
        for (float s = 0; s < len; s += DASH + GAP) {
            float ax = x0 + ux * s, ay = y0 + uy * s;
            float e = Math.min(len, s + DASH);
            if (visible(ax, ay)) {
                Geom.line(graphics, ax + 0.5f, ay + 0.5f, x0 + ux * e + 0.5f, y0 + uy * e + 0.5f,
                        1, color, color);
            }
        }
    }

    /** Dashed circle outline; dashes starting off-screen are skipped. */
    public static void circle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        if (cx + radius < clipX0 || cx - radius > clipX1 || cy + radius < clipY0 || cy - radius > clipY1)
            return;
        int n = Math.min(2000, Math.max(16, (int) (Mth.TWO_PI * radius / 6)));
        float step = Mth.TWO_PI / n;
        float dash = step * DASH / (DASH + GAP);
        for (int i = 0; i < n; i++) {
            float a = i * step;
            float x = cx + Mth.cos(a) * radius, y = cy + Mth.sin(a) * radius;
            if (visible(x, y))
                Geom.line(graphics, x + 0.5f, y + 0.5f,
                        cx + Mth.cos(a + dash) * radius + 0.5f, cy + Mth.sin(a + dash) * radius + 0.5f,
                        1, color, color);
        }
    }

    /** Range zone: a translucent band fading inward from the edge plus a dark-backed
     *  ring line. The band is at most 14px wide, or 30% of the radius if smaller. */
    public static void zone(GuiGraphics graphics, float cx, float cy, float r, int rgb) {
        float inner = Math.min(14f, r * 0.3f);
        if (cx + r < clipX0 || cx - r > clipX1 || cy + r < clipY0 || cy - r > clipY1) return;
        rgb &= 0x00FFFFFF;
        int ringColor = 0xD0000000 | rgb;
        int edgeFill = 0x3C000000 | rgb;
        int transparentRgb = rgb;
        int ringDark = 0x70000000;
        int n = Math.min(2400, Math.max(32, (int) (Mth.TWO_PI * r / 3)));
        float step = Mth.TWO_PI / n;
        float ri = r - inner;
        for (int i = 0; i < n; i++) {
            float a0 = i * step, a1 = a0 + step;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            if (!visible(cx + c0 * r, cy + s0 * r) && !visible(cx + c1 * r, cy + s1 * r)
                    && !visible(cx + c0 * ri, cy + s0 * ri) && !visible(cx + c1 * ri, cy + s1 * ri))
                continue;
            Geom.quad(graphics,
                    cx + c0 * r, cy + s0 * r, cx + c1 * r, cy + s1 * r,
                    cx + c1 * ri, cy + s1 * ri, cx + c0 * ri, cy + s0 * ri,
                    edgeFill, edgeFill, transparentRgb, transparentRgb);
            // Ring line as quads: a thin dark outer rim, then the colored edge.
            float ro = r + 0.5f, re = r - 1;
            Geom.quad(graphics,
                    cx + c0 * (ro + 0.5f), cy + s0 * (ro + 0.5f),
                    cx + c1 * (ro + 0.5f), cy + s1 * (ro + 0.5f),
                    cx + c1 * ro, cy + s1 * ro, cx + c0 * ro, cy + s0 * ro,
                    ringDark, ringDark, ringDark, ringDark);
            Geom.quad(graphics,
                    cx + c0 * ro, cy + s0 * ro, cx + c1 * ro, cy + s1 * ro,
                    cx + c1 * re, cy + s1 * re, cx + c0 * re, cy + s0 * re,
                    ringColor, ringColor, ringColor, ringColor);
        }
    }

    /** Rectangle frame from four 1px edge fills. */
    public static void outline(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        graphics.fill(x0, y0, x1, y0 + 1, color);
        graphics.fill(x0, y1 - 1, x1, y1, color);
        graphics.fill(x0, y0, x0 + 1, y1, color);
        graphics.fill(x1 - 1, y0, x1, y1, color);
    }
}
