// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

/**
 * Reads the global loot modifiers: the ids listed in every pack's data/neoforge/loot_modifiers/global_loot_modifiers.json
 * (a file with "replace": true drops the ids listed below it), each read from data/&lt;ns&gt;/loot_modifiers/&lt;path&gt;.json.
 */
public class LootModifierManager extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation INDEX = ResourceLocation.fromNamespaceAndPath("neoforge", "loot_modifiers/global_loot_modifiers.json");
    private static volatile LootModifierManager current;

    private Map<ResourceLocation, IGlobalLootModifier> modifiers = Map.of();

    /** The manager of the running server's data, or null before any data was loaded. */
    public static LootModifierManager current() { return current; }

    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        for (Resource index : manager.getResourceStack(INDEX)) {
            try (Reader reader = index.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) ids.clear();
                json.getAsJsonArray("entries").forEach(entry -> ids.add(ResourceLocation.parse(entry.getAsString())));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Could not read the global loot modifier list from {}", index.sourcePackId(), e);
            }
        }
        Map<ResourceLocation, JsonElement> read = new LinkedHashMap<>();
        for (ResourceLocation id : ids) {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "loot_modifiers/" + id.getPath() + ".json");
            Optional<Resource> resource = manager.getResource(file);
            if (resource.isEmpty()) {
                LOGGER.warn("Global loot modifier {} is listed but has no file", id);
                continue;
            }
            try (Reader reader = resource.get().openAsReader()) {
                read.put(id, JsonParser.parseReader(reader));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Could not read global loot modifier {}", id, e);
            }
        }
        return read;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> read, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, IGlobalLootModifier> decoded = new LinkedHashMap<>();
        // In this stub, each file is parsed with plain JsonOps, so a neoforge:conditions entry on
        // a modifier file is not evaluated; NeoForge reads these files with condition-aware ops.
        read.forEach((id, json) -> IGlobalLootModifier.DIRECT_CODEC.parse(JsonOps.INSTANCE, json)
                .resultOrPartial(error -> LOGGER.warn("Could not decode global loot modifier {}: {}", id, error))
                .ifPresent(modifier -> decoded.put(id, modifier)));
        modifiers = Map.copyOf(decoded);
        current = this;
        LOGGER.info("Loaded {} global loot modifiers", modifiers.size());
    }

    public Collection<IGlobalLootModifier> getAllLootMods() { return new ArrayList<>(modifiers.values()); }

    public List<ResourceLocation> getIds() { return List.copyOf(modifiers.keySet()); }
}
