// Part of the stand-in for the game.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
