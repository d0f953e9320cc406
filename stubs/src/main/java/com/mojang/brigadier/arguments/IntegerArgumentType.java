// Part of the stand-in for the game.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
