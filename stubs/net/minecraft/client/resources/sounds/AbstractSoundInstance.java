// Stand-in for Minecraft's AbstractSoundInstance.
package net.minecraft.client.resources.sounds;

public abstract class AbstractSoundInstance implements SoundInstance {
}
