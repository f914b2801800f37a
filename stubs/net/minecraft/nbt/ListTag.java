// Stand-in for Minecraft's ListTag.
package net.minecraft.nbt;

public class ListTag implements Tag {
}
