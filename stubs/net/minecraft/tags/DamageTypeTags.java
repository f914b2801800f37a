// Stand-in for Minecraft's DamageTypeTags.
package net.minecraft.tags;

public interface DamageTypeTags {
}
