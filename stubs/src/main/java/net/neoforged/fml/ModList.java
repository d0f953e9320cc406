// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The mods the loader loaded, by id. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    /** Called by the loader for each mod it loads. */
    public synchronized void add(ModContainer container) { containers.put(container.getModId(), container); }

    public synchronized boolean isLoaded(String modId) { return containers.containsKey(modId); }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public synchronized List<ModContainer> getSortedMods() { return Collections.unmodifiableList(new ArrayList<>(containers.values())); }

    public synchronized int size() { return containers.size(); }
}
