// Part of the stand-in for the game.
package net.minecraft.world.level.pathfinder;

public class Node {
}
