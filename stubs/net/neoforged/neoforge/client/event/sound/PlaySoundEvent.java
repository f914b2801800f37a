// Stand-in for NeoForge's PlaySoundEvent.
package net.neoforged.neoforge.client.event.sound;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

// A sound asked to play; listeners may swap it (null: it does not play).
public class PlaySoundEvent extends Event {
    private final SoundInstance originalSound;
    @Nullable private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) {
        this.originalSound = sound;
        this.sound = sound;
    }

    public SoundInstance getOriginalSound() { return originalSound; }
    @Nullable public SoundInstance getSound() { return sound; }
    public void setSound(@Nullable SoundInstance sound) { this.sound = sound; }
}
