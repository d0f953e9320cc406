// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus to register the ticket controllers that may force chunks. */
public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final List<TicketController> controllers = new ArrayList<>();

    public void register(TicketController controller) {
        TicketController.register(controller);
        controllers.add(controller);
    }

    public List<TicketController> getControllers() { return controllers; }
}
