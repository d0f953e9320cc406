// Part of the stand-in for the game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.EventHooks;

/**
 * A level: it keeps the block states and block entities of its chunks (made on first use) and its entities,
 * and answers reads from them.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    public boolean restoringBlockSnapshots;
    public boolean captureBlockSnapshots;
    public float oRainLevel;
    public float rainLevel;
    public float oThunderLevel;
    public float thunderLevel;
    protected final WritableLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private final ChunkSource ownChunkSource = new LevelChunkSource();
    private DamageSources damageSources;

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess, DimensionType dimensionType, boolean isClientSide) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public DimensionType dimensionType() { return dimensionType; }

    @Override
    public RegistryAccess registryAccess() { return registryAccess; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Override
    public int getHeight() { return dimensionType.height(); }

    @Override
    public int getMinBuildHeight() { return dimensionType.minY(); }

    /**
     * The sea level is fixed at 63 in this stub, whatever the dimension or generator, unlike the
     * game, where a server level takes it from its chunk generator.
     */
    @Override
    public int getSeaLevel() { return 63; }

    @Override
    public LevelData getLevelData() { return levelData; }

    public GameRules getGameRules() { return levelData.getGameRules(); }

    public long getGameTime() { return levelData.getGameTime(); }

    public long getDayTime() { return levelData.getDayTime(); }

    @Override
    public long dayTime() { return getDayTime(); }

    /** By day: a level whose sky turns, with its sky darkened by less than 4 of 11. */
    public boolean isDay() { return !dimensionType().hasFixedTime() && skyDarken() < 4; }

    /** How far the sky is darkened, 0 to 11: by the dimension's time of day, then by rain and thunder. */
    private int skyDarken() {
        double rain = 1.0 - getRainLevel(1.0F) * 5.0F / 16.0;
        double thunder = 1.0 - getThunderLevel(1.0F) * 5.0F / 16.0;
        double light = 0.5 + 2.0 * Math.max(-0.25, Math.min(0.25, Math.cos(dimensionType().timeOfDay(getDayTime()) * Math.PI * 2.0)));
        return (int) ((1.0 - light * rain * thunder) * 11.0);
    }

    @Override
    public RandomSource getRandom() { return random; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    // Chunks and blocks

    /** The chunks the level holds now. */
    public Iterable<LevelChunk> loadedChunks() { return new ArrayList<>(chunks.values()); }

    /**
     * The chunk, made on first use (see {@link #makeChunk}); its block entities then join the level, and the chunk is
     * announced with a chunk load event.
     */
    public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = makeChunk(new ChunkPos(x, z));
            LevelChunk joined = chunks.putIfAbsent(key, chunk);
            if (joined != null) return joined;
            for (BlockEntity entity : new ArrayList<>(chunk.getBlockEntities().values())) entity.onLoad();
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
        }
        return chunk;
    }

    /** A new chunk, empty; a server level generates it. */
    protected LevelChunk makeChunk(ChunkPos pos) { return new LevelChunk(this, pos); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The chunk a read looks in: a server level loads (or generates) it, a client has only the chunks it was sent. */
    @Nullable
    private LevelChunk chunkToRead(int x, int z) { return isClientSide() ? chunks.get(ChunkPos.asLong(x, z)) : getChunk(x, z); }

    /** Lets go of the chunk, as a client does once the server stops sending it. */
    protected void dropChunk(int x, int z) { chunks.remove(ChunkPos.asLong(x, z)); }

    @Nullable
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return create ? getChunk(x, z) : chunks.get(ChunkPos.asLong(x, z));
    }

    @Override
    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }

    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override
    public ChunkSource getChunkSource() { return ownChunkSource; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunk chunk = chunkToRead(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunk chunk = chunkToRead(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        if (!isOutsideBuildHeight(blockEntity.getBlockPos())) getChunkAt(blockEntity.getBlockPos()).addAndRegisterBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) getChunkAt(pos).removeBlockEntity(pos);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunkToRead(x >> 4, z >> 4);
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x, z);
    }

    /**
     * In this stub every position has a null biome, unlike the game, which always gives a biome
     * holder from the level's biome manager; callers that use the result without a null check will
     * fail here.
     */
    @Nullable
    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return null; }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /**
     * Stores the state; the chunk calls the old block's onRemove and the new one's onPlace and keeps the block entity
     * in step. Flag 1 updates the neighbours, flag 2 sends the change to clients.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & 64) != 0);
        if (old == null) return false;
        BlockState now = getBlockState(pos);
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, now, flags);
        if ((flags & 1) != 0 && !isClientSide) updateNeighborsAt(pos, old.getBlock());
        if ((flags & 16) == 0 && recursionLeft > 0) {
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                BlockState neighbour = getBlockState(next);
                BlockState shaped = neighbour.updateShape(direction.getOpposite(), now, this, next, pos);
                // Flag 16 is added to each neighbour's reshaped state, so that change does not
                // reshape the blocks beyond it. Reshaping therefore reaches only one block out. In
                // the game, a reshaped neighbour can pass the change on until recursionLeft runs
                // out.
                if (shaped != neighbour) setBlock(next, shaped, flags & ~1 | 16, recursionLeft - 1);
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3 | (isMoving ? 64 : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof net.minecraft.server.level.ServerLevel server) {
            Block.dropResources(state, server, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3, recursionLeft);
    }

    /**
     * In this stub a block change is sent to nobody, unlike the game, where a server level tells
     * the clients watching that chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are told in Direction.values() order (down, up, north, south, west, east),
        // and no neighbour-notify event is posted. The game goes west, east, down, up, north,
        // south and posts that event first.
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            getBlockState(next).handleNeighborChanged(this, next, block, pos, false);
        }
    }

    public void blockEvent(BlockPos pos, Block block, int type, int data) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.triggerEvent(this, pos, type, data);
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            if (getBlockState(next).getSignal(this, next, direction) > 0) return true;
        }
        return false;
    }

    /**
     * In this stub a scheduled block tick is dropped, unlike the game, which queues it to run
     * after the delay in ticks.
     */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {}

    @Override
    public float getShade(Direction direction, boolean shade) {
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    @Override
    public LevelLightEngine getLightEngine() { return lightEngine; }

    // Entities

    @Override
    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entitiesById.values()); }

    /** Adds the entity unless a listener of the join event cancels it. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entityByUuid(entity.getUUID()) != null) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Forgets an entity, as the level does once it has been removed. */
    protected void forgetEntity(Entity entity) {
        if (entitiesById.remove(entity.getId()) != null) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(entity, this));
        entitiesByUuid.remove(entity.getUUID());
    }

    /** The entity of that id, or the part of a multipart entity that has it. */
    @Nullable
    public Entity getEntity(int id) {
        Entity entity = entitiesById.get(id);
        if (entity == null) {
            for (Entity whole : entitiesById.values()) {
                if (!whole.isMultipartEntity() || whole.getParts() == null) continue;
                for (Entity part : whole.getParts()) if (part.getId() == id) return whole.isRemoved() ? null : part;
            }
        }
        return entity == null || entity.isRemoved() ? null : entity;
    }

    @Nullable
    protected Entity entityByUuid(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entitiesById.values()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {}

    /** Ticks the block entities that have a ticker, in the order they were set. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (LevelChunk chunk : loadedChunks()) {
            for (BlockEntity entity : new ArrayList<>(chunk.getBlockEntities().values())) {
                if (entity.isRemoved()) continue;
                BlockState state = entity.getBlockState();
                if (!(state.getBlock() instanceof EntityBlock block)) continue;
                BlockEntityTicker ticker = block.getTicker(this, state, (BlockEntityType) entity.getType());
                if (ticker != null) ticker.tick(this, entity.getBlockPos(), state, entity);
            }
        }
    }

    /** Ticks the entities that do not ride another and forgets those removed. */
    protected void tickEntities() {
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                entity.checkDespawn();
            }
            if (!entity.isRemoved() && !entity.isPassenger()) {
                // Last tick's place is kept for interpolation, and the entity's age counts up.
                entity.setOldPosAndRot();
                entity.tickCount++;
                if (!EventHooks.fireEntityTickPre(entity).isCanceled()) {
                    entity.tick();
                    EventHooks.fireEntityTickPost(entity);
                }
                for (Entity passenger : entity.getPassengers()) {
                    if (passenger.isRemoved()) continue;
                    passenger.setOldPosAndRot();
                    passenger.tickCount++;
                    passenger.rideTick();
                }
            }
            if (entity.isRemoved()) forgetEntity(entity);
        }
    }

    // Weather

    public float getRainLevel(float partialTick) { return oRainLevel + (rainLevel - oRainLevel) * partialTick; }

    public void setRainLevel(float level) {
        float clamped = Math.max(0.0F, Math.min(1.0F, level));
        oRainLevel = clamped;
        rainLevel = clamped;
    }

    public float getThunderLevel(float partialTick) { return (oThunderLevel + (thunderLevel - oThunderLevel) * partialTick) * getRainLevel(partialTick); }

    public void setThunderLevel(float level) {
        float clamped = Math.max(0.0F, Math.min(1.0F, level));
        oThunderLevel = clamped;
        thunderLevel = clamped;
    }

    public boolean isRaining() { return getRainLevel(1.0F) > 0.2F; }

    /**
     * In this stub only the thunder level is checked, unlike the game, which also requires sky
     * light and no ceiling. Here a nether-like dimension can report thunder.
     */
    public boolean isThundering() { return getThunderLevel(1.0F) > 0.9F; }

    // Effects: nothing is drawn or heard

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, x, y, z, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSeededSound(player, x, y, z, sound, source, volume, pitch, random.nextLong());
    }

    /** Plays the sound at the place for those who hear it there, but the player given, whose own client plays it. */
    public abstract void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch, long seed);

    public void playSound(@Nullable Entity entity, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(entity instanceof Player player ? player : null, pos, sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double dx, double dy, double dz) {}

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 position, GameEvent.Context context) {}

    // Loader extensions

    /** Asks the capability's providers for the block's capability. */
    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, @Nullable C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    /** Capabilities are looked up afresh on each call, so there is no cache to clear. */
    public void invalidateCapabilities(BlockPos pos) {}

    public ModelData getModelData(BlockPos pos) { return ModelData.EMPTY; }

    /**
     * In this stub closing releases nothing, unlike the game, whose level closes its chunk source.
     */
    @Override
    public void close() {}

    private final class LevelChunkSource extends ChunkSource {
        @Nullable
        @Override
        public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) { return Level.this.getChunk(x, z, status, create); }

        @Override
        public BlockGetter getLevel() { return Level.this; }

        @Override
        public LevelLightEngine getLightEngine() { return lightEngine; }

        @Override
        public int getLoadedChunksCount() { return chunks.size(); }
    }
}
