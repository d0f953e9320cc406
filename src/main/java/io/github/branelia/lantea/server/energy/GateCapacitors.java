package io.github.branelia.lantea.server.energy;

import io.github.branelia.lantea.core.energy.GateCapacitor;
import io.github.branelia.lantea.core.id.GateId;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The charge held in every gate's dial capacitor, saved with the world.
 *
 * <p>Only the charge is stored, never a fill level.
 *
 * <p>Independent of {@link RememberedFeeds}, which remembers <em>what kind</em> of feed a gate
 * reads.
 */
public class GateCapacitors extends SavedData {

    private static final String NAME = "lantea_gate_capacitors";
    private static final String KEY_GATES = "Gates";

    private final Map<UUID, Long> stored = new HashMap<>();

    /**
     * @param server a live server
     * @return the server-wide capacitor levels, loading them from the save on first use
     */
    public static GateCapacitors of(MinecraftServer server) {
        // Held in the overworld's data storage, so a single record covers gates in every
        // dimension.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(GateCapacitors::new, (tag, registries) -> load(tag)), NAME);
    }

    private static GateCapacitors load(CompoundTag tag) {
        GateCapacitors capacitors = new GateCapacitors();
        CompoundTag gates = tag.getCompound(KEY_GATES);
        for (String key : gates.getAllKeys()) {
            try {
                // Each value passes through GateCapacitor.clamp before it is held. getLong reads a
                // missing or non-numeric entry as 0.
                capacitors.stored.put(UUID.fromString(key), GateCapacitor.clamp(gates.getLong(key)));
            } catch (IllegalArgumentException ignored) {
                // skip a malformed gate id
            }
        }
        return capacitors;
    }

    /** @return whether a capacitor level was ever recorded for this gate */
    public boolean known(GateId gate) {
        // This tells a gate recorded at zero apart from one never recorded, since get and stored
        // read both as 0.
        return stored.containsKey(gate.value());
    }

    /** @return this gate's live capacitor, empty for one never seen */
    public GateCapacitor get(GateId gate) {
        // A new GateCapacitor is built on each call. Changes persist only when passed back through
        // put.
        return new GateCapacitor(stored.getOrDefault(gate.value(), 0L));
    }

    /** @return what this gate's capacitor holds, in EU */
    public long stored(GateId gate) {
        return stored.getOrDefault(gate.value(), 0L);
    }

    /**
     * Records a gate's capacitor and saves only when the level changed, so a steady tick writes
     * nothing.
     */
    public void put(GateId gate, GateCapacitor capacitor) {
        Long before = stored.put(gate.value(), capacitor.stored());
        // A first record, where before is null, always marks the data for saving.
        if (before == null || before != capacitor.stored()) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag gates = new CompoundTag();
        stored.forEach((id, eu) -> gates.putLong(id.toString(), eu));
        tag.put(KEY_GATES, gates);
        return tag;
    }
}
