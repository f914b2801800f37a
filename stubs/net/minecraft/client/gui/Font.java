// Stand-in for Minecraft's Font.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

// A fixed-width font: every character is 6 pixels wide (5 of glyph, 1 of spacing), lines 9 high.
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    // The longest start of text no wider than maxWidth.
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public Component substrByWidth(Component text, int maxWidth) {
        return Component.literal(plainSubstrByWidth(text.getString(), maxWidth));
    }

    // Word-wraps text into lines no wider than maxWidth (a word longer than a line is cut),
    // breaking at each newline too.
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        // Every line takes the root component's style, so sibling parts lose their own styles,
        // which the real split keeps per part.
        Style style = text.getStyle();
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : splitLines(text.getString(), maxWidth)) {
            lines.add(FormattedCharSequence.forward(line, style));
        }
        return lines;
    }

    public int wordWrapHeight(Component text, int maxWidth) {
        return lineHeight * splitLines(text.getString(), maxWidth).size();
    }

    private List<String> splitLines(String text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                int lineLen = line.codePointCount(0, line.length());
                int wordLen = word.codePointCount(0, word.length());
                if (lineLen > 0 && lineLen + 1 + wordLen <= perLine) {
                    line.append(' ').append(word);
                    continue;
                }
                if (lineLen > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                while (word.codePointCount(0, word.length()) > perLine) {
                    int cut = word.offsetByCodePoints(0, perLine);
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
