// Part of the stand-in for the game.
package net.minecraft.tags;

public class EntityTypeTags {
}
