// Part of the stand-in for the game.
package com.mojang.datafixers;

public interface DSL {
    /** The kind of data a fix applies to. */
    interface TypeReference {
        String typeName();
    }
}
