// Part of the stand-in for the game.
package net.minecraft.core;

public class HolderLookup {
    public interface Provider {
    }
}
