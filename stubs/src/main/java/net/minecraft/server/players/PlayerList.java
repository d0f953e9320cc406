// Part of the stand-in for the game.
package net.minecraft.server.players;

public class PlayerList {
}
