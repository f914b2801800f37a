// Stand-in for Minecraft's Language.
package net.minecraft.locale;

public abstract class Language {
}
