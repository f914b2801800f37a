// Stand-in for Minecraft's PointedDripstoneBlock.
package net.minecraft.world.level.block;

public class PointedDripstoneBlock extends Block {
}
