// Stand-in for NeoForge's TicketHelper: the tickets a controller holds, offered to its validation callback.
package net.neoforged.neoforge.common.world.chunk;

import java.util.Map;
import java.util.UUID;

public class TicketHelper {
    private final TicketController controller;
    private final net.minecraft.server.level.ServerLevel level;

    TicketHelper(TicketController controller, net.minecraft.server.level.ServerLevel level) {
        this.controller = controller;
        this.level = level;
    }

    public Map<UUID, TicketSet> getEntityTickets() {
        return controller.ticketsOf(level);
    }

    public void removeAllTickets(UUID owner) {
        controller.removeAllTickets(level, owner);
    }
}
