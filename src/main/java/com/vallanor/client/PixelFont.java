package com.vallanor.client;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A tiny 3x5 pixel font for instrument labels, drawn as filled pixels: capitals, digits and a few
 * signs, one blank column between glyphs. Lower case is drawn as capitals; anything else as blank.
 */
public final class PixelFont {
    /** Glyph cell and the advance from one glyph to the next. */
    public static final int WIDTH = 3, HEIGHT = 5, ADVANCE = WIDTH + 1;

    /** Each glyph's rows, top first, three pixels a row. */
    private static final Map<Character, String> GLYPHS = new HashMap<>();

    static {
        glyph('0', "111101101101111");
        glyph('1', "010110010010111");
        glyph('2', "111001111100111");
        glyph('3', "111001111001111");
        glyph('4', "101101111001001");
        glyph('5', "111100111001111");
        glyph('6', "111100111101111");
        glyph('7', "111001001001001");
        glyph('8', "111101111101111");
        glyph('9', "111101111001111");
        glyph('A', "010101111101101");
        glyph('B', "110101110101110");
        glyph('C', "011100100100011");
        glyph('D', "110101101101110");
        glyph('E', "111100110100111");
        glyph('F', "111100110100100");
        glyph('G', "011100101101011");
        glyph('H', "101101111101101");
        glyph('I', "111010010010111");
        glyph('J', "001001001101010");
        glyph('K', "101101110101101");
        glyph('L', "100100100100111");
        glyph('M', "101111111101101");
        glyph('N', "110101101101101");
        glyph('O', "010101101101010");
        glyph('P', "110101110100100");
        glyph('Q', "010101101110011");
        glyph('R', "110101110101101");
        glyph('S', "011100010001110");
        glyph('T', "111010010010010");
        glyph('U', "101101101101111");
        glyph('V', "101101101101010");
        glyph('W', "101101111111101");
        glyph('X', "101101010101101");
        glyph('Y', "101101010010010");
        glyph('Z', "111001010100111");
        glyph('-', "000000111000000");
        glyph('+', "000010111010000");
        glyph('.', "000000000000010");
        glyph(',', "000000000010100");
        glyph(':', "000010000010000");
        glyph('/', "001001010100100");
        glyph('%', "101001010100101");
        glyph('°', "010101010000000");
    }

    private PixelFont() {}

    private static void glyph(char c, String rows) {
        GLYPHS.put(c, rows);
    }

    /** Draws {@code text} with its top left at {@code x, y}. */
    public static void draw(GuiGraphics g, String text, int x, int y, int colour) {
        String s = text.toUpperCase(Locale.ROOT);
        for (int i = 0; i < s.length(); i++, x += ADVANCE) {
            String rows = GLYPHS.get(s.charAt(i));
            if (rows == null) continue;
            for (int row = 0; row < HEIGHT; row++) {
                // One fill per run of lit pixels in the row.
                for (int col = 0; col < WIDTH; col++) {
                    if (rows.charAt(row * WIDTH + col) != '1') continue;
                    int end = col;
                    while (end + 1 < WIDTH && rows.charAt(row * WIDTH + end + 1) == '1') end++;
                    g.fill(x + col, y + row, x + end + 1, y + row + 1, colour);
                    col = end;
                }
            }
        }
    }

    /** Width of {@code text} in pixels, without the blank column after the last glyph. */
    public static int width(String text) {
        return text.isEmpty() ? 0 : text.length() * ADVANCE - 1;
    }
}
