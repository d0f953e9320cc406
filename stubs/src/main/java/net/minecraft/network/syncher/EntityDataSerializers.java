// Part of the stand-in for the game.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
