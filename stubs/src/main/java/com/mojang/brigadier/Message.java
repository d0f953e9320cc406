// Part of the stand-in for the game.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
