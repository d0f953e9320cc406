// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/** Keeps the running server, set when it starts and cleared when it stops. */
public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() { return currentServer; }

    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
