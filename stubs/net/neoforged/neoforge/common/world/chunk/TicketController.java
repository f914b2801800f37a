// Stand-in for NeoForge's TicketController.
package net.neoforged.neoforge.common.world.chunk;

public class TicketController {
}
