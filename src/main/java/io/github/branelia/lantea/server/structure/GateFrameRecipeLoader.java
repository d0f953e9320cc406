/*
 * Reads one JSON recipe per gate kind and structure part during the prepare phase of a data
 * reload, turns its steps into lists of needs and runs them through GateFrameRecipes.checked. The
 * resulting map is parked in a static field by apply and only installed once a server data load
 * has bound its tags, so needs naming tags can then be checked for contents. Installing it
 * notifies GateFrameBlockEntity and logs a warning for each need that nothing can fill. A file
 * that fails to parse or check is logged and left out, so its key is missing from the map.
 */
package io.github.branelia.lantea.server.structure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.blockentity.GateFrameBlockEntity;
import io.github.branelia.lantea.core.structure.GateFrameRecipes;
import io.github.branelia.lantea.core.structure.GateFrameSteps;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.StargateStructurePart;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.slf4j.Logger;

/**
 * Reads {@code data/lantea/lantea/gate_frame/<key>.json} for every gate kind and part on each data load. The reading is
 * held until the tags are in and only handed to {@link GateFrameRecipes} on the tags-updated event of a server data load.
 */
public final class GateFrameRecipeLoader extends SimplePreparableReloadListener<Map<String, List<List<GateFrameSteps.Need>>>> {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Joined with the key and ".json" under the lantea namespace, so key k is read from
     * lantea:lantea/gate_frame/k.json.
     */
    private static final String FOLDER = "lantea/gate_frame/";

    /** What this reload read, waiting for the tags; null once it has been set. */
    private static volatile @Nullable Map<String, List<List<GateFrameSteps.Need>>> waiting;

    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // A new loader is added on every reload-listener event; its state lives in the static
        // field, not the instance.
        event.addListener(new GateFrameRecipeLoader());
    }

    @Override
    protected Map<String, List<List<GateFrameSteps.Need>>> prepare(ResourceManager resources, ProfilerFiller profiler) {
        // A key is absent here both when no file exists and when its file was rejected.
        Map<String, List<List<GateFrameSteps.Need>>> recipes = new HashMap<>();
        for (GateKind kind : GateKind.values()) {
            for (StargateStructurePart part : StargateStructurePart.values()) {
                String key = GateFrameRecipes.key(kind, part);
                ResourceLocation file = ResourceLocation.fromNamespaceAndPath("lantea", FOLDER + key + ".json");
                Optional<Resource> resource = resources.getResource(file);
                if (resource.isEmpty()) {
                    continue;
                }
                // Any exception from parsing, from steps() or need() or from checked drops only
                // this key; the reader is closed either way.
                try (Reader reader = resource.get().openAsReader()) {
                    recipes.put(key, GateFrameRecipes.checked(steps(GsonHelper.parse(reader))));
                } catch (Exception e) {
                    LOGGER.error("Gate frame recipe {} is left out, the mod's own is used: {}", file, e.getMessage());
                }
            }
        }
        return recipes;
    }

    @Override
    protected void apply(Map<String, List<List<GateFrameSteps.Need>>> recipes, ResourceManager resources, ProfilerFiller profiler) {
        // Tags are not bound yet at this point, so the map waits; a later reload replaces a map
        // that was never consumed.
        waiting = recipes;
    }

    public static void onTagsUpdated(TagsUpdatedEvent event) {
        Map<String, List<List<GateFrameSteps.Need>>> recipes = waiting;
        // Tag updates with any other cause are ignored, and null means this load's map was already
        // installed.
        if (event.getUpdateCause() != TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD || recipes == null) {
            return;
        }
        // Cleared before installing, so a repeated tags event for the same load does not set the
        // recipes twice.
        waiting = null;
        GateFrameRecipes.set(recipes);
        GateFrameBlockEntity.dataRead();
        LOGGER.info("Read {} gate frame recipes", recipes.size());
        recipes.forEach((key, steps) -> {
            for (List<GateFrameSteps.Need> wants : steps) {
                for (GateFrameSteps.Need want : wants) {
                    // These checks only warn; the recipe stays installed even when a need cannot
                    // be filled.
                    if (!anything(want)) {
                        LOGGER.warn("Gate frame recipe {}: nothing there is can fill {} (empty tags)", key, want.accepts());
                    }
                }
            }
        });
    }

    /** True when at least one of the need's ingredients is an item or a tag with anything in it. */
    private static boolean anything(GateFrameSteps.Need need) {
        for (String accept : need.accepts()) {
            // Plain item ids were already checked by item() when read, so the first one found is
            // enough. For example ["#c:x", "minecraft:stone"] is true at the second entry even if
            // c:x is empty.
            if (!accept.startsWith("#")) {
                return true;
            }
            TagKey<Item> tag = TagKey.create(Registries.ITEM, ResourceLocation.parse(accept.substring(1)));
            // An unknown tag gives an empty Optional and counts the same as an empty tag.
            if (BuiltInRegistries.ITEM.getTag(tag).map(items -> items.size() > 0).orElse(false)) {
                return true;
            }
        }
        return false;
    }

    private static List<List<GateFrameSteps.Need>> steps(JsonObject root) {
        List<List<GateFrameSteps.Need>> steps = new ArrayList<>();
        // Expected shape: {"steps": [[need, ...], ...]}, an array of steps, each an array of need
        // objects; an empty steps array yields an empty list here.
        for (JsonElement element : GsonHelper.getAsJsonArray(root, "steps")) {
            List<GateFrameSteps.Need> step = new ArrayList<>();
            for (JsonElement part : GsonHelper.convertToJsonArray(element, "step")) {
                step.add(need(GsonHelper.convertToJsonObject(part, "need")));
            }
            steps.add(step);
        }
        return steps;
    }

    /** One need: the items or tags that fill it, the item shown for it (the first of them unless named), and how many. */
    private static GateFrameSteps.Need need(JsonObject json) {
        List<String> accepts = new ArrayList<>();
        JsonElement ingredient = json.get("ingredient");
        if (ingredient == null) {
            throw new IllegalArgumentException("a need without an ingredient");
        }
        // The ingredient is either one object or an array of alternatives; an empty array gets
        // past this and is rejected below.
        if (ingredient.isJsonArray()) {
            JsonArray options = ingredient.getAsJsonArray();
            for (JsonElement option : options) {
                accepts.add(accept(GsonHelper.convertToJsonObject(option, "ingredient")));
            }
        } else {
            accepts.add(accept(GsonHelper.convertToJsonObject(ingredient, "ingredient")));
        }
        if (accepts.isEmpty()) {
            throw new IllegalArgumentException("an empty ingredient list");
        }
        int count = count(json);
        // Without "shown" the first accepted entry is used, which may be a tag string such as
        // "#c:cobblestones".
        String shown = json.has("shown") ? item(GsonHelper.getAsString(json, "shown")) : accepts.get(0);
        return new GateFrameSteps.Need(accepts, shown, count);
    }

    /** One way to fill the ingredient: an item by id, or a tag named with its namespace, as c:cobblestones; a leading {@code #} is optional. */
    private static String accept(JsonObject json) {
        // Equal answers mean both keys or neither are present, and either case is rejected.
        if (json.has("item") == json.has("tag")) {
            throw new IllegalArgumentException("an ingredient names an item or a tag: " + json);
        }
        if (json.has("item")) {
            return item(GsonHelper.getAsString(json, "item"));
        }
        String tag = GsonHelper.getAsString(json, "tag");
        if (tag.startsWith("#")) {
            tag = tag.substring(1);
        }
        int colon = tag.indexOf(':');
        // Rejects "cobblestones" (no colon, -1), ":x" (colon at 0) and "c:" (colon last);
        // "#c:cobblestones" and "c:cobblestones" both return "#c:cobblestones".
        if (colon < 1 || colon == tag.length() - 1) {
            throw new IllegalArgumentException("a tag names its namespace, as c:" + tag + ", not " + tag);
        }
        return "#" + ResourceLocation.parse(tag);
    }

    /** How many the need takes, a whole number from 1 to 256; 1 when not given. */
    private static int count(JsonObject json) {
        if (!json.has("count")) {
            return 1;
        }
        JsonElement number = json.get("count");
        if (!number.isJsonPrimitive() || !number.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("count is not a number: " + number);
        }
        int count;
        try{
            // Throws for a fractional part such as 2.5 or a value outside int range, while 2.0
            // gives 2.
            count = number.getAsBigDecimal().intValueExact();
        } catch(ArithmeticException e){
            // Zero is out of range, so these cases fail below with the same message as other bad
            // counts.
            count = 0;
        }
        // The upper bound is GateFrameRecipes.MOST_UNITS, not the number in the message.
        if (count < 1 || count > GateFrameRecipes.MOST_UNITS) {
            throw new IllegalArgumentException("count is a whole number from 1 to 256, not " + number);
        }
        return count;
    }

    /** A registered item other than air, by its id. */
    private static String item(String id) {
        ResourceLocation location = ResourceLocation.parse(id);
        // Rejects ids the item registry does not contain as well as air itself.
        if (!BuiltInRegistries.ITEM.containsKey(location) || BuiltInRegistries.ITEM.get(location) == Items.AIR) {
            throw new IllegalArgumentException("no item " + location);
        }
        // Returns the parsed id in full form, so "stone" comes back as "minecraft:stone".
        return location.toString();
    }
}
