// Stand-in for Minecraft's FluidState.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    /** The stand-in's world holds no fluid: every block's fluid state is this one. */
    public static final FluidState EMPTY = new FluidState(Fluid.EMPTY);

    private final Fluid type;

    private FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluid.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return false;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return 0.0F;
    }

    public boolean isSource() {
        return false;
    }
}
