// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;

/** Fired on the mod bus to collect the ticket controllers. */
public class RegisterTicketControllersEvent extends Event {
    private final List<TicketController> controllers = new ArrayList<>();

    public void register(TicketController controller) { controllers.add(controller); }

    public List<TicketController> getControllers() { return controllers; }
}
