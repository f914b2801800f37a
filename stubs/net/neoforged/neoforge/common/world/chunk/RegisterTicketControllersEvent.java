// Stand-in for NeoForge's RegisterTicketControllersEvent.
package net.neoforged.neoforge.common.world.chunk;

public class RegisterTicketControllersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
}
