package com.vallanor.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The radar's skin — a {@code CRT} phosphor look drawn with
 * {@link GuiGraphics#fill pixel fills} and {@code Geom} shapes: enamel
 * panels with corner screws, engraved lettering, nameplates, vents and
 * jewel indicator lamps, the scope tube with its engraved degree scale,
 * graticule, phosphor sweep, static grain and blips, and flat beveled
 * buttons instead of vanilla button sprites.
 */
public final class CrtKit {

    /** Panel enamel. */
    public static final int PAINT     = 0xFF4A5946;
    public static final int PAINT_HI  = 0xFF687A62; // bevel highlight
    public static final int PAINT_LO  = 0xFF2C362A; // bevel shadow
    /** Engraved lettering on the bezel (warm). */
    public static final int ENGRAVE     = 0xFFE6DFC4;
    public static final int ENGRAVE_DIM = 0xFFB4AE95;
    public static final int ENGRAVE_SHADOW = 0xFF182017;
    /** The screen glass. */
    public static final int GLASS         = 0xFF041007;
    /** Bright phosphor trace. */
    public static final int PHOSPHOR     = 0xFFB4FFBE;
    /** Phosphor green; {@link #phos} scales only the alpha byte over it. */
    public static final int PHOSPHOR_RGB = 0x4CD764;
    public static final int AMBER= 0xFFFFA43B;
    public static final int GREEN_LAMP= 0xFF5CFF6E;
    public static final int YELLOW_LAMP= 0xFFFFD447;
    public static final int RED_LAMP = 0xFFFF4A3A;
    public static final int WHITE_LAMP  = 0xFFF4F0DC;
    /** Width of the tube bezel around the glass. */
    public static final float HOOD = 15.0F;
    /** Radius offset of the engraved degree figures from the glass edge. */
    public static final float FIGURES = 23.0F;

    private CrtKit() {}

    /** Deterministic integer hash mapped to [0, 1]. */
    static float hash(int a, int b) {
        int h = a * 374761393 + b * 668265263;
        h = (h ^ h >>> 13) * 1274126177;
        return ((h ^ h >>> 16) & 0xFFFFFF) / 16777215f;
    }

    /** Phosphor green at the given strength (alpha only). */
    public static int phos(float share) {
        return Math.round(Mth.clamp(share, 0.0F, 1.0F) * 255.0F) << 24 | PHOSPHOR_RGB;
    }

    /** Scales a colour's RGB by {@code k}, keeping its alpha. */
    static int shade(int color, float k) {
        int r = Math.min(255, Math.round((color >> 16 & 0xFF) * k));
        int g = Math.min(255, Math.round((color >> 8 & 0xFF) * k));
        int b = Math.min(255, Math.round((color & 0xFF) * k));
        return color & ~0xFFFFFF | r << 16 | g << 8 | b;
    }

    // ---- panels ----

    /**
     * A brushed-enamel instrument panel with four corner screws: a drop
     * shadow, the enamel face with faint horizontal brush strokes, a bevel
     * rim, and a screw head at each corner. The strokes come from a
     * deterministic hash, so they stay still between frames.
     */
    public static void panel(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF0A0D09); // shadow
        g.fill(x0, y0, x1, y1, PAINT);
        // Brushed streaks.
        for (int y = y0 + 2; y < y1 - 2; y += 2) {
            float n = hash(y, x0 * 31 + y1);
            if (n > 0.6F) {
                g.fill(x0 + 1, y, x1 - 1, y + 1,
                        n > 0.85F ? 0x0DFFFFFF : 0x0C000000);
            }
        }
        // Bevel rim: highlight top/left, shadow bottom/right.
        g.fill(x0, y0, x1, y0 + 1, PAINT_HI);
        g.fill(x0, y0, x0 + 1, y1, PAINT_HI);
        g.fill(x0, y1 - 1, x1, y1, PAINT_LO);
        g.fill(x1 - 1, y0, x1, y1, PAINT_LO);
        // Four rivets.
        screw(g, x0 + 5.5F, y0 + 5.5F);
        screw(g, x1 - 5.5F, y0 + 5.5F);
        screw(g, x0 + 5.5F, y1 - 5.5F);
        screw(g, x1 - 5.5F, y1 - 5.5F);
    }

    /** A screw head: dark ring, metal face, and the slot. */
    public static void screw(GuiGraphics g, float cx, float cy) {
        Geom.disc(g, cx, cy, 2.7F, 0xFF1C221B);
        Geom.disc(g, cx, cy, 2.1F, 0xFF8E988A);
        Geom.disc(g, cx - 0.5F, cy - 0.5F, 1.1F, 0xFFBDC6B8); // lit dome
        Geom.line(g, cx - 1.8F, cy + 1.1F, cx + 1.8F, cy - 1.1F,
                0.8F, 0xFF283027, 0xFF283027);
    }

    /** A recessed readout/plate frame: dark shadow on top-left, light on bottom-right. */
    public static void inset(GuiGraphics g, int x0, int y0, int x1, int y1, int fill) {
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, PAINT_HI);
        g.fill(x0 - 1, y0 - 1, x1, y1, 0xFF161C15);
        g.fill(x0, y0, x1, y1, fill);
    }

    // ---- engraved text ----

    /** Drop-shadowed panel lettering — the engraved-nameplate look. */
    public static void engraved(GuiGraphics g, Font font, Component text,
            int x, int y, int color) {
        g.drawString(font, text, x + 1, y + 1, ENGRAVE_SHADOW, false);
        g.drawString(font, text, x, y, color, false);
    }

    public static void engraved(GuiGraphics g, Font font, String text,
            int x, int y, int color) {
        g.drawString(font, text, x + 1, y + 1, ENGRAVE_SHADOW, false);
        g.drawString(font, text, x, y, color, false);
    }

    /** An engraved section heading with a short rule to the right edge. */
    public static void heading(GuiGraphics g, Font font, Component text,
            int x, int y, int w) {
        engraved(g, font, text, x, y, ENGRAVE);
        int from = x + font.width(text) + 4;
        if (from < x + w) {
            g.fill(from, y + 4, x + w, y + 5, PAINT_LO);
            g.fill(from, y + 5, x + w, y + 6, PAINT_HI);
        }
    }

    // ---- plates, vents, lamps ----

    /**
     * A long metal equipment plate (nameplate) with rivets at the ends and
     * vertical tooling lines behind the lettering.
     */
    public static void plate(GuiGraphics g, Font font, Component text, int x, int y, int w) {
        g.fill(x - 1, y - 1, x + w + 1, y + 13, 0xFF1A1F19);
        g.fill(x, y, x + w, y + 12, 0xFFB9BEB3);
        g.fill(x, y, x + w, y + 1, 0xFFE2E6DD);
        g.fill(x, y + 11, x + w, y + 12, 0xFF7E847A);
        for (int i = x + 2; i < x + w - 2; i += 3) {
            g.fill(i, y + 2, i + 1, y + 10, 0x0C000000); // tooling lines
        }
        Geom.disc(g, x + 4, y + 6, 1.8F, 0xFF6F756B);
        Geom.disc(g, x + 4, y + 6, 1.1F, 0xFFD6DBD2);
        Geom.disc(g, x + w - 4, y + 6, 1.8F, 0xFF6F756B);
        Geom.disc(g, x + w - 4, y + 6, 1.1F, 0xFFD6DBD2);
        int tw = font.width(text);
        g.drawString(font, text, x + (w - tw) / 2, y + 2, 0xFF1C211B, false);
    }

    /** Ventilation louvres: recessed slats with a lower lip. */
    public static void vents(GuiGraphics g, int x, int y, int w, int rows) {
        for (int i = 0; i < rows; i++) {
            int yy = y + i * 4;
            g.fill(x, yy, x + w, yy + 2, 0xFF141A13);
            g.fill(x, yy + 2, x + w, yy + 3, PAINT_HI);
        }
    }

    /**
     * A jewel indicator lamp: bezel ring (outer rim, coin-edge
     * ticks, inner rim), a recessed glass, and the lens — a larger soft
     * corona + hot core + specular dot when lit, a flat tinted lens +
     * faint specular when out.
     */
    public static void lamp(GuiGraphics g, float cx, float cy, float r,
            int color, boolean on) {
        Geom.disc(g, cx, cy, r + 2.6F, 0xFF151A14); // shadow
        Geom.disc(g, cx, cy, r + 2.0F, 0xFF7E897A); // bezel ring
        for (int i = 0; i < 12; i++) {               // coin-edge ticks
            float a = (i * (float) (Math.PI * 2) / 12f);
            Geom.disc(g, cx + Mth.cos(a) * (r + 1.9F),
                    cy + Mth.sin(a) * (r + 1.9F), 0.45F, 0xFFC4CDC0);
        }
        Geom.disc(g, cx, cy, r + 1.1F, 0xFFAEB8AA); // inner rim
        Geom.disc(g, cx, cy, r + 0.4F, 0xFF20251F); // glass tub
        if (on) {
            Geom.disc(g, cx, cy, r * 2.6F,
                    0x2A000000 | (color & 0xFFFFFF));
            Geom.disc(g, cx, cy, r, color);
            Geom.disc(g, cx - r * 0.3F, cy - r * 0.3F, r * 0.38F, 0xC8FFFFFF);
        } else {
            Geom.disc(g, cx, cy, r, shade(color, 0.22F));
            Geom.disc(g, cx - r * 0.3F, cy - r * 0.3F, r * 0.3F, 0x28FFFFFF);
        }
    }

    /** A jewel lamp with its engraved nameplate underneath. */
    public static void lamp(GuiGraphics g, Font font, int cx, int cy, int color,
            boolean on, Component name) {
        lamp(g, cx, cy, 3.6F, color, on);
        int w = font.width(name);
        engraved(g, font, name, cx - w / 2, cy + 8, on ? ENGRAVE : ENGRAVE_DIM);
    }

    /**
     * A panel numerical readout: a recessed dark well with the value
     * right-aligned in it, drawn over a faint glow echo of itself.
     */
    public static void readout(GuiGraphics g, Font font, String text,
            int x, int y, int w, int color) {
        inset(g, x, y, x + w, y + 11, 0xFF0B0805);
        int tx = x + w - 3 - font.width(text);
        // Glow echo behind the live value.
        g.drawString(font, text, tx, y + 2, 0x38000000 | (color & 0xFFFFFF), false);
        g.drawString(font, text, tx, y + 2, color, false);
    }

    /** A readout with an engraved label at the left and the recessed well at the right. */
    public static void readout(GuiGraphics g, Font font, Component name,
            String value, int x, int y, int w, int valueW, int color) {
        engraved(g, font, name, x, y + 2, ENGRAVE_DIM);
        readout(g, font, value, x + w - valueW, y, valueW, color);
    }

    // ---- the dish (CRT tube rendered flat) ----

    /**
     * Everything the centre well draws: the tube body (dark bezel
     * ring, inner shadow rings, engraved degree ring around the glass),
     * then the glass itself.
     */
    public static void tube(GuiGraphics g, Font font, float cx, float cy, float r) {
        // Tube body: a boxed CRT — heavy bezel, deep inner ring, screws
        // in the four corners, and the degree scale engraved around the
        // glass rim.
        int ext = Math.round(r + FIGURES + 7);
        int x0 = Math.round(cx) - ext, y0 = Math.round(cy) - ext;
        int x1 = Math.round(cx) + ext, y1 = Math.round(cy) + ext;
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF10140F);
        g.fill(x0, y0, x1, y1, 0xFF3F4C3C);
        g.fill(x0, y0, x1, y0 + 1, PAINT_HI);
        g.fill(x0, y0, x0 + 1, y1, PAINT_HI);
        g.fill(x0, y1 - 1, x1, y1, PAINT_LO);
        g.fill(x1 - 1, y0, x1, y1, PAINT_LO);
        screw(g, x0 + 6, y0 + 6);
        screw(g, x1 - 6, y0 + 6);
        screw(g, x0 + 6, y1 - 6);
        screw(g, x1 - 6, y1 - 6);
        Geom.disc(g, cx, cy, r + HOOD + 1f, 0xFF0B0E0A);
        Geom.disc(g, cx, cy, r + HOOD, 0xFF1A1F19);
        Geom.disc(g, cx, cy, r + HOOD - 2f, PAINT_LO);
        Geom.disc(g, cx, cy, r + HOOD - 3f, 0xFF242C23);
        for (int b = 0; b < 360; b += 5) {
            float a = b * ((float) Math.PI / 180f);
            float s = Mth.sin(a), c = -Mth.cos(a);
            float len = (b % 30 == 0) ? 6f : (b % 10 == 0) ? 4f : 2.2f;
            Geom.line(g, cx + s * (r + 2.5F), cy + c * (r + 2.5F),
                    cx + s * (r + 2.5F + len), cy + c * (r + 2.5F + len),
                    b % 30 == 0 ? 1.3F : 0.8F,
                    ENGRAVE_DIM, ENGRAVE_DIM);
        }
        for (int b = 0; b < 360; b += 30) {
            float a = b * ((float) Math.PI / 180f);
            String t = Integer.toString(b);
            engraved(g, font, t,
                    Math.round(cx + Mth.sin(a) * (r + FIGURES) - font.width(t) / 2f),
                    Math.round(cy - Mth.cos(a) * (r + FIGURES) - 4f),
                    b == 0 ? ENGRAVE : ENGRAVE_DIM);
        }

        Geom.disc(g, cx, cy, r + 1.6F, 0xFF050805);
        Geom.disc(g, cx, cy, r, GLASS);
        for (int i = 5; i >= 1; i--) {
            Geom.disc(g, cx, cy, r * i / 5f, phos(0.025F));
        }
    }

    /** The convex glass's static shading and reflections (drawn over everything in the dish). */
    public static void glass(GuiGraphics g, float cx, float cy, float r) {
        Geom.ring(g, cx, cy, r - 3f, 6f, 160, 0x50000000);   // inner edge shadow
        Geom.ring(g, cx, cy, r - 1f, 2f, 160, 0x60000000);   // rim shadow
        // A top-left glint, with a thinner one inside it.
        arc(g, cx, cy, r * 0.8f, -1.45f, -0.25f, r * 0.07F, 0x0EFFFFFF);
        arc(g, cx, cy, r * 0.8f, -1.20f, -0.50f, r * 0.035F, 0x0EFFFFFF);
    }

    /**
     * The faint measured graticule — range rings plus 30° spokes, the
     * cardinal spokes brighter; drawn only inside the dish.
     */
    public static void graticule(GuiGraphics g, float cx, float cy, float r, int rings) {
        for (int i = 1; i < rings; i++) {
            Geom.ring(g, cx, cy, r * i / (float) rings, 1f, 128, phos(0.20F));
        }
        for (int b = 0; b < 360; b += 30) {
            float a = b * ((float) Math.PI / 180f);
            int c = phos(b % 90 == 0 ? 0.20F : 0.09F);
            Geom.line(g, cx, cy, cx + Mth.sin(a) * r, cy - Mth.cos(a) * r, 1f, c, c);
        }
    }

    /**
     * The sweep: fading fans trailing the bearing, a bright line at the
     * leading edge with a soft glow, a dot where it meets the rim, and a
     * hub dot at the centre.
     */
    public static void sweep(GuiGraphics g, float cx, float cy, float r,
            float bearing, float trail) {
        float step = 3f;
        int n = Math.round(trail / step);
        for (int i = 0; i < n; i++) {
            float b0 = (bearing - i * step) * ((float) Math.PI / 180f);
            float b1 = (bearing - (i + 1) * step) * ((float) Math.PI / 180f);
            float k0 = (float) Math.exp(-(i * step) / (trail * 0.3));
            float k1 = (float) Math.exp(-((i + 1) * step) / (trail * 0.3));
            Geom.quad(g, cx, cy,
                    cx + Mth.sin(b0) * r, cy - Mth.cos(b0) * r,
                    cx + Mth.sin(b1) * r, cy - Mth.cos(b1) * r,
                    cx, cy,
                    phos(0.05F * k0), phos(0.30F * k0),
                    phos(0.30F * k1), phos(0.05F * k1));
        }
        float a = bearing * ((float) Math.PI / 180f);
        // Leading edge: glow band, then a hot line.
        Geom.line(g, cx, cy, cx + Mth.sin(a) * r, cy - Mth.cos(a) * r,
                2.4F, phos(0.35F), 0x704CD764);
        Geom.line(g, cx, cy, cx + Mth.sin(a) * r, cy - Mth.cos(a) * r,
                1.1F, 0xC0B4FFBE, 0xFFE4FFE8);
        Geom.disc(g, cx + Mth.sin(a) * r * 0.97F, cy - Mth.cos(a) * r * 0.97F,
                3.5F, phos(0.25F));
        Geom.disc(g, cx, cy, 3f, phos(0.35F));
    }

    /**
     * Static grain: dim specks scattered over the dish, plus a small
     * cluster near the centre that only reshuffles every eighth seed.
     */
    public static void grain(GuiGraphics g, float cx, float cy, float r, int seed) {
        for (int i = 0; i < 90; i++) {
            float a = hash(seed, i) * (float) (Math.PI * 2);
            float d = Mth.sqrt(hash(i, seed + 7)) * r;
            int x = Math.round(cx + Mth.sin(a) * d);
            int y = Math.round(cy - Mth.cos(a) * d);
            g.fill(x, y, x + 1, y + 1, phos(0.06F + 0.14F * hash(i * 3, seed)));
        }
        for (int i = 0; i < 46; i++) {
            float a = hash(seed / 8, i + 500) * (float) (Math.PI * 2);
            float d = (0.02F + 0.08F * hash(i + 500, seed / 8)) * r;
            int x = Math.round(cx + Mth.sin(a) * d);
            int y = Math.round(cy - Mth.cos(a) * d);
            g.fill(x, y, x + 1 + (i % 3 == 0 ? 1 : 0), y + 1, phos(0.18F + 0.3F * hash(i, seed)));
        }
    }

    // ---- controls ----

    /**
     * A flat tactical button — a beveled rim around a flat face, engraved
     * lettering with a drop shadow, no vanilla sprite.
     * {@link #guard()} adds a striped safety frame; {@link #red()} alone
     * tints the face red.
     */
    public static class Button extends AbstractButton {
        private final Runnable action;
        private boolean red;
        private boolean guard;

        public Button(int x, int y, int w, int h, Component label, Runnable action) {
            super(x, y, w, h, label);
            this.action = action;
        }

        public Button red() { this.red = true; return this; }
        public Button guard() { this.red = true; this.guard = true; return this; }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY(), w = width, h = height;
            boolean hot = active && isHoveredOrFocused();
            int face = !active ? 0xFF3C453A
                    : red ? (hot ? 0xFFA0372C : 0xFF822B23)
                    : hot ? 0xFF7F8E78 : 0xFF66745F;
            if (guard) {
                // A hazard frame around the switch: a dark border with
                // yellow diagonal stripes.
                g.fill(x - 4, y - 4, x + w + 4, y + h + 4, 0xFF15130A);
                g.enableScissor(x - 3, y - 3, x + w + 3, y + h + 3);
                for (int s = -h - 8; s < w + 8; s += 6) {
                    Geom.quad(g, x - 3 + s, y + h + 3, x - 3 + s + 3, y + h + 3,
                            x - 3 + s + 3 + h + 6, y - 3, x - 3 + s + h + 6, y - 3,
                            0xFFE8B820, 0xFFE8B820, 0xFFE8B820, 0xFFE8B820);
                }
                g.disableScissor();
                if (!active) {
                    g.fill(x - 3, y - 3, x + w + 3, y + h + 3, 0x70000000);
                }
            }
            // Beveled rim + face.
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF10140F);
            g.fill(x, y, x + w, y + h, face);
            g.fill(x, y, x + w, y + 1, shade(face, 1.35F));
            g.fill(x, y, x + 1, y + h, shade(face, 1.25F));
            g.fill(x, y + h - 1, x + w, y + h, shade(face, 0.60F));
            g.fill(x + w - 1, y, x + w, y + h, shade(face, 0.65F));
            // Engraved label.
            Font font = Minecraft.getInstance().font;
            int tx = x + (w - font.width(getMessage())) / 2;
            int ty = y + (h - 8) / 2;
            g.drawString(font, getMessage(), tx + 1, ty + 1, 0x90000000, false);
            g.drawString(font, getMessage(), tx, ty,
                    active ? ENGRAVE : 0xFF8C9288, false);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    // ---- blips & text ----

    /**
     * One return, painted as a short arc at its range and bearing from the
     * dish centre: a faint wide wedge, a brighter contact arc, and for
     * friends an extra tick just outside.
     */
    public static void blip(GuiGraphics g, float cx, float cy,
            float x, float y, float glow, boolean friend, int tint) {
        float dx = x - cx, dy = y - cy;
        float d = Math.max(4f, Mth.sqrt(dx * dx + dy * dy));
        float b = (float) Math.atan2(dx, -dy);
        // Angular half-width grows at short range.
        float half = Math.max(2.2f / d, 0.027925268F);
        int rgb = tint & 0xFFFFFF;

        // Faint wide wedge.
        arc(g, cx, cy, d, b - half * 1.4f, b + half * 1.4f, 4.5f,
                (Math.round(0.22F * glow * 255) << 24) | rgb);
        // The contact: a bright arc.
        arc(g, cx, cy, d, b - half, b + half, 1.8f,
                (Math.round(Mth.clamp(0.15F + 0.85F * glow, 0f, 1f) * 255) << 24) | rgb);
        // Friends: an extra tick just outside the contact.
        if (friend) {
            arc(g, cx, cy, d + 4f, b - half * 0.6f, b + half * 0.6f, 1.4f,
                    (Math.round(Mth.clamp(0.10F + 0.7F * glow, 0f, 1f) * 255) << 24) | rgb);
        }
    }

    /** A flat-shaded annular arc (the radar face is <em>flat</em> — no
     *  gouraud here in 2D). */
    static void arc(GuiGraphics g, float cx, float cy, float d,
            float b0, float b1, float w, int color) {
        int n = 4;
        float ri = d - w / 2f, ro = d + w / 2f;
        for (int i = 0; i < n; i++) {
            float a0 = b0 + (b1 - b0) * i / n, a1 = b0 + (b1 - b0) * (i + 1) / n;
            Geom.quad(g,
                    cx + Mth.sin(a0) * ri, cy - Mth.cos(a0) * ri,
                    cx + Mth.sin(a1) * ri, cy - Mth.cos(a1) * ri,
                    cx + Mth.sin(a1) * ro, cy - Mth.cos(a1) * ro,
                    cx + Mth.sin(a0) * ro, cy - Mth.cos(a0) * ro,
                    color, color, color, color);
        }
    }

    /** CRT text: pale green lettering whose opacity follows {@code strength}. */
    public static void glassText(GuiGraphics g, Font font, Component text,
            int x, int y, float strength) {
        g.drawString(font, text, x, y,
                Math.round(Mth.clamp(strength, 0f, 1f) * 255f) << 24 | 0x8CFF9A, false);
    }

    // ---- small state ----

    /** Memory, by id, of everything the beam has painted — the
     *  phosphor. */
    public static final class Phosphor {
        private final java.util.Map<Integer, double[]> painted = new java.util.HashMap<>();
        private float last = Float.NaN;
        private float from;
        private float span;

        /** A larger step between frames counts as a tracking gap. */
        private static final float MAX_SPAN = 120f;

        /** Open the step the beam is rotating over; aircraft caught in
         *  {@code (last, bearing]} are marked painted as they arrive.
         *  A NaN bearing paints everything. */
        public void begin(float bearing) {
            if (Float.isNaN(bearing)) { span = -1f; return; }
            from = Float.isNaN(last) ? bearing : last;
            span = Mth.positiveModulo(bearing - from, 360f);
            if (span > MAX_SPAN) span = 0f; // tracking gap: start fresh
            last = bearing;
        }

        public void see(int id, float bearing, double x, double y, double z) {
            boolean crossed = span < 0f
                    || span > 0f && Mth.positiveModulo(bearing - from, 360f) <= span;
            if (!crossed) return;
            painted.put(id, new double[]{x, y, z, System.currentTimeMillis()});
        }

        /** Where this blip was last painted, or null. */
        public double[] at(int id) { return painted.get(id); }

        /** Fades from 1 (just painted) toward 0 with time constant {@code tau} ms. */
        public float glow(int id, float tau) {
            double[] p = painted.get(id);
            return p == null ? 0f : (float) Math.exp(-(System.currentTimeMillis() - p[3]) / tau);
        }

        /** Drop blips older than {@code millis}. */
        public void forget(long millis) {
            long now = System.currentTimeMillis();
            painted.values().removeIf(p -> now - p[3] > millis);
        }

        public Iterable<java.util.Map.Entry<Integer, double[]>> all() { return painted.entrySet(); }
    }
}
