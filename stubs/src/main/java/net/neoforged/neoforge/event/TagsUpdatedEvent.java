// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.neoforged.bus.api.Event;

/** Posted after tags were (re)bound, on the server after loading data or on a client after receiving them. */
public class TagsUpdatedEvent extends Event {
    private final RegistryAccess registryAccess;
    private final UpdateCause updateCause;
    private final boolean integratedServer;

    public TagsUpdatedEvent(RegistryAccess registryAccess, boolean fromClientPacket, boolean isIntegratedServer) {
        this.registryAccess = registryAccess;
        this.updateCause = fromClientPacket ? UpdateCause.CLIENT_PACKET_RECEIVED : UpdateCause.SERVER_DATA_LOAD;
        this.integratedServer = isIntegratedServer;
    }

    public RegistryAccess getRegistryAccess() { return registryAccess; }

    public UpdateCause getUpdateCause() { return updateCause; }

    public boolean shouldUpdateStaticData() { return updateCause == UpdateCause.SERVER_DATA_LOAD || !integratedServer; }

    public enum UpdateCause {
        SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED
    }
}
