// Stand-in for NeoForge's RegisterTicketControllersEvent.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegisterTicketControllersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private static final List<TicketController> CONTROLLERS = new ArrayList<>();

    public void register(TicketController controller) {
        for (TicketController c : CONTROLLERS)
            if (c.id().equals(controller.id())) throw new IllegalStateException("Ticket controller " + controller.id() + " registered twice");
        controller.registered = true;
        CONTROLLERS.add(controller);
    }

    // Host-internal: every registered controller.
    public static List<TicketController> controllers() {
        return Collections.unmodifiableList(CONTROLLERS);
    }
}
