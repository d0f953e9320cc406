// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.placement;

public class PlacementModifierType<P> {
}
