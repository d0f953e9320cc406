package io.github.branelia.lantea.server.registry;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.registry.GateRegistry;
import io.github.branelia.lantea.core.registry.InMemoryGateRegistry;
import io.github.branelia.lantea.core.registry.RegistrationFailure;
import io.github.branelia.lantea.core.registry.RegistrationResult;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Stores the registered and destroyed gates of the server as saved data of the
 * overworld.
 *
 * <p>The file is versioned through {@link RegistryCodec}. A schema it cannot
 * read switches the registry to read-only, and the original file is written
 * back unchanged.</p>
 */
public final class PersistentGateRegistry extends SavedData implements GateRegistry {

    /** The saved data name, {@code lantea_gate_registry.dat} on disk. */
    public static final String FILE_ID = "lantea_gate_registry";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Every change made through the in-memory registry marks this data dirty so it gets saved.
     */
    private final InMemoryGateRegistry gates = new InMemoryGateRegistry(this::setDirty);

    /** The stored file has an unsupported schema: never write over it. */
    private boolean readOnly;
    /** A copy of the unsupported file, kept so that saving writes it back untouched. */
    private CompoundTag preserved;

    /** Retrieves the registry, loading it from disk if necessary. */
    public static PersistentGateRegistry get(MinecraftServer server) {
        // There is one instance per server, kept in the overworld's data storage whatever
        // dimension a gate is in.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PersistentGateRegistry::new, PersistentGateRegistry::read),
                FILE_ID);
    }

    private static PersistentGateRegistry read(CompoundTag tag, HolderLookup.Provider registries) {
        PersistentGateRegistry registry = new PersistentGateRegistry();
        try {
            RegistryCodec.LoadResult result = RegistryCodec.load(tag);
            for (GateRecord record : result.records()) {
                // Registering loaded records marks the data dirty; the setDirty call further down
                // overrides that.
                RegistrationResult outcome = registry.gates.register(record);
                if (outcome instanceof RegistrationResult.Rejected rejected) {
                    // A rejected record is dropped but not counted in skipped, so on its own it
                    // does not cause a rewrite.
                    LOGGER.error("Dropping stored gate {} at {}: {}", record.id(), record.location(), rejected.failure());
                }
            }
            // Destroyed gates are restored too, so their identities and
            // addresses stay held across restarts.
            for (GateRecord gone : result.retired()) {
                // Destroyed gates are restored after the live ones, so a conflict with a live gate
                // drops the destroyed one.
                if (!registry.gates.restoreRetired(gone)) {
                    LOGGER.error("Dropping the stored destroyed gate {}: its identity or address is held",
                            gone.id());
                }
            }
            if (result.skipped() > 0) {
                LOGGER.error("Dropped {} damaged gate registration(s) while loading", result.skipped());
            }
            // Only stay dirty if damaged entries were dropped and must be written out.
            registry.setDirty(result.skipped() > 0);
        } catch (RegistryCodec.UnsupportedSchemaException e) {
            registry.readOnly = true;
            // The tag is copied so later changes to the loaded tag do not alter what is written
            // back.
            registry.preserved = tag.copy();
            registry.setDirty(false);
            LOGGER.error("Gate registry is read-only: {}. The stored file is left untouched. Gates will not register or unregister until this is resolved.",
                    e.getMessage());
        }
        return registry;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (readOnly) {
            // The file goes back exactly as it was loaded.
            return preserved == null ? tag : preserved.copy();
        }
        return RegistryCodec.save(gates.allRecords(), gates.retiredRecords());
    }

    /** @return {@code true} if a file with an unsupported schema is being protected. */
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public RegistrationResult register(GateRecord record) {
        // In read-only mode writes are refused, while reads are still answered from the in-memory
        // registry, which stays empty.
        if (readOnly) return new RegistrationResult.Rejected(RegistrationFailure.REGISTRY_READ_ONLY);
        return gates.register(record);
    }

    @Override
    public boolean unregister(GateId id) {
        if (readOnly) return false;
        return gates.unregister(id);
    }

    @Override
    public Optional<GateRecord> byId(GateId id) {
        return gates.byId(id);
    }

    @Override
    public Optional<GateRecord> byAddress(GateAddress address) {
        return gates.byAddress(address);
    }

    @Override
    public boolean isAddressTaken(GateAddress address) {
        return gates.isAddressTaken(address);
    }

    @Override
    public Optional<GateRecord> holderOf(GateAddress address) {
        return gates.holderOf(address);
    }

    @Override
    public Collection<GateRecord> all() {
        return gates.all();
    }

    @Override
    public boolean retire(GateId id) {
        if (readOnly) return false;
        return gates.retire(id);
    }

    @Override
    public Optional<GateRecord> retiredHolderOf(GateAddress address) {
        return gates.retiredHolderOf(address);
    }

    @Override
    public Optional<GateRecord> retired(GateId id) {
        return gates.retired(id);
    }

    @Override
    public Optional<GateRecord> unretire(GateId id) {
        // In read-only mode nothing can be brought back, so a destroyed gate's controller is
        // treated as unknown.
        if (readOnly) return Optional.empty();
        return gates.unretire(id);
    }
}
