package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.Marking;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The pictures a sign is made of: the frame around it and the text drawn across it, rasterised from the glyph and emblem sheets into a
 * dynamic texture.
 */
final class MarkingTextures {
    /** The sheet of glyphs. */
    static final ResourceLocation GLYPHS = VallaNor.id("textures/markings/glyphs.png");
    /** The sheet of coloured emblems. */
    static final ResourceLocation EMBLEMS = VallaNor.id("textures/markings/emblems.png");

    /** The glyph cell in pixels. */
    static final int CELL = 32;
    /** The emblem cell in pixels. */
    static final int EMBLEM_CELL = 48;
    /**
     * Cells per sheet row on both sheets. Cell i sits at column i % 16, row i / 16; glyph cell 17
     * starts at (32, 32).
     */
    static final int COLUMNS = 16;

    private MarkingTextures() {}

    /** A rendered sign: its texture, its size and the render types to draw it and its ghost with. */
    record Picture(ResourceLocation texture, int width, int height, RenderType type, RenderType ghost) {
        /**
         * Includes the one-pixel transparent border.
         */
        float aspect() { return (float) width / height; }
    }

    /** A loaded sheet and the first and last opaque column of each cell. */
    private record Sheet(NativeImage image, int cell, int[] first, int[] last) {
        /**
         * Alpha above 127 counts as opaque, the same threshold used when scanning and drawing.
         */
        boolean at(int i, int x, int y) { return alpha(texel(i, x, y)) > 127; }

        int texel(int i, int x, int y) {
            // NativeImage packs pixels with alpha in the top byte and red in the lowest.
            return image.getPixelRGBA((i % COLUMNS) * cell + x, (i / COLUMNS) * cell + y);
        }
    }

    /** The pictures made so far, by frame, colour and text. */
    private static final Map<String, Picture> PICTURES = new HashMap<>();
    /**
     * Never reset, so a new picture never reuses the location of a released one.
     */
    private static int made;

    static Picture picture(String text, int frame, int color) {
        // Only the low 24 bits of the colour count. The frame and hex colour contain no '|', so
        // the first two fields always split cleanly.
        String key = frame + "|" + Integer.toHexString(color & 0xffffff) + "|" + text;
        Picture p = PICTURES.get(key);
        if (p == null) {
            // At 400 pictures everything starts over. Laid signs go first, since they hold the
            // pictures whose textures clear() releases.
            if (PICTURES.size() >= 400) { MarkingLayer.forgetLaid(); clear(); }   // too many pictures: start over
            p = make(text, frame, color);
            PICTURES.put(key, p);
        }
        return p;
    }

    /** The widths and heights of both sheets, or their usual sizes where a sheet failed to load. */
    static int[] sheetSizes() {
        // Fallbacks: glyph sheet 16 × 8 cells of 32 gives 512 × 256; emblem sheet 16 × 4 cells of
        // 48 gives 768 × 192.
        loadSheets();
        return new int[]{
            glyphs == null ? CELL * COLUMNS : glyphs.image().getWidth(),
            glyphs == null ? 8 * CELL : glyphs.image().getHeight(),
            emblems == null ? EMBLEM_CELL * COLUMNS : emblems.image().getWidth(),
            emblems == null ? EMBLEM_CELL * 4 : emblems.image().getHeight()
        };
    }

    /** Releases all pictures and closes the sheets, which are loaded again when next needed. */
    static void clear() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        for (Picture p : PICTURES.values()) textures.release(p.texture());
        PICTURES.clear();
        for (Sheet sheet : new Sheet[]{glyphs, emblems}) if (sheet != null) sheet.image().close();
        emblems = glyphs = null;
        // Allows a sheet that failed to load to be tried again.
        sheetsTried = false;
    }

    /**
     * Sheets are loaded once until cleared. A failed sheet stays null, and its characters are
     * skipped.
     */
    private static boolean sheetsTried;
    private static @Nullable Sheet glyphs, emblems;

    private static void loadSheets() {
        if (sheetsTried) return;
        sheetsTried = true;
        glyphs = load(GLYPHS, CELL, Marking.GLYPHS.length());
        emblems = load(EMBLEMS, EMBLEM_CELL, Marking.COLOURED.length());
    }

    /**
     * Null when the resource cannot be read. The error is logged and marking continues without
     * this sheet.
     */
    private static @Nullable Sheet load(ResourceLocation location, int cell, int count) {
        NativeImage image;
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(location)) {
            image = NativeImage.read(in);
        } catch (Exception e) {
            VallaNor.LOGGER.error("Could not load the marking sheet {}", location, e);
            return null;
        }
        int[] first = new int[count], last = new int[count];
        for (int i = 0; i < count; i++) {
            // -1 marks a cell with no opaque texel, or one below the image. make skips such
            // characters.
            first[i] = last[i] = -1;
            int cx = (i % COLUMNS) * cell, cy = (i / COLUMNS) * cell;
            if (cy + cell > image.getHeight()) continue;
            // x ascends in the outer loop, so first ends up the leftmost opaque column and last
            // the rightmost.
            for (int x = 0; x < cell; x++) for (int y = 0; y < cell; y++) if (alpha(image.getPixelRGBA(cx + x, cy + y)) > 127) {
                if (first[i] < 0) first[i] = x;
                last[i] = x;
            }
        }
        return new Sheet(image, cell, first, last);
    }

    /**
     * Unsigned shift gives the alpha as 0 to 255.
     */
    private static int alpha(int abgr) { return abgr >>> 24; }

    /** One glyph or emblem on its way to the picture: its sheet and cell, its scale and how far it is shifted vertically. */
    private record Piece(Sheet sheet, int index, int scale, int rowShift) {
        /**
         * Opaque column span, inclusive, times scale: columns 5 to 20 at scale 2 give 32.
         */
        int width() { return (sheet.last()[index] - sheet.first()[index] + 1) * scale; }
    }

    private static Picture make(String text, int frame, int color) {
        loadSheets();
        boolean coloured = false;
        // One emblem anywhere switches every glyph to scale 2.
        for (int k = 0; k < text.length(); k++) coloured |= Marking.COLOURED.indexOf(text.charAt(k)) >= 0;
        int scale = coloured ? 2 : 1;   // glyphs are drawn twice as large next to emblems

        // The pieces of the text and its total width.
        List<Piece> pieces = new ArrayList<>();
        int textW = 0;
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            int g = Marking.GLYPHS.indexOf(c), e = Marking.COLOURED.indexOf(c);
            Piece piece = null;
            // A character on both sheets is drawn as a glyph. Glyphs move up by CAP_TOP per scale
            // step; emblems stay at scale 1 with no shift.
            if (g >= 0 && glyphs != null && glyphs.first()[g] >= 0) piece = new Piece(glyphs, g, scale, -CAP_TOP * scale);
            else if (e >= 0 && emblems != null && emblems.first()[e] >= 0) piece = new Piece(emblems, e, 1, 0);
            // One gap between pieces, none before the first: widths 20 and 18 at scale 1 give 20 +
            // 3 + 18 = 41.
            if (piece != null) { textW += (pieces.isEmpty() ? 0 : GAP * scale) + piece.width(); pieces.add(piece); }
        }
        // The vertical extent of the text, at least the cap height.
        int top = 0, bottom = CAP * scale - 1;
        for (Piece p : pieces) {
            Sheet sh = p.sheet();
            for (int y = 0; y < sh.cell(); y++) for (int x = sh.first()[p.index()]; x <= sh.last()[p.index()]; x++)
                if (sh.at(p.index(), x, y)) {
                    top = Math.min(top, y * p.scale() + p.rowShift());
                    bottom = Math.max(bottom, (y + 1) * p.scale() - 1 + p.rowShift());
                    // One opaque texel is enough to count the row.
                    break;
                }
        }
        int stroke = CAP_TOP * scale, pad = 4 * scale;
        int h = bottom - top + 1;
        // Zero only when no piece was drawable.
        int w = Math.max(textW, pieces.isEmpty() ? 0 : 1);
        int inner = Math.max(w, pieces.isEmpty() ? CAP * scale : 0);  // an empty frame is sized as if for one glyph
        int width, height;
        double cx, cy;   // where the centre of the text goes
        switch (frame) {
            // Inner 41 and h 24 at scale 1 give a side of 41 + 2·(4 + 4) = 57.
            case Marking.FRAME_SQUARE -> { int side = Math.max(inner, h) + 2 * (pad + stroke); width = height = side; cx = side / 2.0; cy = side / 2.0; }   // square
            // The text box's diagonal plus a margin: √(41² + 24²) rounds up to 48, plus 2·(2 + 4)
            // gives 60.
            case Marking.FRAME_CIRCLE -> { int d = (int) Math.ceil(Math.sqrt((double) inner * inner + (double) h * h)) + 2 * (2 * scale + stroke); width = height = d; cx = d / 2.0; cy = d / 2.0; }   // circle
            case Marking.FRAME_TRIANGLE, Marking.FRAME_TRIANGLE_DOWN -> {   // triangle, pointing up or down
                // The inner width at height pad + h above the base is sideIn − 2(pad + h)/√3. This
                // makes it inner + 2·pad.
                double sideIn = inner + 2 * pad + (pad + h) * 2 / Math.sqrt(3);
                // Moving each edge out by stroke lengthens an equilateral side by 2·√3·stroke.
                double side = sideIn + 2 * stroke * Math.sqrt(3);
                width = (int) Math.ceil(side);
                height = (int) Math.ceil(side * Math.sqrt(3) / 2);
                cx = width / 2.0;
                // The text centre sits stroke + pad + h/2 from the base, which is at the bottom
                // when pointing up and at the top when pointing down.
                double base = stroke + pad + h / 2.0;
                cy = frame == Marking.FRAME_TRIANGLE ? height - base : base;
            }
            // The inner diamond |dx| + |dy| ≤ aIn holds the text box's corners with pad to spare.
            // A 45° edge moved out by stroke adds stroke·√2.
            case Marking.FRAME_DIAMOND -> { double aIn = (inner + h) / 2.0 + pad; int d = (int) Math.ceil(2 * (aIn + stroke * Math.sqrt(2))); width = height = d; cx = d / 2.0; cy = d / 2.0; }   // diamond
            // An unknown frame gives the bare text box, at least one pixel wide.
            default -> { width = Math.max(w, 1); height = h; cx = width / 2.0; cy = height / 2.0; }
        }

        // One transparent pixel around the picture.
        int pad2 = 1, iw = width + 2 * pad2, ih = height + 2 * pad2;
        var image = new NativeImage(iw, ih, true);
        // 0 is fully transparent.
        image.fillRect(0, 0, iw, ih, 0);

        // Turns 0xRRGGBB into the image's ABGR order with full alpha: 0x112233 becomes 0xff332211.
        int paint = 0xff000000 | ((color & 0xff) << 16) | (((color >> 8) & 0xff) << 8) | (color >> 16 & 0xff);

        // The frame.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
            if (inFrame(frame, x + .5, y + .5, width, height, stroke)) image.setPixelRGBA(x + pad2, y + pad2, paint);

        // The text, centred on the frame's centre; emblems keep their own colours.
        int x0 = (int) Math.round(cx - w / 2.0), y0 = (int) Math.round(cy - h / 2.0);
        int at = 0;
        for (Piece p : pieces) {
            Sheet sh = p.sheet();
            int i = p.index();
            int f = sh.first()[i], k = p.scale();
            for (int x = f; x <= sh.last()[i]; x++) for (int y = 0; y < sh.cell(); y++) {
                int texel = sh.texel(i, x, y);
                if (alpha(texel) <= 127) continue;
                // Emblem texels keep their colour with alpha forced to opaque, as the paint type
                // does no blending.
                int value = sh == emblems ? (texel | 0xff000000) : paint;
                for (int dx = 0; dx < k; dx++) for (int dy = 0; dy < k; dy++) {
                    // Subtracting top puts the highest opaque row at y0.
                    int px = x0 + at + (x - f) * k + dx + pad2, py = y0 + y * k + dy + p.rowShift() - top + pad2;
                    if (px >= 0 && py >= 0 && px < iw && py < ih) image.setPixelRGBA(px, py, value);
                }
            }
            // Same advance as summed into textW.
            at += p.width() + GAP * scale;
        }

        var texture = new DynamicTexture(image);
        // A fresh location per picture.
        ResourceLocation location = VallaNor.id("dynamic/marking_" + made++);
        Minecraft.getInstance().getTextureManager().register(location, texture);
        return new Picture(location, iw, ih, paint(location), ghost(location));
    }

    /**
     * Sizes at scale 1, in pixels: cap height, the stroke and glyph shift, and the gap between
     * pieces.
     */
    private static final int CAP_TOP = 4, CAP = 24, GAP = 3;

    /** Whether a pixel centre lies on the outline of the frame. */
    private static boolean inFrame(int frame, double x, double y, int w, int h, int stroke) {
        return switch (frame) {
            case Marking.FRAME_SQUARE -> x < stroke || y < stroke || x > w - stroke || y > h - stroke;
            // Uses w as the diameter; circle pictures are always as tall as wide.
            case Marking.FRAME_CIRCLE -> { double r = w / 2.0, d = Math.hypot(x - r, y - r); yield d <= r && d >= r - stroke; }
            case Marking.FRAME_TRIANGLE, Marking.FRAME_TRIANGLE_DOWN -> {
                double yy = frame == Marking.FRAME_TRIANGLE ? y : h - y;   // measured from the apex
                // The outer half-width grows linearly from 0 at the apex to w/2 at the base.
                double half = yy / h * (w / 2.0);
                boolean outer = yy >= 0 && yy <= h && Math.abs(x - w / 2.0) <= half;
                // The hollow starts 2·stroke below the apex and ends stroke above the base. Its
                // half-width is narrower by stroke·√3.
                double inTop = 2 * stroke, inBase = h - stroke;
                double halfIn = (yy - inTop) / (h - 3 * stroke) * (w / 2.0 - stroke * Math.sqrt(3));
                boolean in = yy >= inTop && yy <= inBase && Math.abs(x - w / 2.0) <= halfIn;
                yield outer && !in;
            }
            // Ring between the outer diamond and one moved in by stroke·√2, both measured as |dx|
            // + |dy|.
            case Marking.FRAME_DIAMOND -> { double a = w / 2.0, dx = Math.abs(x - a), dy = Math.abs(y - a), aIn = a - stroke * Math.sqrt(2); yield dx + dy <= a && dx + dy >= aIn; }
            // Unknown frames get no outline.
            default -> false;
        };
    }

    /** Translucent and without depth writes, for the sign being placed. */
    private static RenderType ghost(ResourceLocation texture) {
        // Made per picture because the texture is part of the state. Writing colour only, the
        // ghost leaves the depth of what lies behind it untouched.
        return RenderType.create("vallanor_marking_ghost", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 1536, true, true, RenderType.CompositeState.builder()
                .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .setCullState(RenderStateShard.NO_CULL)
                .setLightmapState(RenderStateShard.LIGHTMAP)
                .setOverlayState(RenderStateShard.OVERLAY)
                .setLayeringState(RenderStateShard.POLYGON_OFFSET_LAYERING)
                .createCompositeState(false));
    }

    /** Cutout, without culling, offset in front of the skin it lies on. */
    private static RenderType paint(ResourceLocation texture) {
        // The polygon offset pulls the paint in front of the coplanar skin so the two do not
        // flicker. Depth is written as for solid geometry.
        return RenderType.create("vallanor_marking", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 1536, true, false, RenderType.CompositeState.builder()
                .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                .setCullState(RenderStateShard.NO_CULL)
                .setLightmapState(RenderStateShard.LIGHTMAP)
                .setOverlayState(RenderStateShard.OVERLAY)
                .setLayeringState(RenderStateShard.POLYGON_OFFSET_LAYERING)
                .createCompositeState(true));
    }
}
