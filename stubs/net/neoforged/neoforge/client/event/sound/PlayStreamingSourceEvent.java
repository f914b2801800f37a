// Stand-in for NeoForge's PlayStreamingSourceEvent.
package net.neoforged.neoforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

// A streamed sound started playing on a channel.
public class PlayStreamingSourceEvent extends Event {
    private final SoundInstance sound;
    private final Channel channel;

    /**
     * Unlike NeoForge's event, it gives no sound engine or sound name.
     */
    public PlayStreamingSourceEvent(SoundInstance sound, Channel channel) {
        this.sound = sound;
        this.channel = channel;
    }

    public SoundInstance getSound() { return sound; }
    public Channel getChannel() { return channel; }
}
