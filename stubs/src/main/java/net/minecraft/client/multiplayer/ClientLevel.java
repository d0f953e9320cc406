// Part of the stand-in for the game.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
