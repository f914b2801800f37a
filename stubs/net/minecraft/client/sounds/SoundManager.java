// Stand-in for Minecraft's SoundManager.
package net.minecraft.client.sounds;

public class SoundManager {
}
