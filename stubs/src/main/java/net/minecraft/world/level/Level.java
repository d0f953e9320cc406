// Part of the stand-in for the game.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

public class Level {
    /** The server running this level; a client's level has none. */
    public MinecraftServer getServer() { return null; }
}
