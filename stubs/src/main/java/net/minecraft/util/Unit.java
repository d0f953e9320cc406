// Part of the stand-in for the game.
package net.minecraft.util;

import com.mojang.serialization.Codec;

/** The single value of a marker that has no data. */
public enum Unit {
    INSTANCE;

    public static final Codec<Unit> CODEC = Codec.unit(INSTANCE);
}
