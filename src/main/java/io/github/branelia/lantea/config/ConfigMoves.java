/*
 * Keeps two per-world flags, galaxyCostMoved and dhdIdleMoved, in the overworld's saved data so
 * they survive restarts. of() fetches the stored instance or creates one through load or the
 * no-argument constructor. Each setter marks the data dirty, so save writes both flags under fixed
 * keys when the world is next saved.
 */
package io.github.branelia.lantea.config;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Remembers which config moves have already happened, per world.
 */
public final class ConfigMoves extends SavedData {
    private static final String NAME = "lantea_config_moves";
    private static final String KEY_GALAXY_COST = "GalaxyCost";
    private static final String KEY_DHD_IDLE = "DhdIdle";

    private boolean galaxyCostMoved;
    private boolean dhdIdleMoved;

    /**
     * Both the lookup and any stored data live in the overworld's storage under NAME, so every
     * dimension shares one instance. When nothing is stored yet, a fresh instance starts with both
     * flags false.
     */
    public static ConfigMoves of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(ConfigMoves::new, (tag, registries) -> load(tag)), NAME);
    }

    private static ConfigMoves load(CompoundTag tag) {
        ConfigMoves moves = new ConfigMoves();
        // A tag without a key reads as false, so a missing entry means the move has not yet
        // happened.
        moves.galaxyCostMoved = tag.getBoolean(KEY_GALAXY_COST);
        moves.dhdIdleMoved = tag.getBoolean(KEY_DHD_IDLE);
        return moves;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean(KEY_GALAXY_COST, galaxyCostMoved);
        tag.putBoolean(KEY_DHD_IDLE, dhdIdleMoved);
        return tag;
    }

    public boolean galaxyCostMoved() {
        return galaxyCostMoved;
    }

    public void galaxyCostMoved(boolean moved) {
        this.galaxyCostMoved = moved;
        // setDirty is what makes the game call save; without it the new value would be dropped at
        // shutdown.
        setDirty();
    }

    public boolean dhdIdleMoved() {
        return dhdIdleMoved;
    }

    public void dhdIdleMoved(boolean moved) {
        this.dhdIdleMoved = moved;
        setDirty();
    }
}
