// Part of the stand-in for the game.
package net.minecraft.resources;

public class ResourceLocation {
}
