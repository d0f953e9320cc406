// Part of the stand-in for the game.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends WritableLevelData {
    String getLevelName();

    void setThundering(boolean thundering);

    void setGameTime(long time);

    void setDayTime(long time);
}
