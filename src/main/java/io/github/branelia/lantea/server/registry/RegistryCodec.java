package io.github.branelia.lantea.server.registry;

import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Serialises the gate registry to and from {@link CompoundTag}.
 *
 * <p>Kept free of any server or level types. {@link PersistentGateRegistry} only
 * adapts this to the Minecraft {@code SavedData} lifecycle.
 *
 * <p>The file carries a schema version. A non-empty file without one, or one that
 * declares a version this build does not read, must never be silently
 * reinterpreted or overwritten. Such files are reported as an
 * {@link UnsupportedSchemaException} instead.
 */
public final class RegistryCodec {

    /** The schema this codec writes. */
    public static final int SCHEMA_VERSION = 2;

    /**
     * The schema of {@code Retired}, versioned separately from the main schema.
     */
    public static final int RETIRED_VERSION = 1;

    private static final String KEY_VERSION = "Version";
    private static final String KEY_GATES = "Gates";
    private static final String KEY_ID = "Id";
    private static final String KEY_ADDRESS = "Address";
    private static final String KEY_OTHER_ADDRESSES = "OtherAddresses";
    private static final String KEY_DIMENSION = "Dimension";
    private static final String KEY_X = "X";
    private static final String KEY_Y = "Y";
    private static final String KEY_Z = "Z";
    private static final String KEY_ASSEMBLED = "Assembled";
    private static final String KEY_RETIRED = "Retired";
    private static final String KEY_RETIRED_VERSION = "RetiredVersion";

    private RegistryCodec() {
    }

    /** The loaded gates, the retired ones, and how many entries were damaged and dropped. */
    public record LoadResult(List<GateRecord> records, List<GateRecord> retired, int skipped) {

        /**
         * A result without retired gates, as for an empty file.
         */
        public LoadResult(List<GateRecord> records, int skipped) {
            this(records, List.of(), skipped);
        }
    }

    /**
     * Serialises a set of gates as the current schema, without retired gates.
     */
    public static CompoundTag save(Collection<GateRecord> records) {
        return save(records, List.of());
    }

    /**
     * Serialises a set of gates and the destroyed ones as the current schema.
     */
    public static CompoundTag save(Collection<GateRecord> records, Collection<GateRecord> retired) {
        CompoundTag tag = new CompoundTag();
        // Always written as the current schema, even when the file was read as version 1.
        tag.putInt(KEY_VERSION, SCHEMA_VERSION);

        ListTag gates = new ListTag();
        for (GateRecord record : records) {
            gates.add(saveRecord(record));
        }
        tag.put(KEY_GATES, gates);

        // Destroyed gates go into a separate list with its own version.
        if (!retired.isEmpty()) {
            ListTag gone = new ListTag();
            for (GateRecord record : retired) {
                gone.add(saveRecord(record));
            }
            // Without this key, load reads no retired list, since getInt gives 0 for a missing
            // key.
            tag.putInt(KEY_RETIRED_VERSION, RETIRED_VERSION);
            tag.put(KEY_RETIRED, gone);
        }
        return tag;
    }

    /**
     * Loads a set of gates. An empty tag yields an empty result; a non-empty one
     * without a version key is rejected.
     *
     * <p>Only versions 1 and 2 are read. Reading an unknown file as if it were a
     * compatible one would lose fields, and writing it back would destroy them.
     *
     * @throws UnsupportedSchemaException when the file carries no schema version or
     *                                    one this codec does not understand
     */
    public static LoadResult load(CompoundTag tag) throws UnsupportedSchemaException {
        // Only an int Version counts; a version stored under another tag type is treated as
        // missing.
        if (!tag.contains(KEY_VERSION, Tag.TAG_INT)) {
            // An empty tag has nothing stored yet, so it is not refused.
            if (tag.isEmpty()) {
                return new LoadResult(List.of(), 0);
            }
            throw new UnsupportedSchemaException("gate registry data carries no schema version");
        }
        int version = tag.getInt(KEY_VERSION);

        // Versions 1 and 2 share this reader; anything else is refused rather than guessed at.
        if (version != 1 && version != SCHEMA_VERSION) {
            throw new UnsupportedSchemaException("gate registry schema version " + version
                    + " was written by a different build; this one reads versions 1 and " + SCHEMA_VERSION);
        }

        // getList gives an empty list when the key is missing or holds another type, so such a
        // file loads with no gates.
        ListTag gates = tag.getList(KEY_GATES, Tag.TAG_COMPOUND);
        List<GateRecord> records = new ArrayList<>(gates.size());
        int skipped = 0;
        // Damaged entries are counted and left out instead of failing the whole load.
        for (int i = 0; i < gates.size(); i++) {
            GateRecord record = loadRecord(gates.getCompound(i));
            if (record == null) {
                skipped++;
            } else {
                records.add(record);
            }
        }

        List<GateRecord> retired = new ArrayList<>();
        // A Retired list under any other RetiredVersion, or none, is ignored rather than refused,
        // and its entries are not counted as skipped.
        if (tag.getInt(KEY_RETIRED_VERSION) == RETIRED_VERSION) {
            ListTag gone = tag.getList(KEY_RETIRED, Tag.TAG_COMPOUND);
            for (int i = 0; i < gone.size(); i++) {
                GateRecord record = loadRecord(gone.getCompound(i));
                if (record == null) {
                    skipped++;
                } else {
                    // A retired gate is never assembled.
                    retired.add(record.withAssembled(false));
                }
            }
        }
        // Immutable copies, so callers cannot change the loaded lists.
        return new LoadResult(List.copyOf(records), List.copyOf(retired), skipped);
    }

    /**
     * Thrown when a stored file declares an incompatible schema. It is checked, so
     * callers have to decide deliberately how to handle it.
     */
    public static final class UnsupportedSchemaException extends Exception {

        private static final long serialVersionUID = 1L;

        public UnsupportedSchemaException(String message) {
            super(message);
        }
    }

    private static CompoundTag saveRecord(GateRecord record) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(KEY_ID, record.id().value());
        // address() goes in Address and the rest of addresses() in OtherAddresses, so load
        // restores the same order with the same address first.
        tag.putString(KEY_ADDRESS, AddressCodec.format(record.address()));

        // Every further address keeps its glyph set in the formatted string, so
        // this needs no key of its own.
        ListTag others = new ListTag();
        // For a gate with a single address this sublist is empty; three addresses write two
        // others.
        for (GateAddress address : record.addresses().subList(1, record.addresses().size())) {
            others.add(StringTag.valueOf(AddressCodec.format(address)));
        }
        tag.put(KEY_OTHER_ADDRESSES, others);

        tag.putString(KEY_DIMENSION, record.location().dimension());
        tag.putInt(KEY_X, record.location().x());
        tag.putInt(KEY_Y, record.location().y());
        tag.putInt(KEY_Z, record.location().z());
        tag.putBoolean(KEY_ASSEMBLED, record.assembled());
        return tag;
    }

    /** Returns {@code null} for an entry that is too damaged to recover. */
    private static GateRecord loadRecord(CompoundTag tag) {
        // A missing id, address or dimension makes the entry unrecoverable; coordinates are not
        // checked and read as 0 when absent.
        if (!tag.hasUUID(KEY_ID)
                || !tag.contains(KEY_ADDRESS, Tag.TAG_STRING)
                || !tag.contains(KEY_DIMENSION, Tag.TAG_STRING)) {
            return null;
        }
        try {
            List<GateAddress> addresses = new ArrayList<>();
            // An unparseable first address drops the whole entry through the outer catch.
            addresses.add(AddressCodec.parse(tag.getString(KEY_ADDRESS)));

            // An unparseable further address, or a second one for a glyph set
            // already present, is skipped instead of dropping the whole entry.
            ListTag others = tag.getList(KEY_OTHER_ADDRESSES, Tag.TAG_STRING);
            for (int i = 0; i < others.size(); i++) {
                try {
                    GateAddress other = AddressCodec.parse(others.getString(i));
                    // The first address's glyph set always wins; among the others, the first one
                    // for each glyph set is kept.
                    if (addresses.stream().noneMatch(known -> known.glyphSet().equals(other.glyphSet()))) {
                        addresses.add(other);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }

            return new GateRecord(
                    new GateId(tag.getUUID(KEY_ID)),
                    addresses,
                    new GateLocation(
                            tag.getString(KEY_DIMENSION),
                            tag.getInt(KEY_X),
                            tag.getInt(KEY_Y),
                            tag.getInt(KEY_Z)),
                    // Entries without the flag count as assembled, so only an
                    // explicit "false" makes one incomplete.
                    !tag.contains(KEY_ASSEMBLED) || tag.getBoolean(KEY_ASSEMBLED));
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException while building the record marks the entry as damaged.
            return null;
        }
    }
}
