// Part of the stand-in for the game.
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
