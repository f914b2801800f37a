// Stand-in for NeoForge's PlaySoundEvent.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent extends net.neoforged.bus.api.Event {
}
