// Stand-in for Minecraft's ResourceLocation.
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    @Override
    public int compareTo(ResourceLocation o) {
        return 0;
    }
}
