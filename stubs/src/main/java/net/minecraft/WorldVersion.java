// Part of the stand-in for the game.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion getDataVersion();
    String getId();
    String getName();
    int getProtocolVersion();
    boolean isStable();
}
