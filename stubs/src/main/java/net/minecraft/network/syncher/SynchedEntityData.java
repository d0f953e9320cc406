// Part of the stand-in for the game.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final SyncedDataHolder entity;
    private final DataItem<?>[] items;
    private boolean dirty;

    SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] items) {
        this.entity = entity;
        this.items = items;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(owner)) {
            id = ID_COUNTS.get(owner) + 1;
        } else {
            int parent = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    parent = ID_COUNTS.get(c) + 1;
                    break;
                }
            }
            id = parent;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_COUNTS.put(owner, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        DataItem<?> item = key.id() < items.length ? items[key.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value id " + key.id() + " is not defined for " + entity);
        return (DataItem<T>) item;
    }

    public boolean hasItem(EntityDataAccessor<?> key) { return key.id() < items.length && items[key.id()] != null; }

    public <T> T get(EntityDataAccessor<T> key) { return getItem(key).value; }

    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    public boolean isDirty() { return dirty; }

    /** The values set since the last pack, copied as they would be sent; the dirty marks are cleared. */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> packed = new ArrayList<>();
        // When nothing is dirty, this stub gives an empty list, while the game's packDirty returns
        // null.
        if (!dirty) return packed;
        for (DataItem<?> item : items) {
            if (item != null && item.dirty) {
                item.dirty = false;
                packed.add(item.value());
            }
        }
        dirty = false;
        return packed;
    }

    /** The values that differ from those the entity was made with, copied as they would be sent. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> packed = new ArrayList<>();
        // When no value differs from its initial one, this stub gives an empty list, where the
        // game returns null.
        for (DataItem<?> item : items) if (item != null && !Objects.equals(item.initialValue, item.value)) packed.add(item.value());
        return packed;
    }

    /** Takes the values the other side sent, telling the entity of each. */
    public void assignValues(List<DataValue<?>> values) {
        // The game, after this loop, also hands the whole list to a list overload of
        // onSyncedDataUpdated, which this stub's holder does not have.
        for (DataValue<?> value : values) assign(value);
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(DataValue<T> value) {
        // Here an id with no item is skipped and the sent serializer is never compared with the
        // item's. The game throws in both cases.
        if (value.id() >= items.length || items[value.id()] == null) return;
        DataItem<T> item = (DataItem<T>) items[value.id()];
        item.value = value.serializer().copy(value.value());
        entity.onSyncedDataUpdated(item.accessor);
    }

    /** One value as sent: its id, its serializer and a copy of the value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    public boolean isEmpty() {
        for (DataItem<?> item : items) if (item != null) return false;
        return true;
    }

    static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        DataValue<T> value() { return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value)); }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            items.put(key.id(), new DataItem<>(key, value));
            return this;
        }

        public SynchedEntityData build() {
            int size = 0;
            for (int id : items.keySet()) size = Math.max(size, id + 1);
            DataItem<?>[] array = new DataItem<?>[size];
            // Ids never defined are left as null slots here, while the game's build throws an
            // IllegalStateException for any id it was not given.
            items.forEach((id, item) -> array[id] = item);
            return new SynchedEntityData(entity, array);
        }
    }
}
