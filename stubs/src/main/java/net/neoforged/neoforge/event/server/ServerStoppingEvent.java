// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted when the server begins to stop. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
