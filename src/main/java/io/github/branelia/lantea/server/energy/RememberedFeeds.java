package io.github.branelia.lantea.server.energy;

import io.github.branelia.lantea.core.energy.FeedKind;
import io.github.branelia.lantea.core.energy.GateFeed;
import io.github.branelia.lantea.core.id.GateId;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Each gate's last known power feed, saved with the world.
 */
public class RememberedFeeds extends SavedData {

    private static final String NAME = "lantea_gate_feeds";
    private static final String KEY_GATES = "Gates";
    private static final String KEY_KIND = "Kind";
    private static final String KEY_STORED = "Stored";
    private static final String KEY_CAPACITY = "Capacity";

    private final Map<UUID, GateFeed> feeds = new HashMap<>();

    /**
     * @param server a live server
     * @return the server-wide record, loading it from the save on first use
     */
    public static RememberedFeeds of(MinecraftServer server) {
        // Held in the overworld's data storage, so a single record covers every dimension.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(RememberedFeeds::new, (tag, registries) -> load(tag)), NAME);
    }

    private static RememberedFeeds load(CompoundTag tag) {
        RememberedFeeds remembered = new RememberedFeeds();
        CompoundTag gates = tag.getCompound(KEY_GATES);
        for (String key : gates.getAllKeys()) {
            CompoundTag feed = gates.getCompound(key);
            try {
                // Only IllegalArgumentException is caught. An entry that throws it is skipped and
                // the rest still load.
                remembered.feeds.put(UUID.fromString(key), new GateFeed(
                        FeedKind.of(feed.getInt(KEY_KIND)), feed.getLong(KEY_STORED), feed.getLong(KEY_CAPACITY)));
            } catch (IllegalArgumentException ignored) {
                // skip a malformed gate id
            }
        }
        return remembered;
    }

    /**
     * Records what a gate was just seen to draw from, saving only when it changed so a steady
     * feed writes nothing. An asleep reading is never recorded.
     */
    public void remember(GateId gate, GateFeed feed) {
        // Because ASLEEP is skipped, a gate whose controller is absent keeps its last real feed. A
        // feed equal to the stored one writes nothing.
        if (feed.kind() == FeedKind.ASLEEP || feed.equals(feeds.get(gate.value()))) {
            return;
        }
        feeds.put(gate.value(), feed);
        setDirty();
    }

    /**
     * @param gate the gate id
     * @return its last known feed, empty when it has never been seen
     */
    public Optional<GateFeed> recall(GateId gate) {
        return Optional.ofNullable(feeds.get(gate.value()));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag gates = new CompoundTag();
        feeds.forEach((id, feed) -> {
            CompoundTag entry = new CompoundTag();
            // The kind is saved by ordinal and read back through FeedKind.of, so reordering
            // FeedKind constants changes what existing saves load as.
            entry.putInt(KEY_KIND, feed.kind().ordinal());
            entry.putLong(KEY_STORED, feed.stored());
            entry.putLong(KEY_CAPACITY, feed.capacity());
            gates.put(id.toString(), entry);
        });
        tag.put(KEY_GATES, gates);
        return tag;
    }
}
