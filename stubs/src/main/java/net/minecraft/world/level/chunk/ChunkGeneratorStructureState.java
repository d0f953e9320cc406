// Part of the stand-in for the game.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** A level's seed, random state and the placements its structures use. */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    @Nullable
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final Map<Structure, List<StructurePlacement>> placementsForStructure = new LinkedHashMap<>();

    public ChunkGeneratorStructureState(RandomState randomState, @Nullable BiomeSource biomeSource, long levelSeed) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
    }

    /** The state of a level whose structures (those that can stand in one of its biomes) start where their sets place them. */
    public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed, @Nullable BiomeSource biomeSource,
            java.util.stream.Stream<Holder<net.minecraft.world.level.levelgen.structure.StructureSet>> structureSets) {
        ChunkGeneratorStructureState state = new ChunkGeneratorStructureState(randomState, biomeSource, seed);
        structureSets.forEach(set -> {
            for (var entry : set.value().structures()) {
                Structure structure = entry.structure().value();
                // Placements are filled here at creation, and a null biome source keeps every
                // structure; the game's class fills them lazily on first query and also works out
                // ring positions for concentric-ring placements, which this stub never does.
                if (biomeSource == null || biomeSource.possibleBiomes().stream().anyMatch(structure.biomes()::contains)) {
                    state.addPlacement(structure, set.value().placement());
                }
            }
        });
        return state;
    }

    /** Records that the structure starts where the placement says. */
    public void addPlacement(Structure structure, StructurePlacement placement) {
        placementsForStructure.computeIfAbsent(structure, key -> new ArrayList<>()).add(placement);
    }

    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        return placementsForStructure.getOrDefault(structure.value(), List.of());
    }

    void forEachPlacement(java.util.function.BiConsumer<Structure, StructurePlacement> action) {
        placementsForStructure.forEach((structure, placements) -> placements.forEach(placement -> action.accept(structure, placement)));
    }

    public RandomState randomState() { return randomState; }

    public long getLevelSeed() { return levelSeed; }

    @Nullable
    public BiomeSource biomeSource() { return biomeSource; }
}
