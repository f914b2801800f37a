// Stand-in for NeoForge's SoundEngineLoadEvent.
package net.neoforged.neoforge.client.event.sound;

public class SoundEngineLoadEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
