// Part of the stand-in for the game.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;

/** A level of the server: it ticks its scheduled and random block ticks, entities and block entities, and keeps saved data. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<ScheduledTick> blockTicks = new ArrayList<>();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    private int nextMapId;
    private long subTickCount;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType, ServerLevelData levelData,
            @Nullable ChunkGenerator generator, @Nullable RandomState randomState) {
        super(ownData(server, dimension, levelData), dimension, server.registryAccess(), dimensionType, false);
        this.server = server;
        this.serverLevelData = (ServerLevelData) this.levelData;
        if (randomState == null) randomState = new RandomState(net.minecraft.world.level.levelgen.NoiseRouter.zero());
        Path folder = DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT));
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
        this.chunkSource = new ServerChunkCache(this, generator, randomState);
        this.structureManager = new StructureManager(this);
    }

    /** A level other than the overworld reads the world's data through a derived view, so only the overworld moves the clock. */
    private static ServerLevelData ownData(MinecraftServer server, ResourceKey<Level> dimension, ServerLevelData levelData) {
        if (dimension != Level.OVERWORLD && levelData == server.getWorldData().overworldData()) {
            return new net.minecraft.world.level.storage.DerivedLevelData(server.getWorldData(), levelData);
        }
        return levelData;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    @Override
    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public StructureManager structureManager() { return structureManager; }

    @Override
    public long getSeed() { return server.getWorldData().worldGenOptions().seed(); }

    @Override
    public int getSeaLevel() {
        ChunkGenerator generator = chunkSource.getGenerator();
        return generator == null ? super.getSeaLevel() : generator.getSeaLevel();
    }

    /** The biome the dimension's generator declares for the position. */
    @Nullable
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        ChunkGenerator generator = chunkSource.getGenerator();
        if (generator == null) return null;
        return generator.getBiomeSource().getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2, chunkSource.randomState().sampler());
    }

    /** The chunk as the level's generator makes it. */
    @Override
    protected net.minecraft.world.level.chunk.LevelChunk makeChunk(ChunkPos pos) { return chunkSource.generate(pos); }

    public void setDayTime(long time) { serverLevelData.setDayTime(time); }

    public BlockPos getSharedSpawnPos() { return levelData.getSpawnPos(); }

    public void setDefaultSpawnPos(BlockPos pos, float angle) { serverLevelData.setSpawn(pos, angle); }

    // Ticking

    public void tick(BooleanSupplier hasTimeLeft) {
        advanceWeatherCycle();
        serverLevelData.setGameTime(serverLevelData.getGameTime() + 1L);
        if (getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DAYLIGHT)) serverLevelData.setDayTime(serverLevelData.getDayTime() + 1L);
        long active = players.stream().filter(player -> !player.isSpectator()).count();
        int needed = Math.max(1, net.minecraft.util.Mth.ceil(active * getGameRules().getInt(net.minecraft.world.level.GameRules.RULE_PLAYERS_SLEEPING_PERCENTAGE) / 100.0F));
        if (players.stream().filter(ServerPlayer::isSleepingLongEnough).count() >= needed) {
            // Enough of the players here (the rule's share of those not spectating, at least one) slept: the night
            // passes to the next morning, as the loader's listeners set it, and all sleepers wake.
            long morning = getDayTime() + 24000L - (getDayTime() + 24000L) % 24000L;
            if (getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DAYLIGHT))
                setDayTime(net.neoforged.neoforge.event.EventHooks.onSleepFinished(this, morning, getDayTime()));
            players.stream().filter(ServerPlayer::isSleeping).toList().forEach(player -> player.stopSleepInBed(false, false));
        }
        chunkSource.tick();
        runBlockTicks();
        tickRandomBlocks();
        tickEntities();
        tickBlockEntities();
        subTickCount++;
    }

    /**
     * Here only the previous rain and thunder levels are copied, so rain and thunder never change
     * and no weather timer runs, unlike the game, where the weather cycle advances them.
     */
    private void advanceWeatherCycle() {
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos at = pos.immutable();
        for (ScheduledTick tick : blockTicks) if (tick.pos.equals(at) && tick.block == block) return;
        blockTicks.add(new ScheduledTick(at, block, getGameTime() + delay, subTickCount));
    }

    /** Runs the scheduled block ticks that are due, earliest first, on blocks still in place. */
    private void runBlockTicks() {
        long now = getGameTime();
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = blockTicks.iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.triggerTick <= now) {
                due.add(tick);
                it.remove();
            }
        }
        due.sort((a, b) -> a.triggerTick != b.triggerTick ? Long.compare(a.triggerTick, b.triggerTick) : Long.compare(a.subTick, b.subTick));
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos);
            if (state.is(tick.block)) state.tick(this, tick.pos, random);
        }
    }

    /** In each chunk kept ticking by a player or ticket, gives randomly chosen blocks of each section their random tick. */
    private void tickRandomBlocks() {
        int speed = getGameRules().getInt(net.minecraft.world.level.GameRules.RULE_RANDOMTICKING);
        if (speed <= 0) return;
        // Only block states get random ticks in this stub: fluids get none, and there is no
        // lightning, snow or ice per chunk, unlike the game.
        for (net.minecraft.world.level.chunk.LevelChunk chunk : loadedChunks()) {
            if (!chunkSource.isEntityTickingChunk(chunk.getPos())) continue;
            net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                net.minecraft.world.level.chunk.LevelChunkSection section = sections[i];
                if (section.hasOnlyAir()) continue;
                int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
                for (int n = 0; n < speed; n++) {
                    int x = random.nextInt(16), y = random.nextInt(16), z = random.nextInt(16);
                    BlockState state = section.getBlockState(x, y, z);
                    if (state.isRandomlyTicking()) state.randomTick(this, new BlockPos(chunk.getPos().getMinBlockX() + x, baseY + y, chunk.getPos().getMinBlockZ() + z), random);
                }
            }
        }
    }

    private record ScheduledTick(BlockPos pos, Block block, long triggerTick, long subTick) {}

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { chunkSource.blockChanged(pos); }

    public boolean isPositionEntityTicking(BlockPos pos) { return chunkSource.isEntityTickingChunk(new ChunkPos(pos)); }

    // Entities and players

    @Override
    public List<ServerPlayer> players() { return players; }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        if (entity instanceof ServerPlayer player && !players.contains(player)) players.add(player);
        chunkSource.chunkMap.addEntity(entity);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public void addDuringTeleport(Entity entity) { addFreshEntity(entity); }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        // The reason is ignored and the player is not marked removed, unlike the game, which
        // removes the player with that reason.
        players.remove(player);
        forgetEntity(player);
        chunkSource.chunkMap.removeEntity(player);
    }

    @Override
    protected void forgetEntity(Entity entity) {
        super.forgetEntity(entity);
        if (entity instanceof ServerPlayer player) players.remove(player);
        chunkSource.chunkMap.removeEntity(entity);
    }

    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        if (entity.getSelfAndPassengers().anyMatch(e -> entityByUuid(e.getUUID()) != null)) return false;
        addFreshEntityWithPassengers(entity);
        return true;
    }

    @Nullable
    public Entity getEntity(UUID uuid) { return entityByUuid(uuid); }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<? extends T> getEntities(EntityType<T> type, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity.getType() == type && !entity.isRemoved() && filter.test((T) entity)) found.add((T) entity);
        }
        return found;
    }

    @Nullable
    @Override
    public ServerPlayer getPlayerByUUID(UUID uuid) {
        for (ServerPlayer player : players) if (uuid.equals(player.getUUID())) return player;
        return null;
    }

    /**
     * Only the world border is checked in this stub, with no spawn protection, unlike the game.
     */
    public boolean mayInteract(Player player, BlockPos pos) { return getWorldBorder().isWithinBounds(pos); }

    /**
     * Does nothing in this stub, unlike the game, which sends a damage event packet to the players
     * that see the entity.
     */
    public void broadcastDamageEvent(Entity entity, DamageSource source) {}

    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(direction);
            getBlockState(next).handleNeighborChanged(this, next, block, pos, false);
        }
    }

    // Particles are sent to the players near enough; nothing is drawn.

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // This only counts the players within 32 blocks and sends no particle packet, unlike the
        // game, which sends one to each of them.
        int sent = 0;
        for (ServerPlayer player : players) if (player.distanceToSqr(x, y, z) < 32.0 * 32.0) sent++;
        return sent;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Only the distance is checked and no packet is sent, unlike the game.
        return player.level() == this && player.distanceToSqr(x, y, z) < (longDistance ? 512.0 * 512.0 : 32.0 * 32.0);
    }

    // Sounds are sent to the players within their reach, but the one given, whose client plays it itself.

    @Override
    public void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch, long seed) {
        server.getPlayerList().broadcast(player, x, y, z, sound.value().getRange(volume), dimension(),
                new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch, seed));
    }

    // Maps

    public MapId getFreeMapId() {
        // Map ids and map data are kept in the overworld's memory and never go into its saved
        // data, so they are lost on save, unlike the game.
        ServerLevel overworld = server.overworld();
        return new MapId(overworld.nextMapId++);
    }

    @Nullable
    public MapItemSavedData getMapData(MapId id) { return server.overworld().maps.get(id); }

    public void setMapData(MapId id, MapItemSavedData data) { server.overworld().maps.put(id, data); }

    /** Posts the level save event, then writes the level's saved data. */
    public void save(boolean flush) {
        // The flush flag is ignored and no chunk or player data is saved, only the data storage,
        // unlike the game.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Save(this));
        dataStorage.save();
    }

    @Override
    public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
