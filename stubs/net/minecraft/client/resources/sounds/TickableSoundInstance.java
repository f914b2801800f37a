// Stand-in for Minecraft's TickableSoundInstance.
package net.minecraft.client.resources.sounds;

/** A sound updated every client tick until it stops. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
