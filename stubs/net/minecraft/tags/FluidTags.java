// Stand-in for Minecraft's FluidTags.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/**
 * Unlike Minecraft's FluidTags, LAVA is missing here.
 */
public final class FluidTags {
    public static final TagKey<Fluid> WATER = create("water");

    private FluidTags() {}

    private static TagKey<Fluid> create(String name) {
        return TagKey.create(TagKey.vanillaRegistry("fluid"), ResourceLocation.withDefaultNamespace(name));
    }
}
