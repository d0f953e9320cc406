// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

/** The game's event bus: every game event (ticks, players, levels, server lifecycle) is posted here. */
public class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType)) {
                    throw new IllegalArgumentException(eventType.getSimpleName() + " is a mod-bus event and cannot be listened to on the game bus");
                }
            })
            .build();

    private NeoForge() {
    }
}
