// Stand-in for Minecraft's Style.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** Text style: colour and font (null = inherited from the parent). */
public final class Style {
    public static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");
    public static final Style EMPTY = new Style(null, null);

    private final TextColor color;
    private final ResourceLocation font;

    private Style(TextColor color, ResourceLocation font) {
        this.color = color;
        this.font = font;
    }

    public TextColor getColor() { return color; }
    public ResourceLocation getFont() { return font != null ? font : DEFAULT_FONT; }
    public boolean isEmpty() { return color == null && font == null; }

    public Style withColor(TextColor c) { return new Style(c, font); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withColor(ChatFormatting f) { return f != null && f.isColor() ? withColor(f.getColor()) : this; }
    public Style withFont(ResourceLocation f) { return new Style(color, f); }
    /**
     * Non-colour formats such as bold or reset leave the style unchanged in this stub, whereas
     * Minecraft's applyFormat sets them and reset gives the empty style.
     */
    public Style applyFormat(ChatFormatting f) { return withColor(f); }

    /** This style over a parent's: what this one leaves unset comes from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.font, font); }

    @Override
    public int hashCode() { return Objects.hash(color, font); }
}
