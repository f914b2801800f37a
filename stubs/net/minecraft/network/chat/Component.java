// Stand-in for Minecraft's Component.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The whole text (contents then siblings), translation keys resolved through Language. */
    default String getString() {
        StringBuilder b = new StringBuilder(getContents().resolve());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }

    default MutableComponent copy() {
        MutableComponent c = new MutableComponent(getContents()).setStyle(getStyle());
        for (Component s : getSiblings()) c.append(s);
        return c;
    }

    /** The text split into its styled parts, each part's style applied over its parent's. */
    default FormattedCharSequence getVisualOrderText() {
        // Parts stay in logical order here, while Minecraft's getVisualOrderText passes the text
        // through Language's bidirectional reordering.
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(this, Style.EMPTY, parts);
        return FormattedCharSequence.composite(parts);
    }

    private static void collect(Component c, Style parent, List<FormattedCharSequence> parts) {
        Style style = c.getStyle().applyTo(parent);
        parts.add(FormattedCharSequence.forward(c.getContents().resolve(), style));
        for (Component s : c.getSiblings()) collect(s, style, parts);
    }

    static MutableComponent empty() { return new MutableComponent(ComponentContents.EMPTY); }

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }

    static MutableComponent translatable(String key) { return new MutableComponent(new TranslatableContents(key, new Object[0])); }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent keybind(String name) { return new MutableComponent(new KeybindContents(name)); }
}
