// Stand-in for NeoForge's SoundEngineLoadEvent.
package net.neoforged.neoforge.client.event.sound;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// The sound engine (re)started.
public class SoundEngineLoadEvent extends Event implements IModBusEvent {
}
