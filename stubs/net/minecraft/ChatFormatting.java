// Stand-in for Minecraft's ChatFormatting.
package net.minecraft;

/**
 * Only six of Minecraft's colour and style codes are defined here.
 */
public enum ChatFormatting {
    DARK_AQUA('3', 0x00AAAA),
    GRAY('7', 0xAAAAAA),
    GREEN('a', 0x55FF55),
    RED('c', 0xFF5555),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    public char getChar() { return code; }
    public Integer getColor() { return color; }
    public boolean isColor() { return color != null; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    @Override
    public String toString() { return "\u00a7" + code; }
}
