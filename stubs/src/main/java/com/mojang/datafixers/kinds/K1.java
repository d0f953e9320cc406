// Part of the stand-in for the game.
package com.mojang.datafixers.kinds;

public interface K1 {
}
