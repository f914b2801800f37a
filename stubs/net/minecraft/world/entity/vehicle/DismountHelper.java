// Stand-in for Minecraft's DismountHelper.
package net.minecraft.world.entity.vehicle;

public class DismountHelper {
}
