// Part of the stand-in for the game.
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
