// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.structure;

public class StructureType<S> {
}
