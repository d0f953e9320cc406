/*
 * Keeps active gate records plus a parallel set of retired ones, each indexed by id and by
 * address. Retired records keep their addresses reserved, so `register` and `restoreRetired`
 * reject any id or address found in either set. Every public mutator except `restoreRetired` runs
 * the `onChange` callback after changing state.
 */
package io.github.branelia.lantea.core.registry;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateRecord;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class InMemoryGateRegistry implements GateRegistry {

    /**
     * Insertion order is kept, so `all` and `allRecords` list records in registration order.
     */
    private final Map<GateId,GateRecord> byId = new LinkedHashMap<>();
    private final Map<GateAddress,GateId> byAddress = new HashMap<>();

    /**
     * Retired records stay here until `unretire`, which blocks their ids and addresses from reuse.
     */
    private final Map<GateId,GateRecord> retired = new LinkedHashMap<>();
    private final Map<GateAddress,GateId> retiredByAddress = new HashMap<>();

    private final Runnable onChange;

    public InMemoryGateRegistry() { this(() -> {}); }

    public InMemoryGateRegistry(Runnable onChange) {
        this.onChange = Objects.requireNonNull(onChange, "onChange");
    }

    @Override
    public RegistrationResult register(GateRecord record) {
        Objects.requireNonNull(record, "record");
        // Checking `retired` means a retired id cannot be registered again until it is unretired.
        if (byId.containsKey(record.id()) || retired.containsKey(record.id()))
            return new RegistrationResult.Rejected(RegistrationFailure.DUPLICATE_ID);
        // Every address is checked before anything is written, so a rejected record leaves both
        // maps unchanged.
        for (GateAddress a : record.addresses())
            if (isAddressTaken(a))
                return new RegistrationResult.Rejected(RegistrationFailure.ADDRESS_TAKEN);
        byId.put(record.id(), record);
        for (GateAddress a : record.addresses()) byAddress.put(a, record.id());
        onChange.run();
        return new RegistrationResult.Registered(record);
    }

    @Override
    public boolean unregister(GateId id) {
        // Unlike `retire`, this frees the record's addresses immediately.
        GateRecord removed = byId.remove(id);
        if (removed == null) return false;
        for (GateAddress a : removed.addresses()) byAddress.remove(a);
        onChange.run();
        return true;
    }

    @Override public Optional<GateRecord> byId(GateId id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override public Optional<GateRecord> byAddress(GateAddress address) {
        GateId id = byAddress.get(address);
        GateRecord record = id == null ? null : byId.get(id);
        // Only assembled records are returned here, while `holderOf` returns the holder whether or
        // not it is assembled.
        return record != null && record.assembled() ? Optional.of(record) : Optional.empty();
    }

    @Override public boolean isAddressTaken(GateAddress address) {
        return byAddress.containsKey(address) || retiredByAddress.containsKey(address);
    }

    @Override public Optional<GateRecord> holderOf(GateAddress address) {
        GateId id = byAddress.get(address);
        return id == null ? Optional.empty() : Optional.ofNullable(byId.get(id));
    }

    @Override public Collection<GateRecord> all() {
        return byId.values().stream().filter(GateRecord::assembled).toList();
    }

    @Override
    public boolean retire(GateId id) {
        GateRecord removed = byId.get(id);
        if (removed == null) return false;
        // `unregister` runs `onChange` too, so a retire triggers the callback twice.
        unregister(id);
        // Retired copies are always stored as unassembled.
        keepRetired(removed.withAssembled(false));
        onChange.run();
        return true;
    }

    @Override
    public Optional<GateRecord> retiredHolderOf(GateAddress address) {
        GateId id = retiredByAddress.get(address);
        return id == null ? Optional.empty() : Optional.ofNullable(retired.get(id));
    }

    @Override public Optional<GateRecord> retired(GateId id) {
        return Optional.ofNullable(retired.get(id));
    }

    @Override
    public Optional<GateRecord> unretire(GateId id) {
        // Frees the addresses but does not reactivate the record. The caller gets the unassembled
        // record back and can pass it to `register`.
        GateRecord back = retired.remove(id);
        if (back == null) return Optional.empty();
        for (GateAddress a : back.addresses()) retiredByAddress.remove(a);
        onChange.run();
        return Optional.of(back);
    }

    /**
     * Applies the same conflict checks as `register`, but files the record straight into the
     * retired set and runs no callback. Returns false on any conflict.
     */
    public boolean restoreRetired(GateRecord record) {
        Objects.requireNonNull(record, "record");
        if (byId.containsKey(record.id()) || retired.containsKey(record.id())) return false;
        for (GateAddress a : record.addresses()) if (isAddressTaken(a)) return false;
        keepRetired(record.withAssembled(false));
        return true;
    }

    private void keepRetired(GateRecord record) {
        retired.put(record.id(), record);
        for (GateAddress a : record.addresses()) retiredByAddress.put(a, record.id());
    }

    /**
     * Snapshots that include unassembled records, unlike `all`.
     */
    public Collection<GateRecord> allRecords()        { return List.copyOf(byId.values()); }
    public Collection<GateRecord> retiredRecords() { return List.copyOf(retired.values()); }
    public int size()                      { return byId.size(); }
}
