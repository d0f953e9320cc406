// Part of the stand-in for the game.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
