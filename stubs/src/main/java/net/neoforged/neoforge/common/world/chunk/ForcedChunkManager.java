// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Saves the tickets of every controller with the level, and brings them back when the level loads. */
public final class ForcedChunkManager {
    /**
     * In this stub, tickets go to saved data of their own under this name; NeoForge keeps them in
     * the vanilla forced-chunks saved data.
     */
    private static final String DATA_NAME = "neoforge_chunk_tickets";

    private ForcedChunkManager() {
    }

    /**
     * Called when a level loads: gives each registered controller the tickets it had saved in this level, lets
     * its validation callback drop the unwanted ones, and keeps the rest loaded.
     */
    public static void reinstatePersistentChunks(ServerLevel level) {
        Saved saved = saved(level);
        for (TicketController controller : TicketController.getControllers().values()) {
            Map<Object, TicketSet> owners = saved.byController.getOrDefault(controller.id().toString(), Map.of());
            controller.reinstate(level, owners);
            controller.validateTickets(level);
        }
    }

    /** Writes the owner's current tickets for the controller into the level's saved data. */
    static void record(ServerLevel level, TicketController controller, Object owner, TicketSet set) {
        Saved saved = saved(level);
        Map<Object, TicketSet> owners = saved.byController.computeIfAbsent(controller.id().toString(), k -> new LinkedHashMap<>());
        if (set == null || set.ticking().isEmpty() && set.nonTicking().isEmpty()) owners.remove(owner);
        else owners.put(owner, new TicketSet(new LongOpenHashSet(set.nonTicking()), new LongOpenHashSet(set.ticking())));
        saved.setDirty();
    }

    private static Saved saved(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Saved::new, Saved::load), DATA_NAME);
    }

    private static final class Saved extends SavedData {
        private final Map<String, Map<Object, TicketSet>> byController = new HashMap<>();

        static Saved load(CompoundTag tag, HolderLookup.Provider registries) {
            Saved saved = new Saved();
            for (String id : tag.getAllKeys()) {
                Map<Object, TicketSet> owners = new LinkedHashMap<>();
                ListTag list = tag.getList(id, Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag entry = list.getCompound(i);
                    Object owner = entry.hasUUID("Entity") ? (Object) entry.getUUID("Entity") : BlockPos.of(entry.getLong("Block"));
                    owners.put(owner, new TicketSet(new LongOpenHashSet(entry.getLongArray("Chunks")), new LongOpenHashSet(entry.getLongArray("TickingChunks"))));
                }
                saved.byController.put(id, owners);
            }
            return saved;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            byController.forEach((id, owners) -> {
                ListTag list = new ListTag();
                owners.forEach((owner, set) -> {
                    CompoundTag entry = new CompoundTag();
                    if (owner instanceof UUID uuid) entry.putUUID("Entity", uuid);
                    else entry.putLong("Block", ((BlockPos) owner).asLong());
                    entry.putLongArray("Chunks", set.nonTicking().toLongArray());
                    entry.putLongArray("TickingChunks", set.ticking().toLongArray());
                    list.add(entry);
                });
                tag.put(id, list);
            });
            return tag;
        }
    }
}
