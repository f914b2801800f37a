// Stand-in for Minecraft's SimpleMenuProvider.
package net.minecraft.world;

public final class SimpleMenuProvider implements net.minecraft.world.MenuProvider {
}
