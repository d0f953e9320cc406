// Part of the stand-in for the game.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
}
