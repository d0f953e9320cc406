// Part of the stand-in for the game.
package net.minecraft.core.registries;

public class Registries {
}
