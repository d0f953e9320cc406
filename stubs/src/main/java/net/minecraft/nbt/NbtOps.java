// Part of the stand-in for the game.
package net.minecraft.nbt;

public class NbtOps {
}
