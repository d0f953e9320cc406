// Part of the stand-in for the game.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder {
}
