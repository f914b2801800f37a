// Stand-in for Minecraft's FallingBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FallingBlock extends Block {
    protected FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether a falling block can fall into a cell holding this state. */
    public static boolean isFree(BlockState state) {
        return state.isAir() || state.liquid() || state.canBeReplaced();
    }
}
