// Part of the stand-in for the game.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.datafix.fixes.References;

/** The kinds of saved data that the data fixer upgrades. */
public enum DataFixTypes {
    LEVEL(References.LEVEL), PLAYER(References.PLAYER), CHUNK(References.CHUNK), HOTBAR(References.reference("hotbar")),
    OPTIONS(References.reference("options")), STRUCTURE(References.reference("structure")), STATS(References.reference("stats")),
    SAVED_DATA_COMMAND_STORAGE(References.SAVED_DATA_COMMAND_STORAGE), SAVED_DATA_FORCED_CHUNKS(References.reference("saved_data/chunks")),
    SAVED_DATA_MAP_DATA(References.reference("saved_data/map_data")), SAVED_DATA_MAP_INDEX(References.reference("saved_data/idcounts")),
    SAVED_DATA_RAIDS(References.reference("saved_data/raids")), SAVED_DATA_RANDOM_SEQUENCES(References.reference("saved_data/random_sequences")),
    SAVED_DATA_SCOREBOARD(References.reference("saved_data/scoreboard")), SAVED_DATA_STRUCTURE_FEATURE_INDICES(References.reference("saved_data/structure_feature_indices")),
    ADVANCEMENTS(References.reference("advancements")), POI_CHUNK(References.reference("poi_chunk")), WORLD_GEN_SETTINGS(References.reference("world_gen_settings")),
    ENTITY_CHUNK(References.reference("entity_chunk"));

    private final DSL.TypeReference type;

    DataFixTypes(DSL.TypeReference type) { this.type = type; }

    public DSL.TypeReference type() { return type; }

    public static int currentVersion() { return SharedConstants.getCurrentVersion().getDataVersion().getVersion(); }

    public <T> Dynamic<T> update(DataFixer fixer, Dynamic<T> input, int version, int newVersion) { return fixer.update(type, input, version, newVersion); }

    public CompoundTag update(DataFixer fixer, CompoundTag tag, int version, int newVersion) {
        return (CompoundTag) update(fixer, new Dynamic<>(NbtOps.INSTANCE, tag), version, newVersion).getValue();
    }

    public <T> Dynamic<T> updateToCurrentVersion(DataFixer fixer, Dynamic<T> input, int version) { return update(fixer, input, version, currentVersion()); }

    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) { return update(fixer, tag, version, currentVersion()); }
}
