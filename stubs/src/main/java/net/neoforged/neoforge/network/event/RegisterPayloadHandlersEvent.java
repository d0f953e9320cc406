// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Fired on the mod bus once per start for mods to register their payloads; the payloads of an earlier start are forgotten. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public RegisterPayloadHandlersEvent() { NetworkRegistry.clear(); }

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}
