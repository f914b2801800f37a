// Stand-in for Minecraft's FormattedCharSequence.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled code points fed one by one to a sink (stops when the sink returns false). */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(java.util.List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence p : parts) if (!p.accept(sink)) return false;
            return true;
        };
    }

    /** The style of this sequence's first character (EMPTY when it has none). */
    default Style style() {
        Style[] first = {Style.EMPTY};
        accept((i, s, cp) -> {
            first[0] = s;
            return false;
        });
        return first[0];
    }

    /** The plain text of this sequence. */
    default String text() {
        StringBuilder b = new StringBuilder();
        accept((i, s, cp) -> {
            b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }
}
