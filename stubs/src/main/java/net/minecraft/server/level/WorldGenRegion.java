// Part of the stand-in for the game.
package net.minecraft.server.level;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

/**
 * The level as world generation sees it around the chunk being made: reads and writes go to that chunk, to the level's
 * chunks, or to chunks nearby laid out for the purpose (writes reach no further than the chunks next to it); the states
 * set are stored without calling the blocks, as generated blocks are.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    public ChunkAccess getCenter() { return center; }

    @Override public ServerLevel getLevel() { return level; }
    @Override public long getSeed() { return level.getSeed(); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    @Override public BlockState getBlockState(BlockPos pos) { return isOutsideBuildHeight(pos) ? Blocks.VOID_AIR.defaultBlockState() : chunkAt(pos).getBlockState(pos); }
    @Nullable @Override public BlockEntity getBlockEntity(BlockPos pos) { return isOutsideBuildHeight(pos) ? null : chunkAt(pos).getBlockEntity(pos); }
    /**
     * Every chunk counts as present in this stub, whereas the game answers true only for chunks
     * inside the region.
     */
    @Override public boolean hasChunk(int x, int z) { return true; }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x, z); }

    /** The chunk being made, the level's chunk, or one laid out for generation to read and write. */
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        if (x == center.getPos().x && z == center.getPos().z) return center;
        // Any other chunk is loaded through the level's chunk source at CARVERS, whatever status
        // and create say; the game instead reports an error for a chunk outside the region.
        return level.getChunkSource().getChunk(x, z, ChunkStatus.CARVERS, true);
    }

    private ChunkAccess chunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Generation writes into the chunk being made and the chunks next to it. */
    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        // The reach is fixed at one chunk whatever the generation step, where the game uses the
        // write radius of the current step.
        return Math.abs((pos.getX() >> 4) - center.getPos().x) <= 1 && Math.abs((pos.getZ() >> 4) - center.getPos().z) <= 1;
    }
    @Nullable @Override public Holder<Biome> getBiome(BlockPos pos) { return level.getBiome(pos); }
    @Override public boolean isClientSide() { return false; }
    @Override public int getSeaLevel() { return level.getSeaLevel(); }
    @Override public DimensionType dimensionType() { return level.dimensionType(); }
    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }
    @Override public float getShade(Direction direction, boolean shade) { return 1.0F; }
    @Override public LevelLightEngine getLightEngine() { return level.getLightEngine(); }
    @Override public WorldBorder getWorldBorder() { return level.getWorldBorder(); }
    @Override public Iterable<Entity> getAllEntities() { return level.getAllEntities(); }
    @Override public List<? extends Player> players() { return level.players(); }
    @Override public long dayTime() { return level.dayTime(); }
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { level.scheduleTick(pos, block, delay); }
    @Override public LevelData getLevelData() { return level.getLevelData(); }
    @Override public ChunkSource getChunkSource() { return level.getChunkSource(); }
    @Override public RandomSource getRandom() { return level.getRandom(); }
    @Override public MinecraftServer getServer() { return level.getServer(); }
    @Override public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    @Override public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    @Override public void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context) {}

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos) || !ensureCanWrite(pos)) return false;
        ((LevelChunk) chunkAt(pos)).setBlockState(pos, state, false, false);
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        // Nothing drops here whatever dropBlock says, unlike the game, which drops the block's
        // items when it is true.
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }

    /**
     * The entity joins the level at once, where the game stores it in the chunk being generated.
     */
    @Override
    public boolean addFreshEntity(Entity entity) { return level.addFreshEntity(entity); }
}
