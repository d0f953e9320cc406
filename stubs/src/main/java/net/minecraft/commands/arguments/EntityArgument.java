// Part of the stand-in for the game.
package net.minecraft.commands.arguments;

public class EntityArgument {
}
