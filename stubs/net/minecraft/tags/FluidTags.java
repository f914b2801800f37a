// Stand-in for Minecraft's FluidTags.
package net.minecraft.tags;

public final class FluidTags {
}
