// Part of the stand-in for the game.
package com.mojang.logging;

public class LogUtils {
}
