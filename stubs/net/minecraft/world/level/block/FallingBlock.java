// Stand-in for Minecraft's FallingBlock.
package net.minecraft.world.level.block;

public abstract class FallingBlock extends Block {
}
