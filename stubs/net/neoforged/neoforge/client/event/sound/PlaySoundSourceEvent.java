// Stand-in for NeoForge's PlaySoundSourceEvent.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundSourceEvent extends net.neoforged.bus.api.Event {
}
