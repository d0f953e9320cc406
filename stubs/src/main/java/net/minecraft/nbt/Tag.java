// Part of the stand-in for the game.
package net.minecraft.nbt;

/** A value in the game's named binary format. */
public interface Tag {
    int OBJECT_HEADER = 8;
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;
    int MAX_DEPTH = 512;

    byte getId();

    Tag copy();

    String getAsString();
}
