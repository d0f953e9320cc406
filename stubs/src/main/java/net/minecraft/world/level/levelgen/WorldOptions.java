// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;
    private final boolean generateStructures;

    /**
     * No bonus-chest flag, unlike the game.
     */
    public WorldOptions(long seed, boolean generateStructures) {
        this.seed = seed;
        this.generateStructures = generateStructures;
    }

    public long seed() { return seed; }

    public boolean generateStructures() { return generateStructures; }
}
