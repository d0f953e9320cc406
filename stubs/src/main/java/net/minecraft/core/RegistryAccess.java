// Part of the stand-in for the game.
package net.minecraft.core;

public class RegistryAccess implements HolderLookup.Provider {
}
