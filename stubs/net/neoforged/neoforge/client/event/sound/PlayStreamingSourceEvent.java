// Stand-in for NeoForge's PlayStreamingSourceEvent.
package net.neoforged.neoforge.client.event.sound;

public class PlayStreamingSourceEvent extends net.neoforged.bus.api.Event {
}
