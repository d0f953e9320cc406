// Part of the stand-in for the game.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameRules;

/** The data of a level other than the overworld: it reads the overworld's, and its own writes are ignored. */
public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }

    @Override public String getLevelName() { return worldData.getLevelName(); }
    @Override public GameRules getGameRules() { return wrapped.getGameRules(); }
    @Override public BlockPos getSpawnPos() { return wrapped.getSpawnPos(); }
    @Override public void setSpawn(BlockPos pos, float angle) {}
    @Override public long getGameTime() { return wrapped.getGameTime(); }
    @Override public void setGameTime(long time) {}
    @Override public long getDayTime() { return wrapped.getDayTime(); }
    @Override public void setDayTime(long time) {}
    @Override public boolean isRaining() { return wrapped.isRaining(); }
    @Override public void setRaining(boolean raining) {}
    @Override public boolean isThundering() { return wrapped.isThundering(); }
    @Override public void setThundering(boolean thundering) {}
    @Override public boolean isHardcore() { return wrapped.isHardcore(); }
}
