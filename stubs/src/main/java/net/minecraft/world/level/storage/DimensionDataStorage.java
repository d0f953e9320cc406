// Part of the stand-in for the game.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** The saved data of a level, by name: created or read from its file through the factory, and written back on save. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path getDataFile(String name) { return dataFolder.resolve(name + ".dat"); }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            data = readSavedData(factory, name);
            cache.put(name, data);
        }
        return (T) data;
    }

    @Nullable
    private <T extends SavedData> T readSavedData(SavedData.Factory<T> factory, String name) {
        Path file = getDataFile(name);
        if (!Files.exists(file)) return null;
        // A file that fails to read throws here; the game logs the error and treats the data as
        // absent, and it also upgrades old files by the factory's data fix type, which this
        // ignores.
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    public void save() {
        cache.forEach((name, data) -> {
            if (data != null) data.save(getDataFile(name), registries);
        });
    }
}
