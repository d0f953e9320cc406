package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.core.jumper.JumperName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data in the overworld remembering where each known Jumper was last seen, along with
 * its number and name.
 */
public final class JumperSightings extends SavedData {

    /**
     * One record for the whole server, kept in the overworld's data storage under this name.
     */
    private static final String NAME = "lantea_jumpers";
    /** The save format version written out. */
    private static final int VERSION = 3;

    /** Sightings moved less than this on every axis are not rewritten. */
    private static final double MOVED = 1.0;

    public record Sighting(String dimension, double x, double y, double z) {}

    private final Map<UUID, Sighting> seen = new HashMap<>();
    /** Each jumper's number. */
    private final Map<UUID, Integer> numbers = new HashMap<>();
    /** The next number to hand out; numbers start at 2, and 1 is only given by giveFirst. */
    private static final int FIRST_GIVEN = 2;
    private int next = FIRST_GIVEN;
    /** Names of named jumpers; unnamed ones have no entry. */
    private final Map<UUID, String> names = new HashMap<>();

    private JumperSightings() {}

    static JumperSightings of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(JumperSightings::new, (tag, provider) -> read(tag)), NAME);
    }

    private static JumperSightings read(CompoundTag tag) {
        var sightings = new JumperSightings();
        var jumpers = tag.getList("Jumpers", Tag.TAG_COMPOUND);
        for (int i = 0; i < jumpers.size(); i++) {
            var e = jumpers.getCompound(i);
            // Entries without an Id are dropped.
            if (e.hasUUID("Id")) {
                sightings.seen.put(e.getUUID("Id"), new Sighting(
                        e.getString("Dimension"), e.getDouble("X"), e.getDouble("Y"), e.getDouble("Z")));
                // A missing Number reads as 0 and is left out, so the jumper gets a new number on
                // its next number call.
                if (e.getInt("Number") > 0) sightings.numbers.put(e.getUUID("Id"), e.getInt("Number"));
                // An empty name is the same as no name.
                if (!e.getString("Name").isEmpty()) sightings.names.put(e.getUUID("Id"), e.getString("Name"));
            }
        }
        // A missing Next reads as 0 and becomes 2; with numbers 1, 2 and 7 and Next 3, next ends
        // at 8.
        sightings.next = Math.max(FIRST_GIVEN, tag.getInt("Next"));
        // Keep the next number above every number already given.
        for (int n : sightings.numbers.values()) sightings.next = Math.max(sightings.next, n + 1);
        return sightings;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("Version", VERSION);
        tag.putInt("Next", next);
        var jumpers = new ListTag();
        seen.forEach((id, s) -> {
            var e = new CompoundTag();
            e.putUUID("Id", id);
            e.putString("Dimension", s.dimension());
            e.putDouble("X", s.x());
            e.putDouble("Y", s.y());
            e.putDouble("Z", s.z());
            // Only jumpers with a sighting are written; a number or name held without one is not
            // saved.
            if (numbers.containsKey(id)) e.putInt("Number", numbers.get(id));
            if (names.containsKey(id)) e.putString("Name", names.get(id));
            jumpers.add(e);
        });
        tag.put("Jumpers", jumpers);
        return tag;
    }

    public Optional<Sighting> get(UUID jumper) {
        return Optional.ofNullable(seen.get(jumper));
    }

    /** Records where the jumper is, unless it has barely moved since the last sighting. */
    static void saw(PuddleJumper jumper) {
        var server = jumper.getServer();
        if (server == null) return;
        var sightings = of(server);
        String dimension = jumper.level().dimension().location().toString();
        var was = sightings.seen.get(jumper.getUUID());
        // A change of dimension is always recorded, however small the move.
        if (was != null && was.dimension().equals(dimension)
                && Math.abs(was.x() - jumper.getX()) < MOVED
                && Math.abs(was.y() - jumper.getY()) < MOVED
                && Math.abs(was.z() - jumper.getZ()) < MOVED) return;
        sightings.seen.put(jumper.getUUID(), new Sighting(
                dimension, jumper.getX(), jumper.getY(), jumper.getZ()));
        sightings.setDirty();
    }

    /** Forgets a jumper that is gone, with its number and name. */
    static void lost(PuddleJumper jumper) {
        var server = jumper.getServer();
        if (server == null) return;
        // Number and name are dropped only for a jumper that had a sighting.
        if (of(server).seen.remove(jumper.getUUID()) != null) {
            of(server).numbers.remove(jumper.getUUID());
            of(server).names.remove(jumper.getUUID());
            of(server).setDirty();
        }
    }

    /** A jumper's name at this server, "" if it has none. */
    static String name(MinecraftServer server, UUID jumper) {
        // Without a server there is no name.
        return server == null ? "" : of(server).names.getOrDefault(jumper, "");
    }

    /** Judges a typed name against this jumper's number and name and the other jumpers' names. */
    static JumperName.Verdict judge(MinecraftServer server, UUID jumper, String typed) {
        var of = of(server);
        List<String> others = new ArrayList<>();
        // The jumper's own name is left out, so keeping it is not a clash.
        of.names.forEach((id, n) -> { if (!id.equals(jumper)) others.add(n); });
        return JumperName.judge(typed, number(server, jumper),
                of.names.getOrDefault(jumper, ""), others);
    }

    /** Stores a verdict: a new name, or removal of the name on reset. */
    static void name(MinecraftServer server, UUID jumper, JumperName.Verdict verdict) {
        var of = of(server);
        if (verdict.outcome() == JumperName.Outcome.NAMED) of.names.put(jumper, verdict.name());
        else if (verdict.outcome() == JumperName.Outcome.RESET) of.names.remove(jumper);
        of.setDirty();
    }

    /** Gives number 1 to this jumper unless another jumper already holds it. */
    public static boolean giveFirst(MinecraftServer server, UUID jumper) {
        var of = of(server);
        // Returns true again when this jumper already holds 1; giving 1 replaces its earlier
        // number, which is not reused.
        if (of.numbers.containsValue(1) && !Integer.valueOf(1).equals(of.numbers.get(jumper))) return false;
        of.numbers.put(jumper, 1);
        of.setDirty();
        return true;
    }

    /** A jumper's number at this server, given on first call; 0 without a server or before the
     *  jumper was seen. */
    static int number(MinecraftServer server, UUID jumper) {
        if (server == null) return 0;
        var sightings = of(server);
        Integer has = sightings.numbers.get(jumper);
        if (has != null) return has;
        // Only sighted jumpers get numbers, so saw must run first.
        if (!sightings.seen.containsKey(jumper)) return 0; // not reported yet: not known here
        // Hands out the current value and raises it, e.g. next 5 gives 5 and leaves 6; next never
        // falls and is saved, so a lost jumper's number is never given again.
        int given = sightings.next++;
        sightings.numbers.put(jumper, given);
        sightings.setDirty();
        return given;
    }
}
