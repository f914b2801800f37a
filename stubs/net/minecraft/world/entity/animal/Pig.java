// Stand-in for Minecraft's Pig.
package net.minecraft.world.entity.animal;

public class Pig extends net.minecraft.world.entity.LivingEntity {
}
