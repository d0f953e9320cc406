// Part of the stand-in for the mod Stargate Journey.
package net.povstalec.sgjourney.common.events.custom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.povstalec.sgjourney.common.sgjourney.StargateConnection;
import net.povstalec.sgjourney.common.sgjourney.stargate.Stargate;

/** Posted on the game bus when something happens at a stargate. */
public abstract class StargateEvent extends Event {
    private final MinecraftServer server;
    private final Stargate stargate;

    protected StargateEvent(MinecraftServer server, Stargate stargate) {
        this.server = server;
        this.stargate = stargate;
    }

    public MinecraftServer getServer() { return server; }

    public Stargate getStargate() { return stargate; }

    /** Something is about to pass through a wormhole; cancelling keeps it from travelling. */
    public static class WormholeTravel extends StargateEvent implements ICancellableEvent {
        private final StargateConnection connection;
        private final Stargate destinationStargate;
        private final Entity traveler;

        public WormholeTravel(MinecraftServer server, Stargate stargate, StargateConnection connection, Stargate destinationStargate, Entity traveler) {
            super(server, stargate);
            this.connection = connection;
            this.destinationStargate = destinationStargate;
            this.traveler = traveler;
        }

        public StargateConnection getConnection() { return connection; }

        public Stargate getDestinationStargate() { return destinationStargate; }

        public Entity getTraveler() { return traveler; }
    }
}
