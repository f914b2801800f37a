// Stand-in for NeoForge's Tags.
package net.neoforged.neoforge.common;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class Tags {
    /**
     * Only three block tags exist here; NeoForge's Tags.Blocks has many more.
     */
    public static class Blocks {
        public static final TagKey<Block> GLASS_BLOCKS = tag("glass_blocks");
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes");
        public static final TagKey<Block> ORES = tag("ores");

        private static TagKey<Block> tag(String name) {
            return TagKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("block")),
                    ResourceLocation.fromNamespaceAndPath("c", name));
        }
    }
}
