// Part of the stand-in for the game.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;

/** The advancements loaded from the data packs' advancement files. */
public class ServerAdvancementManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DIRECTORY = "advancement";
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {}

    /** Replaces the advancements with those read from their JSON files, by id; a file that does not read is logged and skipped. */
    public void load(Map<ResourceLocation, JsonElement> files) {
        advancements.clear();
        files.forEach((id, json) -> {
            try {
                advancements.put(id, new AdvancementHolder(id, read(GsonHelper.convertToJsonObject(json, "advancement"))));
            } catch (RuntimeException e) {
                LOGGER.error("Parsing error loading custom advancement {}: {}", id, e.getMessage());
            }
        });
        // An advancement whose parent is not loaded stays in the map here and is never laid out,
        // while the game drops it with a warning.
        for (AdvancementHolder advancement : advancements.values()) if (advancement.value().isRoot()) layOut(advancement, 0, new int[1]);
    }

    /**
     * Places the tree's advancements for the advancements screen: each a column right of its parent, a row for each
     * advancement without children, from the top, and a parent on its first child's row. Returns the advancement's row.
     */
    private int layOut(AdvancementHolder advancement, int column, int[] nextRow) {
        Integer row = null;
        for (AdvancementHolder child : advancements.values()) {
            if (!child.value().parent().filter(advancement.id()::equals).isPresent()) continue;
            int childRow = layOut(child, column + 1, nextRow);
            if (row == null) row = childRow;
        }
        if (row == null) row = nextRow[0]++;
        int at = row;
        advancement.value().display().ifPresent(display -> display.setLocation(column, at));
        return at;
    }

    /** Loads the advancement files of the packs: data/<namespace>/advancement/<path>.json becomes <namespace>:<path>. */
    public void reload(ResourceManager resources) {
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        resources.listResources(DIRECTORY, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(DIRECTORY.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                files.put(id, JsonParser.parseReader(reader));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
            }
        });
        load(files);
    }

    public void add(AdvancementHolder advancement) { advancements.put(advancement.id(), advancement); }

    private static Advancement read(JsonObject json) {
        Optional<ResourceLocation> parent = json.has("parent") ? Optional.of(ResourceLocation.parse(GsonHelper.getAsString(json, "parent"))) : Optional.empty();
        Optional<DisplayInfo> display = Optional.empty();
        if (json.has("display")) {
            JsonObject d = GsonHelper.getAsJsonObject(json, "display");
            // A missing title or description gives an empty component here, where the game rejects
            // the display; the icon it requires is not read.
            Component title = d.has("title") ? ComponentSerialization.fromJsonTree(d.get("title")) : Component.empty();
            Component description = d.has("description") ? ComponentSerialization.fromJsonTree(d.get("description")) : Component.empty();
            AdvancementType type = AdvancementType.valueOf(GsonHelper.getAsString(d, "frame", "task").toUpperCase(Locale.ROOT));
            Optional<ResourceLocation> background = d.has("background") ? Optional.of(ResourceLocation.parse(GsonHelper.getAsString(d, "background"))) : Optional.empty();
            display = Optional.of(new DisplayInfo(title, description, background, type, GsonHelper.getAsBoolean(d, "show_toast", true),
                    GsonHelper.getAsBoolean(d, "announce_to_chat", true), GsonHelper.getAsBoolean(d, "hidden", false)));
        }
        // Only the criterion names are kept: their triggers, which the game requires, and the
        // rewards are not read.
        List<String> criteria = json.has("criteria") ? new ArrayList<>(GsonHelper.getAsJsonObject(json, "criteria").keySet()) : List.of();
        AdvancementRequirements requirements;
        if (json.has("requirements")) {
            List<List<String>> groups = new ArrayList<>();
            for (JsonElement group : GsonHelper.getAsJsonArray(json, "requirements")) {
                List<String> names = new ArrayList<>();
                for (JsonElement name : GsonHelper.convertToJsonArray(group, "requirements")) names.add(name.getAsString());
                groups.add(names);
            }
            requirements = new AdvancementRequirements(groups);
        } else requirements = AdvancementRequirements.allOf(criteria);
        return new Advancement(parent, display, requirements, GsonHelper.getAsBoolean(json, "sends_telemetry_event", false));
    }

    @Nullable public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
}
