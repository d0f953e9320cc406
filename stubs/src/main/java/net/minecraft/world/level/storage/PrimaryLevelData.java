// Part of the stand-in for the game.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.WorldOptions;

/** The overworld's data, which is also the world's: name, seed, times, weather, spawn and game rules. */
public class PrimaryLevelData implements ServerLevelData, WorldData {
    private final String levelName;
    private final WorldOptions worldOptions;
    private final GameRules gameRules = new GameRules();
    private BlockPos spawnPos = BlockPos.ZERO;
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;

    public PrimaryLevelData(String levelName, WorldOptions worldOptions) {
        this.levelName = levelName;
        this.worldOptions = worldOptions;
    }

    @Override public String getLevelName() { return levelName; }
    @Override public WorldOptions worldGenOptions() { return worldOptions; }
    @Override public ServerLevelData overworldData() { return this; }
    @Override public GameRules getGameRules() { return gameRules; }
    @Override public BlockPos getSpawnPos() { return spawnPos; }
    /**
     * The angle is dropped here; the game keeps it as the spawn angle.
     */
    @Override public void setSpawn(BlockPos pos, float angle) { spawnPos = pos.immutable(); }
    @Override public long getGameTime() { return gameTime; }
    @Override public void setGameTime(long time) { gameTime = time; }
    @Override public long getDayTime() { return dayTime; }
    @Override public void setDayTime(long time) { dayTime = time; }
    @Override public boolean isRaining() { return raining; }
    @Override public void setRaining(boolean raining) { this.raining = raining; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }
    /**
     * Always false here; the game reads the hardcore flag from the world's settings.
     */
    @Override public boolean isHardcore() { return false; }
}
