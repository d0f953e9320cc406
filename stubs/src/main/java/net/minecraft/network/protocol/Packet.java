// Part of the stand-in for the game.
package net.minecraft.network.protocol;

public class Packet {
}
