// Part of the stand-in for the game.
package com.mojang.serialization;

public class MapCodec<A> {
}
