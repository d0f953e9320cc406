package io.github.branelia.lantea.server.outpost;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** World-wide record of outpost finds and of places that were searched in vain. */
public class OutpostFinds extends SavedData {

    private static final String NAME = "lantea_outpost_finds";

    private static final String KEY_FOUND = "Found";

    private static final String KEY_PLACES = "Places";

    private static final String KEY_VERSION = "Version";

    private static final int VERSION = 2;

    /** The pieces that have been found. */
    private final Set<String> found = new HashSet<>();

    /** The places that were searched and gave up nothing. */
    private final Set<Long> places = new HashSet<>();

    public static OutpostFinds of(MinecraftServer server) {
        // Stored in the overworld's data storage under NAME, so one record covers every dimension
        // of the server.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(OutpostFinds::new, (tag, lookup) -> load(tag)), NAME);
    }

    private static OutpostFinds load(CompoundTag tag) {
        OutpostFinds finds = new OutpostFinds();
        CompoundTag found = tag.getCompound(KEY_FOUND);
        // Found pieces are saved as the keys of a compound; only the key set is read back.
        for (String piece : found.getAllKeys()) {
            finds.found.add(piece);
        }
        for (long place : tag.getLongArray(KEY_PLACES)) {
            finds.places.add(place);
        }
        return finds;
    }

    /** Has this place already been searched in vain? */
    public boolean placeGaveUp(long place) {
        return places.contains(place);
    }

    /** The place has been searched in vain. */
    public void markPlace(long place) {
        // setDirty only when the set actually grew, so marking the same place twice does not cause
        // another save.
        if (places.add(place)) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        CompoundTag found = new CompoundTag();
        for (String piece : this.found) {
            // The value is a placeholder; load looks only at the keys.
            found.putBoolean(piece, true);
        }
        tag.put(KEY_FOUND, found);
        // Places are written as a flat long array; its order follows set iteration and carries no
        // meaning.
        tag.putLongArray(KEY_PLACES, places.stream().mapToLong(Long::longValue).toArray());
        tag.putInt(KEY_VERSION, VERSION);
        return tag;
    }
}
