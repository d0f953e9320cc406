// Part of the stand-in for the game.
package com.mojang.brigadier.context;

public class CommandContext {
}
