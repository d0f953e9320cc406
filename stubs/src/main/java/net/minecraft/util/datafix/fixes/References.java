// Part of the stand-in for the game.
package net.minecraft.util.datafix.fixes;

public class References {
}
