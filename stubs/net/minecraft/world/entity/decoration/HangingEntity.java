// Stand-in for Minecraft's HangingEntity.
package net.minecraft.world.entity.decoration;

public abstract class HangingEntity extends net.minecraft.world.entity.Entity {
}
