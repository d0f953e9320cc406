// Part of the stand-in for the game.
package net.minecraft.util.datafix;

public class DataFixers {
}
