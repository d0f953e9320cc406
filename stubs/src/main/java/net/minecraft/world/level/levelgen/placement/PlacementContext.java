// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

public class PlacementContext {
    private final WorldGenLevel level;
    private final ChunkGenerator generator;
    private final Optional<PlacedFeature> topFeature;

    public PlacementContext(WorldGenLevel level, ChunkGenerator generator, Optional<PlacedFeature> topFeature) {
        this.level = level;
        this.generator = generator;
        this.topFeature = topFeature;
    }

    public WorldGenLevel getLevel() { return level; }

    public ChunkGenerator generator() { return generator; }

    public Optional<PlacedFeature> topFeature() { return topFeature; }

    public int getHeight(Heightmap.Types type, int x, int z) { return level.getHeight(type, x, z); }

    public int getMinBuildHeight() { return level.getMinBuildHeight(); }
}
