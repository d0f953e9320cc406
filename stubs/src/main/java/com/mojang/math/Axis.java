// Part of the stand-in for the game.
package com.mojang.math;

public class Axis {
}
