package io.github.branelia.lantea.server.people;

import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.entity.people.Folk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Who lives in a village.
 *
 * <p>Each settler has a place. The first settler of a place is brought in as soon as its spot is
 * loaded; when a settler dies or is taken away, a replacement comes once a full rhythm has passed
 * and no player is near enough to see it appear.
 */
public final class Census extends SavedData {

    private static final int VERSION = 1;

    /** How often, in ticks, loaded villages are counted. */
    private static final int CENSUS_TICKS = 100;

    /** A replacement does not appear within this distance of a living player. */
    private static final double UNSEEN = 24.0;

    private final Folk folk;

    private static final class Place {
        /** Whoever lives here now. */
        @Nullable
        UUID living;

        /** Gametime of the last death in the place, or -1. */
        long diedAt = -1;

        /** 0 for first-generation settlers; replacements count up. */
        int generation;
    }

    /**
     * Keyed by settler slot; a place entry exists only once someone has been spawned there.
     */
    private final Map<Integer, Place> places = new HashMap<>();

    /** How many people this village has. */
    private int roster;

    private Census(Folk folk) {
        this.folk = folk;
        this.roster = folk.roster();
    }

    /**
     * One Census per people, kept in that people's level under the name folk.census().
     */
    private static Census of(ServerLevel level, Folk folk) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(() -> new Census(folk),
                        (tag, lookup) -> read(folk, tag)),
                folk.census());
    }

    // === The loop ===

    public static void onLevelTick(LevelTickEvent.Post event) {
        // Runs on server levels only, once every 100 game ticks.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % CENSUS_TICKS != 0) {
            return;
        }
        now(level);
    }

    /** Run the census for the village of this world, right now. */
    public static void now(ServerLevel level) {
        Peoples.of(level.dimension()).ifPresent(folk ->
                folk.town(level).ifPresent(town -> of(level, folk).census(level, town)));
    }

    /** Marks a settler's place as emptied when the settler dies in its own world. */
    public static void onDeath(LivingDeathEvent event) {
        // Only a settler dying in its own people's world with a place of zero or more empties it;
        // a death anywhere else leaves the place occupied.
        if (event.getEntity() instanceof TownsfolkEntity settler
                && settler.level() instanceof ServerLevel level
                && level.dimension().equals(settler.folk().world())
                && settler.place() >= 0) {
            of(level, settler.folk()).died(settler.place(), settler.getUUID(), level.getGameTime());
        }
    }

    /**
     * A settler taken out of the world as saved data.
     *
     * <p>Its place is marked as emptied, as if it had died, so that it can be filled again.
     */
    public static void taken(MinecraftServer server, CompoundTag saved) {
        // Saved data without a UUID or with a missing or negative Place is ignored.
        if (!saved.hasUUID("UUID") || !saved.contains("Place") || saved.getInt("Place") < 0) {
            return;
        }
        String type = saved.getString("id");
        for (Folk folk : Peoples.ALL) {
            // The saved entity id is matched against each people's type in Peoples.ALL order. The
            // first match ends the search, even when its world is not loaded.
            if (BuiltInRegistries.ENTITY_TYPE.getKey(folk.type()).toString().equals(type)) {
                ServerLevel level = server.getLevel(folk.world());
                if (level != null) {
                    of(level, folk).died(saved.getInt("Place"), saved.getUUID("UUID"),
                            level.getGameTime());
                }
                return;
            }
        }
    }

    // === The census ===

    private void census(ServerLevel level, Town town) {
        for (Town.Settler settler : town.settlers()) {
            Place place = places.get(settler.slot());
            boolean first = place == null;
            // Open means a known place with nobody living in it and a recorded death. Storied
            // roles are never replaced.
            boolean open = !first && place.living == null && place.diedAt >= 0
                    && !settler.role().storied();
            if (!first && !open) {
                continue;
            }

            // An unloaded home is a home with nobody at it yet.
            BlockPos at = settler.at();
            // Left for a later census; the place record is untouched.
            if (!level.isPositionEntityTicking(at)) {
                continue;
            }

            if (open) {
                // Example: a death at tick 1000 with a rhythm of 24000 allows a replacement from
                // tick 25000 on.
                if (level.getGameTime() - place.diedAt < folk.rhythm().length()) {
                    continue; // Too soon after the death.
                }
                // A replacement never appears in front of a player.
                if (level.hasNearbyAlivePlayer(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, UNSEEN)) {
                    continue;
                }
            }

            int generation = first ? 0 : place.generation + 1;
            TownsfolkEntity heir = arrive(level, town, settler, generation);
            // A failed spawn leaves the place as it was, so the next census tries again.
            if (heir == null) {
                continue;
            }

            // A first place is recorded only after its settler was actually added.
            Place settled = first ? new Place() : place;
            settled.living = heir.getUUID();
            settled.diedAt = -1;
            settled.generation = generation;
            places.put(settler.slot(), settled);
            setDirty();
        }
    }

    /** Spawns a settler of the given generation at its place, or returns null if it could not be added. */
    @Nullable
    private TownsfolkEntity arrive(ServerLevel level, Town town, Town.Settler settler, int generation) {
        TownsfolkEntity heir = folk.type().create(level);
        if (heir == null) {
            return null;
        }
        BlockPos at = settler.at();
        // Centred on the block, facing a random direction.
        heir.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                level.random.nextFloat() * 360, 0);
        // Each new generation gets a different variant and seed.
        heir.become(settler.role(), settler.variant() + generation,
                settler.seed() + generation * 0x9E3779B97F4A7C15L);
        heir.settle(town.home(settler), town.reach(settler));
        heir.belong(settler.slot());
        // Null when the level refuses the entity, so the caller records nothing.
        return level.addFreshEntity(heir) ? heir : null;
    }

    private void died(int slot, UUID settler, long gameTime) {
        Place place = places.get(slot);
        // Only the occupant currently recorded empties the place; a report about an earlier or
        // different settler in the same slot is ignored.
        if (place != null && settler.equals(place.living)) {
            place.living = null;
            place.diedAt = gameTime;
            setDirty();
        }
    }

    // === Persistence ===

    private static Census read(Folk folk, CompoundTag tag) {
        Census census = new Census(folk);
        // A missing Roster falls back to the people's default.
        census.roster = tag.contains("Roster") ? tag.getInt("Roster") : folk.roster();
        for (Tag element : tag.getList("Places", Tag.TAG_COMPOUND)) {
            CompoundTag saved = (CompoundTag) element;
            Place place = new Place();
            if (saved.hasUUID("Living")) {
                place.living = saved.getUUID("Living");
            }
            // A missing DiedAt reads as -1, meaning no death is recorded.
            place.diedAt = saved.contains("DiedAt") ? saved.getLong("DiedAt") : -1;
            // A missing Generation reads as 0. A missing Slot reads as 0, and when a slot appears
            // twice the later entry wins.
            place.generation = saved.getInt("Generation");
            census.places.put(saved.getInt("Slot"), place);
        }
        return census;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", VERSION);
        tag.putInt("Roster", roster);
        ListTag list = new ListTag();
        places.forEach((slot, place) -> {
            CompoundTag saved = new CompoundTag();
            saved.putInt("Slot", slot);
            if (place.living != null) {
                saved.putUUID("Living", place.living);
            }
            // DiedAt is always written, including -1, so a reload keeps the same value.
            saved.putLong("DiedAt", place.diedAt);
            saved.putInt("Generation", place.generation);
            list.add(saved);
        });
        tag.put("Places", list);
        return tag;
    }
}
