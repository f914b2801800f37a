// Stand-in for Minecraft's LevelResource.
package net.minecraft.world.level.storage;

public class LevelResource {
}
