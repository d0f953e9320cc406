// Part of the stand-in for the game.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, WritableLevelData levelData, ResourceKey<Level> dimension,
            RegistryAccess registryAccess, DimensionType dimensionType) {
        super(levelData, dimension, registryAccess, dimensionType, true);
        this.connection = connection;
    }

    public ClientPacketListener connection() {
        return connection;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    /** One client tick: the clock, the entities, then the block entities with a ticker. */
    public void tick() {
        if (levelData instanceof ClientLevelData data) data.tickTime();
        tickEntities();
        tickBlockEntities();
    }

    /** The clock as the server tells it; a negative day time is one that stands still. */
    public void setTimeFromServer(long gameTime, long dayTime) {
        if (!(levelData instanceof ClientLevelData data)) return;
        data.gameTime = gameTime;
        data.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(dayTime >= 0, null);
        data.dayTime = Math.abs(dayTime);
    }

    /** Takes a chunk the server sent: its sections, then each block entity made from its state and given its update tag. */
    public void replaceChunk(ChunkPos pos, LevelChunkSection[] sections, Map<BlockPos, CompoundTag> blockEntities) {
        LevelChunk chunk = getChunk(pos.x, pos.z);
        chunk.replaceWithPacketData(sections);
        blockEntities.forEach((at, tag) -> {
            BlockEntity blockEntity = chunk.getBlockEntity(at, LevelChunk.EntityCreationType.IMMEDIATE);
            if (blockEntity != null) blockEntity.handleUpdateTag(tag, registryAccess());
        });
    }

    /** The biome the server sent with the chunk holding the place; the game's plains where the client holds no chunk. */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        LevelChunk chunk = hasChunk(pos.getX() >> 4, pos.getZ() >> 4) ? getChunk(pos.getX() >> 4, pos.getZ() >> 4) : null;
        Holder<Biome> biome = chunk == null ? null : chunk.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
        return biome != null ? biome : registryAccess().registryOrThrow(Registries.BIOME)
                .getHolderOrThrow(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")));
    }

    /** Lets go of a chunk the server no longer sends, and of its block entities. */
    public void forgetChunk(ChunkPos pos) {
        if (!hasChunk(pos.x, pos.z)) return;
        getChunk(pos.x, pos.z).getBlockEntities().values().forEach(BlockEntity::setRemoved);
        dropChunk(pos.x, pos.z);
    }

    public void addEntity(Entity entity) {
        removeEntity(entity.getId());
        addFreshEntity(entity);
    }

    public void removeEntity(int id) {
        Entity old = getEntity(id);
        if (old != null) forgetEntity(old);
    }

    /** An entity the server no longer shows: marked removed, told so, and let go. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity gone = getEntity(id);
        if (gone == null) return;
        gone.remove(reason);
        gone.onClientRemoval();
        forgetEntity(gone);
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof AbstractClientPlayer player) players.add(player);
        return players;
    }

    public float getTimeOfDay(float partialTick) {
        return dimensionType().timeOfDay(getDayTime());
    }

    public int getMoonPhase() {
        return dimensionType().moonPhase(getDayTime());
    }

    public DimensionSpecialEffects effects() {
        return DimensionSpecialEffects.forType(dimensionType().effectsLocation());
    }

    public float getSkyDarken(float partialTick) {
        float height = (float) Math.cos(getTimeOfDay(partialTick) * ((float) Math.PI * 2.0F));
        float dark = 1.0F - Math.clamp(1.0F - (height * 2.0F + 0.2F), 0.0F, 1.0F);
        dark *= 1.0F - getRainLevel(partialTick) * 5.0F / 16.0F;
        dark *= 1.0F - getThunderLevel(partialTick) * 5.0F / 16.0F;
        return dark * 0.8F + 0.2F;
    }

    public float getStarBrightness(float partialTick) {
        float height = (float) Math.cos(getTimeOfDay(partialTick) * ((float) Math.PI * 2.0F));
        float bright = Math.clamp(1.0F - (height * 2.0F + 0.25F), 0.0F, 1.0F);
        return bright * bright * 0.5F;
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        // Gives 0.9 for every face in a constant-light dimension, where the game does so only with
        // shade off and otherwise gives 0.8 to north and south faces and 0.6 to east and west.
        if (effects().constantAmbientLight()) return 0.9F;
        return super.getShade(direction, shade);
    }

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        Minecraft minecraft = Minecraft.getInstance();
        // Hands each particle straight to the particle engine; the game's level goes through the
        // level renderer, which drops particles per the particles option and beyond 32 blocks from
        // the camera.
        if (minecraft != null) minecraft.particleEngine.createParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void addParticle(ParticleOptions options, boolean force, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        // Ignores force, which in the game lets the particle skip the renderer's distance and
        // setting checks.
        addParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    /** Plays the sound when it is the client's own player's: the server sends it the others' with this player given. */
    @Override
    public void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch, long seed) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && player == minecraft.player) playSound(x, y, z, sound.value(), source, volume, pitch, false, seed);
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        playSound(x, y, z, sound, source, volume, pitch, distanceDelay, random.nextLong());
    }

    /** Plays the sound at the place through the client's sound manager, when asked delayed by its distance from the camera. */
    private void playSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay, long seed) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) return;
        SimpleSoundInstance instance = new SimpleSoundInstance(sound, source, volume, pitch, RandomSource.create(seed), x, y, z);
        double distance = minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(x, y, z);
        if (distanceDelay && distance > 100.0) minecraft.getSoundManager().playDelayed(instance, (int) (Math.sqrt(distance) / 40.0 * 20.0));
        else minecraft.getSoundManager().play(instance);
    }

    /** The level's data as the client knows it: the clock the server last told, running on between. */
    public static class ClientLevelData implements WritableLevelData {
        private final GameRules gameRules = new GameRules();
        private BlockPos spawnPos = BlockPos.ZERO;
        private long gameTime;
        private long dayTime;
        private boolean raining;

        void tickTime() {
            gameTime++;
            if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        }

        @Override public BlockPos getSpawnPos() { return spawnPos; }
        @Override public void setSpawn(BlockPos pos, float angle) { spawnPos = pos.immutable(); }
        @Override public long getGameTime() { return gameTime; }
        @Override public long getDayTime() { return dayTime; }
        @Override public boolean isThundering() { return false; }
        @Override public boolean isRaining() { return raining; }
        @Override public void setRaining(boolean raining) { this.raining = raining; }
        /**
         * Always false here; the game's client data reports the hardcore flag the server sent when
         * the player joined.
         */
        @Override public boolean isHardcore() { return false; }
        @Override public GameRules getGameRules() { return gameRules; }
    }
}
