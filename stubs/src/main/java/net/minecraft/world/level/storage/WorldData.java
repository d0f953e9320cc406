// Part of the stand-in for the game.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    String getLevelName();

    WorldOptions worldGenOptions();

    ServerLevelData overworldData();

    GameRules getGameRules();
}
