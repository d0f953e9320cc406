// Part of the stand-in for the game.
package net.minecraft.core;

public final class QuartPos {
    public static final int BITS = 2;
    public static final int SIZE = 4;

    private QuartPos() {
    }

    public static int fromBlock(int block) { return block >> BITS; }

    public static int toBlock(int quart) { return quart << BITS; }

    public static int quartLocal(int quart) { return quart & 3; }

    public static int fromSection(int section) { return section << 2; }

    public static int toSection(int quart) { return quart >> 2; }
}
