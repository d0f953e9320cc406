/*
 * Keeps, per traveller, a Standing and the gate last come through, stored in the overworld's saved
 * data so both survive restarts. Callers reach the single instance through the static of(server),
 * read a standing with of(server, traveller), which first brings it up to the current game day,
 * and write it back through change, which marks the data dirty. save merges both maps into one
 * Travellers list, and load rebuilds both maps from that list.
 */
package io.github.branelia.lantea.server.pxy887;

import io.github.branelia.lantea.core.pxy887.SpiritsAnger;
import io.github.branelia.lantea.core.pxy887.SpiritsAnger.Standing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Where each traveller stands with the Spirits, and the gate each came through, saved with the overworld.
 */
public final class SpiritsStandings extends SavedData {

    /**
     * The key the data is filed under in the overworld's storage; changing it leaves existing
     * saves unread.
     */
    private static final String NAME = "lantea_pxy887_spirits";

    private final Map<UUID, Standing> standings = new HashMap<>();
    /** The gate each traveller last came through into the village. */
    private final Map<UUID, UUID> cameThrough = new HashMap<>();

    public static SpiritsStandings of(MinecraftServer server) {
        // Returns the already-loaded instance when there is one, otherwise loads it from disk or
        // makes an empty one, so every dimension shares these standings.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(SpiritsStandings::new, (tag, registries) -> load(tag)), NAME);
    }

    public static long now(MinecraftServer server) {
        // The overworld's game time serves as the single clock for days and bars, whichever
        // dimension asks.
        return server.overworld().getGameTime();
    }

    /**
     * The standing of a traveller, brought up to the current game day.
     */
    public Standing of(MinecraftServer server, UUID traveller) {
        // floorDiv rounds down, so a time still inside a day always maps to that day's number.
        long day = Math.floorDiv(now(server), SpiritsAnger.DAY);
        // A traveller never recorded starts from Standing.NONE; the stored value itself is not
        // updated here.
        return standings.getOrDefault(traveller, Standing.NONE).on(day);
    }

    /** Replaces a traveller's current standing with the changed one and returns it. */
    public Standing change(MinecraftServer server, UUID traveller, UnaryOperator<Standing> change) {
        // The change sees the day-adjusted standing, and the result is stored and marked dirty
        // even if nothing differs.
        Standing next = change.apply(of(server, traveller));
        standings.put(traveller, next);
        setDirty();
        return next;
    }

    /** The gate the traveller last came through, if any. */
    public Optional<UUID> cameThrough(UUID traveller) {
        return Optional.ofNullable(cameThrough.get(traveller));
    }

    /** Records the gate the traveller came through, marking the data dirty only if it changed. */
    public void cameThrough(UUID traveller, UUID gate) {
        // put hands back the previous gate or null; a first record or a new gate marks dirty,
        // while the same gate again does not.
        if (!gate.equals(cameThrough.put(traveller, gate))) setDirty();
    }

    private static SpiritsStandings load(CompoundTag tag) {
        SpiritsStandings loaded = new SpiritsStandings();
        // Asking for compound entries only is what lets the cast below hold.
        for (Tag entry : tag.getList("Travellers", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) entry;
            // An entry without an Id cannot be keyed and is dropped.
            if (!one.hasUUID("Id")) continue;
            // Keys missing from an entry read back as zero or false.
            loaded.standings.put(one.getUUID("Id"), new Standing(one.getInt("Anger"), one.getLong("Day"),
                    one.getInt("Dug"), one.getLong("BarredUntil"), one.getInt("Rock"),
                    one.getInt("Ravens"), one.getInt("Wolves"), one.getInt("Mists"), one.getBoolean("Taken"),
                    one.getInt("Expulsions")));
            if (one.hasUUID("CameThrough")) loaded.cameThrough.put(one.getUUID("Id"), one.getUUID("CameThrough"));
        }
        return loaded;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Taking the union keeps a traveller who has only a gate and no standing.
        Set<UUID> everyone = new HashSet<>(standings.keySet());
        everyone.addAll(cameThrough.keySet());
        for (UUID id : everyone) {
            Standing standing = standings.getOrDefault(id, Standing.NONE);
            UUID gate = cameThrough.get(id);
            // travellers with nothing worth keeping are not saved
            if (standing.anger() == 0 && standing.dug() == 0 && standing.barredUntil() == 0
                    && standing.rock() == 0 && standing.expulsions() == 0 && gate == null) continue;
            CompoundTag one = new CompoundTag();
            one.putUUID("Id", id);
            one.putInt("Anger", standing.anger());
            one.putLong("Day", standing.day());
            one.putInt("Dug", standing.dug());
            one.putLong("BarredUntil", standing.barredUntil());
            one.putInt("Rock", standing.rock());
            one.putInt("Ravens", standing.ravens());
            one.putInt("Wolves", standing.wolves());
            one.putInt("Mists", standing.mists());
            one.putBoolean("Taken", standing.wasTaken());
            one.putInt("Expulsions", standing.expulsions());
            if (gate != null) one.putUUID("CameThrough", gate);
            list.add(one);
        }
        // The list is written whole each save, replacing the previous one.
        tag.put("Travellers", list);
        return tag;
    }
}
