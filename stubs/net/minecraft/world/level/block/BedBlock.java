// Stand-in for Minecraft's BedBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BedBlock extends HorizontalDirectionalBlock {
    /**
     * Takes no DyeColor; Minecraft's constructor does.
     */
    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BedBlock> codec() {
        return simpleCodec(BedBlock::new);
    }
}
