// Part of the stand-in for the game.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}
