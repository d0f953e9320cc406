// Part of the stand-in for the game.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * The tags of every registry, as read from the data packs' tag files (data/NAMESPACE/tags/REGISTRY/PATH.json). Each tag
 * keeps its raw entries ("ns:id" or "#ns:tag"); nested tags are expanded when the members are asked for.
 */
public final class TagStore {
    private static final Map<ResourceLocation, Map<ResourceLocation, List<String>>> TAGS = new ConcurrentHashMap<>();
    private static final Map<TagKey<?>, Set<ResourceLocation>> RESOLVED = new ConcurrentHashMap<>();

    private TagStore() {
    }

    public static void clear() {
        TAGS.clear();
        RESOLVED.clear();
    }

    /** Adds entries to a tag ({@code replace} drops what it had). Entries are ids, or "#" and a tag id. */
    public static void bind(ResourceLocation registry, ResourceLocation tag, Collection<String> entries, boolean replace) {
        Map<ResourceLocation, List<String>> tags = TAGS.computeIfAbsent(registry, k -> new ConcurrentHashMap<>());
        tags.compute(tag, (k, old) -> {
            List<String> out = old == null || replace ? new ArrayList<>() : new ArrayList<>(old);
            for (String entry : entries) if (!out.contains(entry)) out.add(entry);
            return List.copyOf(out);
        });
        RESOLVED.clear();
    }

    public static void bind(TagKey<?> tag, Collection<ResourceLocation> members) {
        bind(tag.registry().location(), tag.location(), members.stream().map(ResourceLocation::toString).toList(), false);
    }

    public static boolean exists(TagKey<?> tag) {
        Map<ResourceLocation, List<String>> tags = TAGS.get(tag.registry().location());
        return tags != null && tags.containsKey(tag.location());
    }

    public static Set<ResourceLocation> members(TagKey<?> tag) {
        return RESOLVED.computeIfAbsent(tag, key -> {
            Set<ResourceLocation> out = new LinkedHashSet<>();
            collect(key.registry().location(), key.location(), out, new HashSet<>());
            return Collections.unmodifiableSet(out);
        });
    }

    public static boolean contains(TagKey<?> tag, ResourceLocation id) { return members(tag).contains(id); }

    public static <T> Stream<TagKey<T>> tagsOf(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        Map<ResourceLocation, List<String>> tags = TAGS.get(registry.location());
        if (tags == null) return Stream.empty();
        return tags.keySet().stream().map(tag -> TagKey.create(registry, tag)).filter(tag -> contains(tag, id));
    }

    public static <T> Stream<TagKey<T>> tags(ResourceKey<? extends Registry<T>> registry) {
        Map<ResourceLocation, List<String>> tags = TAGS.get(registry.location());
        return tags == null ? Stream.empty() : tags.keySet().stream().map(tag -> TagKey.create(registry, tag));
    }

    private static void collect(ResourceLocation registry, ResourceLocation tag, Set<ResourceLocation> out, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        Map<ResourceLocation, List<String>> tags = TAGS.get(registry);
        List<String> entries = tags == null ? null : tags.get(tag);
        // A nested tag with no file, or one already seen in this walk, adds nothing and raises no
        // error here, while the game's tag loader reports a missing required nested tag and leaves
        // the tag that refers to it out.
        if (entries == null) return;
        for (String entry : entries) {
            if (entry.startsWith("#")) {
                ResourceLocation nested = ResourceLocation.tryParse(entry.substring(1));
                if (nested != null) collect(registry, nested, out, seen);
            } else {
                ResourceLocation id = ResourceLocation.tryParse(entry);
                if (id != null) out.add(id);
            }
        }
    }

    /** Reads every tag file of the packs (data/NAMESPACE/tags/REGISTRY.../PATH.json), each pack's in pack order. */
    public static void load(ResourceManager data) {
        data.listResourceStacks("tags", id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    loadFile(file, reader);
                } catch (IOException e) {
                    throw new IllegalStateException("Could not read the tag file " + file, e);
                }
            }
        });
    }

    private static void loadFile(ResourceLocation file, Reader reader) {
        String relative = file.getPath().substring("tags/".length(), file.getPath().length() - ".json".length());
        // the registry folder is one segment ("block") or two under "worldgen" ("worldgen/biome")
        int cut = relative.startsWith("worldgen/") ? relative.indexOf('/', "worldgen/".length()) : relative.indexOf('/');
        if (cut < 0) return;
        ResourceLocation registry = ResourceLocation.tryParse(relative.substring(0, cut));
        ResourceLocation tag = ResourceLocation.tryBuild(file.getNamespace(), relative.substring(cut + 1));
        if (registry == null || tag == null) return;
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        boolean replace = json.has("replace") && json.get("replace").getAsBoolean();
        List<String> entries = new ArrayList<>();
        if (json.has("values")) {
            for (JsonElement value : json.getAsJsonArray("values")) {
                // An object entry counts by its id alone and its required flag is not read, while
                // the game skips a missing optional entry and fails the tag on a missing required
                // one.
                entries.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
            }
        }
        bind(registry, tag, entries, replace);
    }
}
