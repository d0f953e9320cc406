// Part of the stand-in for the game.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A column of sections holding block states and block entities; heights are read from the blocks set. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new LinkedHashMap<>();
    private final Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> structureReferences = new LinkedHashMap<>();
    private final List<BlockPos> postProcessing = new ArrayList<>();
    private volatile boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return chunkPos; }

    public abstract ChunkStatus getPersistedStatus();

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    @Override
    public int getHeight() { return levelHeightAccessor.getHeight(); }

    @Override
    public int getMinBuildHeight() { return levelHeightAccessor.getMinBuildHeight(); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    /** Stores the state and returns the one it replaced, or null when nothing changed. */
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        BlockState old = sections[getSectionIndex(y)].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (old == state) return null;
        unsaved = true;
        return old;
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity blockEntity) { blockEntities.put(blockEntity.getBlockPos(), blockEntity); }

    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }

    public java.util.Set<BlockPos> getBlockEntitiesPos() { return blockEntities.keySet(); }

    /** One above the highest block the heightmap type counts, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The game's chunk returns the highest counted block itself, one less than this, and one
        // below the world's bottom for an empty column; this scan gives one above instead, so a
        // top block at 70 gives 71 here and 70 there.
        for (int i = sections.length - 1; i >= 0; i--) {
            LevelChunkSection section = sections[i];
            if (section.hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--) {
                if (type.isOpaque().test(section.getBlockState(x & 15, y, z & 15))) return (getSectionYFromSectionIndex(i) << 4) + y + 1;
            }
        }
        return getMinBuildHeight();
    }

    /** The biome at the quart position, the height held to the chunk's; null before the biomes are filled. */
    @Nullable
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int x, int y, int z) {
        int bottom = getMinBuildHeight() >> 2;
        int quartY = Math.clamp(y, bottom, bottom + (getHeight() >> 2) - 1);
        return sections[getSectionIndex(quartY << 2)].getNoiseBiome(x, quartY, z);
    }

    /** Fills every section's biomes from the resolver, as generation does before laying the terrain. */
    public void fillBiomesFromNoise(net.minecraft.world.level.biome.BiomeResolver resolver, net.minecraft.world.level.biome.Climate.Sampler sampler) {
        for (int i = 0; i < sections.length; i++) {
            sections[i].fillBiomesFromNoise(resolver, sampler, chunkPos.x << 2, getSectionYFromSectionIndex(i) << 2, chunkPos.z << 2);
        }
    }

    /** Heights are always read from the blocks, so every type is ready once asked for. */
    public boolean hasPrimedHeightmap(Heightmap.Types type) { return true; }

    /**
     * The game keeps these as packed positions per section; here they are whole positions in one
     * list, in the order marked, duplicates kept.
     */
    public void markPosForPostprocessing(BlockPos pos) { postProcessing.add(pos.immutable()); }

    public List<BlockPos> getPostProcessing() { return postProcessing; }

    @Nullable
    public StructureStart getStartForStructure(Structure structure) { return structureStarts.get(structure); }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
        unsaved = true;
    }

    public Map<Structure, StructureStart> getAllStarts() { return java.util.Collections.unmodifiableMap(structureStarts); }

    public void setAllStarts(Map<Structure, StructureStart> starts) {
        // The game also marks the chunk unsaved when all starts are replaced; this stub leaves the
        // flag as it was.
        structureStarts.clear();
        structureStarts.putAll(starts);
    }

    /** The chunks whose starts of the structure reach into this chunk. */
    public it.unimi.dsi.fastutil.longs.LongSet getReferencesForStructure(Structure structure) {
        return structureReferences.getOrDefault(structure, it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET);
    }

    public void addReferenceForStructure(Structure structure, long reference) {
        structureReferences.computeIfAbsent(structure, key -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet()).add(reference);
        unsaved = true;
    }

    public Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> getAllReferences() { return java.util.Collections.unmodifiableMap(structureReferences); }

    public boolean isUnsaved() { return unsaved; }

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
}
