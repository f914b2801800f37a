package com.vallanor.entity;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * One decal on the hull: a short text of glyphs, an optional frame around it, a colour, and its
 * placement. The placement is a centre, an outward unit normal, a size and an in-plane rotation.
 * A mirrored marking is also drawn as its {@link #twin()} on the other side.
 *
 * <p>Glyphs are Latin capitals, digits, Cyrillic capitals, symbols and private-use glyphs for
 * pictograms, emblems and flags.
 */
public record Marking(String text, int frame, int color,
                      float x, float y, float z,     // centre
                      float nx, float ny, float nz,  // unit normal, facing out
                      float size, float rot, boolean mirrored) {

    public static final String LATIN = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final String DIGITS = "0123456789";
    /** Cyrillic capitals that don't read as a Latin letter; the look-alikes are mapped by {@link #clean}. */
    public static final String CYRILLIC = "БГДЖЗИЙЛПУФЦЧШЩЪЫЬЭЮЯ";
    public static final String SYMBOLS = "▲▼■●◆✚★⌃⌄→▬▮╱•‖︽⬢⬟◐◉⊕⊗▣✖≡⦀◢✦✳⌖⋈✠";
    /** Translation ids of the private-use glyphs, in code point order from the start of each block. */
    public static final String[] PICTOGRAM_IDS = {
            "skull", "swords", "lightning", "flame", "parachute", "anchor", "wings", "crown",
            "shield", "eagle", "paw", "wolf", "tank", "helicopter", "jet", "quadcopter",
            "delta_drone", "missile", "bomb", "grenade", "bullseye", "reticle", "radiation", "gear",
            "spade", "heart", "club", "diamond", "tryzub", "allied_star", "bat", "snowflake"};
    public static final String[] EMBLEM_IDS = {
            "ua_coat", "ua_roundel", "ru_star", "red_star", "de_cross", "us_star", "us_roundel",
            "gb_roundel", "fr_roundel", "pl_checker", "it_roundel", "nl_roundel", "fi_roundel",
            "se_roundel", "no_roundel", "dk_roundel", "il_star", "jp_roundel", "tr_roundel",
            "cz_roundel", "ca_roundel", "ge_cross", "gr_roundel", "ro_roundel", "es_roundel",
            "lv_roundel", "ee_triangle", "nato", "cn_star"};
    public static final String[] FLAG_IDS = {
            "ua_flag", "ru_flag", "de_flag", "us_flag", "gb_flag", "fr_flag", "pl_flag", "it_flag",
            "nl_flag", "fi_flag", "se_flag", "no_flag", "dk_flag", "il_flag", "jp_flag", "cn_flag",
            "tr_flag", "cz_flag", "ca_flag", "ge_flag", "lt_flag", "lv_flag", "ee_flag", "ro_flag",
            "gr_flag", "es_flag", "eu_flag", "nato_flag", "pirate_flag"};
    public static final String PICTOGRAMS = run(0xE100, PICTOGRAM_IDS.length);
    public static final String EMBLEMS = run(0xE200, EMBLEM_IDS.length);
    public static final String FLAGS = run(0xE300, FLAG_IDS.length);
    /** Glyphs drawn in the marking's colour. */
    public static final String GLYPHS = LATIN + DIGITS + CYRILLIC + SYMBOLS + PICTOGRAMS;
    /** Glyphs that carry their own colours. */
    public static final String COLOURED = EMBLEMS + FLAGS;
    /** Cyrillic capitals that look like Latin capitals, and the Latin letter each becomes. */
    private static final String CYRILLIC_AS = "АВЕЁКМНОРСТХ";
    private static final String LATIN_FOR = "ABEEKMHOPCTX";

    /** Longest text {@link #clean} keeps. */
    public static final int MAX_TEXT = 4;
    /** The frame shapes drawn around the text. */
    public static final int FRAME_NONE = 0, FRAME_SQUARE = 1, FRAME_CIRCLE = 2,
            FRAME_TRIANGLE = 3, FRAME_TRIANGLE_DOWN = 4, FRAME_DIAMOND = 5, FRAMES = 6;
    /** The preset palette. */
    public static final int[] COLORS = {
            0xf2f2ec, 0x1a1c1e, 0xc8282a, 0xf0c419, 0xe8731c, 0x2457c8, 0x5fb8ee,
            0x3e9a3a, 0x6b6a3c, 0xc9b98a};
    public static final float MIN_SIZE = 3f, MAX_SIZE = 64f, DEFAULT_SIZE = 14f;
    /** Limit for each centre coordinate. */
    private static final float REACH = 320f;

    public Marking {
        text   = clean(text);
        frame  = Mth.clamp(frame, FRAME_NONE, FRAME_DIAMOND);
        color &= 0xffffff;
        x = finite(x, REACH); y = finite(y, REACH); z = finite(z, REACH);
        float n = Mth.sqrt(finite(nx, 1f) * finite(nx, 1f)
                + finite(ny, 1f) * finite(ny, 1f) + finite(nz, 1f) * finite(nz, 1f));
        if (n < 1e-4f) { nx = 0f; ny = 0f; nz = -1f; } else { nx = finite(nx, 1f) / n; ny = finite(ny, 1f) / n; nz = finite(nz, 1f) / n; }
        size  = Mth.clamp(Float.isFinite(size) ? size : DEFAULT_SIZE, MIN_SIZE, MAX_SIZE);
        rot   = Float.isFinite(rot) ? Mth.wrapDegrees(rot) : 0f;
    }

    private static float finite(float v, float limit) {
        return Float.isFinite(v) ? Mth.clamp(v, -limit, limit) : 0f;
    }

    /**
     * Upper-cases the text, turns Cyrillic look-alikes into their Latin letters and keeps only
     * known glyphs, at most {@link #MAX_TEXT} of them. Null gives an empty string.
     */
    public static String clean(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0, n = text.toUpperCase(Locale.ROOT).length(); i < n && out.length() < MAX_TEXT; i++) {
            char c = text.toUpperCase(Locale.ROOT).charAt(i);
            int as = CYRILLIC_AS.indexOf(c);
            if (as >= 0) c = LATIN_FOR.charAt(as);
            if (GLYPHS.indexOf(c) >= 0 || COLOURED.indexOf(c) >= 0) out.append(c);
        }
        return out.toString();
    }

    private static String run(int first, int count) {
        StringBuilder out = new StringBuilder(count);
        for (int i = 0; i < count; i++) out.append((char) (first + i));
        return out.toString();
    }

    /** Translation key of a pictogram, emblem or flag glyph; null for any other character. */
    public static String nameKey(char c) {
        int i = PICTOGRAMS.indexOf(c);
        if (i >= 0) return "marking.vallanor." + PICTOGRAM_IDS[i];
        i = EMBLEMS.indexOf(c);
        if (i >= 0) return "marking.vallanor." + EMBLEM_IDS[i];
        i = FLAGS.indexOf(c);
        return i >= 0 ? "marking.vallanor." + FLAG_IDS[i] : null;
    }

    /** An empty text with no frame draws nothing. */
    public boolean visible() { return !text.isEmpty() || frame != FRAME_NONE; }

    /** The same marking at another position and facing. */
    public Marking at(float x, float y, float z, float nx, float ny, float nz) {
        return new Marking(text, frame, color, x, y, z, nx, ny, nz, size, rot, mirrored);
    }

    public Marking withText(String newText) { return new Marking(newText, frame, color, x, y, z, nx, ny, nz, size, rot, mirrored); }
    public Marking withFrame(int newFrame) { return new Marking(text, newFrame, color, x, y, z, nx, ny, nz, size, rot, mirrored); }
    public Marking withColor(int newColor) { return new Marking(text, frame, newColor, x, y, z, nx, ny, nz, size, rot, mirrored); }
    public Marking withSize(float newSize) { return new Marking(text, frame, color, x, y, z, nx, ny, nz, newSize, rot, mirrored); }
    public Marking withRot(float newRot)   { return new Marking(text, frame, color, x, y, z, nx, ny, nz, size, newRot, mirrored); }
    public Marking withMirrored(boolean m) { return new Marking(text, frame, color, x, y, z, nx, ny, nz, size, rot, m); }

    /** The mirror image across the x axis, itself not mirrored. */
    public Marking twin() {
        return new Marking(text, frame, color, -x, y, z, -nx, ny, nz, size, -rot, false);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Text", text);
        if (frame != FRAME_NONE) tag.putByte("Frame", (byte) frame);
        tag.putInt("Color", color);
        tag.putFloat("X", x); tag.putFloat("Y", y); tag.putFloat("Z", z);
        tag.putFloat("NX", nx); tag.putFloat("NY", ny); tag.putFloat("NZ", nz);
        tag.putFloat("Size", size);
        if (rot != 0f) tag.putFloat("Rot", rot);
        if (mirrored) tag.putBoolean("Mirrored", true);
        return tag;
    }

    public static Marking load(CompoundTag tag) {
        return new Marking(tag.getString("Text"), tag.getByte("Frame"), tag.getInt("Color"),
                tag.getFloat("X"), tag.getFloat("Y"), tag.getFloat("Z"),
                tag.getFloat("NX"), tag.getFloat("NY"), tag.getFloat("NZ"),
                tag.contains("Size") ? tag.getFloat("Size") : DEFAULT_SIZE,
                tag.getFloat("Rot"), tag.getBoolean("Mirrored"));
    }
}
