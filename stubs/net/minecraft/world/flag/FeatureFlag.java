// Stand-in for Minecraft's FeatureFlag.
package net.minecraft.world.flag;

public record FeatureFlag(String name) { }
