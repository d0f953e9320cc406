// Part of the stand-in for the game.
package net.minecraft.world.level.storage.loot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * A loot table read from the data ({@code data/<namespace>/loot_table/<path>.json} on the class path): pools of weighted
 * item entries rolled a number of times, with set_count, copy_components (from the block entity), random_chance and
 * block_state_property read plainly.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(null, List.of());
    private static final Map<ResourceLocation, LootTable> LOADED = new ConcurrentHashMap<>();

    @Nullable
    private final ResourceLocation id;
    private final List<JsonObject> pools;

    private LootTable(@Nullable ResourceLocation id, List<JsonObject> pools) {
        this.id = id;
        this.pools = pools;
    }

    /**
     * The table of that key from the data. A table of the game's own with no data file here still keeps its id
     * (its pools are not written), so the loader's global loot modifiers see it rolled; any other missing table is EMPTY.
     */
    public static LootTable lookup(ResourceKey<LootTable> key) {
        return LOADED.computeIfAbsent(key.location(), LootTable::read);
    }

    private static LootTable read(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : LootTable.class.getClassLoader()).getResourceAsStream(path)) {
            if (in == null) return id.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) ? new LootTable(id, List.of()) : EMPTY;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<JsonObject> pools = new ArrayList<>();
            if (json.has("pools")) for (JsonElement pool : json.getAsJsonArray("pools")) pools.add(pool.getAsJsonObject());
            return new LootTable(id, pools);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read loot table " + id, e);
        }
    }

    @Nullable
    public ResourceLocation getLootTableId() { return id; }

    public List<ItemStack> getRandomItems(LootParams params) { return getRandomItems(params, params.getLevel().getRandom()); }

    public List<ItemStack> getRandomItems(LootParams params, long seed) { return getRandomItems(params, RandomSource.create(seed)); }

    /** Rolls the table; the loader's global loot modifiers then change what was rolled. */
    public List<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack> out = new it.unimi.dsi.fastutil.objects.ObjectArrayList<>();
        LootContext context = new LootContext(params, random, id);
        getRandomItems(context, out::add);
        return id == null ? out : net.neoforged.neoforge.common.CommonHooks.modifyLoot(id, out, context);
    }

    public void getRandomItems(LootContext context, Consumer<ItemStack> output) {
        RandomSource random = context.getRandom();
        for (JsonObject pool : pools) {
            if (!conditionsPass(pool, context)) continue;
            // bonus_rolls is ignored here; the game adds bonus_rolls times luck to the rolls.
            int rolls = number(pool.get("rolls"), random, 1);
            List<JsonObject> entries = new ArrayList<>();
            if (pool.has("entries")) for (JsonElement e : pool.getAsJsonArray("entries")) entries.add(e.getAsJsonObject());
            for (int r = 0; r < rolls; r++) {
                List<JsonObject> usable = entries.stream().filter(e -> conditionsPass(e, context)).toList();
                // Weight ignores quality here; the game uses max(floor(weight + quality times
                // luck), 0), so luck 2 and quality 3 turn weight 5 into 11.
                int total = usable.stream().mapToInt(e -> e.has("weight") ? e.get("weight").getAsInt() : 1).sum();
                if (total <= 0) continue;
                int pick = random.nextInt(total);
                for (JsonObject entry : usable) {
                    pick -= entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                    if (pick < 0) {
                        expand(entry, context, output);
                        break;
                    }
                }
            }
        }
    }

    private void expand(JsonObject entry, LootContext context, Consumer<ItemStack> output) {
        String type = entry.has("type") ? entry.get("type").getAsString() : "minecraft:item";
        // Only item and loot_table entries give items here; other entry types give nothing, unlike
        // the game, which expands tags, groups and alternatives.
        if (type.equals("minecraft:item")) {
            ResourceLocation itemId = ResourceLocation.parse(entry.get("name").getAsString());
            Item item = BuiltInRegistries.ITEM.get(itemId);
            ItemStack stack = new ItemStack(item);
            if (entry.has("functions")) {
                for (JsonElement f : entry.getAsJsonArray("functions")) {
                    JsonObject function = f.getAsJsonObject();
                    if (!conditionsPass(function, context)) continue;
                    // Only set_count and copy_components act here; any other function is skipped,
                    // whereas the game applies each function type it knows.
                    String name = function.get("function").getAsString();
                    if (name.endsWith("set_count")) stack.setCount(number(function.get("count"), context.getRandom(), 1));
                    if (name.endsWith("copy_components") && context.getParamOrNull(LootContextParams.BLOCK_ENTITY) instanceof BlockEntity from) {
                        DataComponentMap components = from.collectComponents();
                        for (JsonElement component : function.getAsJsonArray("include"))
                            copy(components, BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(component.getAsString())), stack);
                    }
                }
            }
            while (!stack.isEmpty()) output.accept(stack.split(stack.getMaxStackSize()));
        } else if (type.equals("minecraft:loot_table")) {
            JsonElement value = entry.get("value");
            if (value != null && value.isJsonPrimitive()) {
                LootTable nested = lookup(ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, ResourceLocation.parse(value.getAsString())));
                nested.getRandomItems(context, output);
            }
        }
    }

    private static <T> void copy(DataComponentMap from, DataComponentType<T> type, ItemStack to) {
        T value = from.get(type);
        if (value != null) to.set(type, value);
    }

    private static boolean conditionsPass(JsonObject holder, LootContext context) {
        if (!holder.has("conditions")) return true;
        JsonArray conditions = holder.getAsJsonArray("conditions");
        // Only random_chance and block_state_property are tested here; any other condition passes,
        // while the game evaluates each condition type it knows.
        for (JsonElement c : conditions) {
            JsonObject condition = c.getAsJsonObject();
            String name = condition.get("condition").getAsString();
            if (name.endsWith("random_chance") && context.getRandom().nextFloat() >= condition.get("chance").getAsFloat()) return false;
            if (name.endsWith("block_state_property") && !stateMatches(condition, context.getParamOrNull(LootContextParams.BLOCK_STATE))) return false;
        }
        return true;
    }

    /** The rolled block is the condition's block, with each listed property at the listed value. */
    private static boolean stateMatches(JsonObject condition, @Nullable BlockState state) {
        if (state == null || !state.getBlock().equals(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(condition.get("block").getAsString())))) return false;
        if (!condition.has("properties")) return true;
        for (Map.Entry<String, JsonElement> wanted : condition.getAsJsonObject("properties").entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(wanted.getKey());
            if (property == null || !valueName(state, property).equals(wanted.getValue().getAsString())) return false;
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static int number(@Nullable JsonElement value, RandomSource random, int fallback) {
        if (value == null) return fallback;
        if (value.isJsonPrimitive()) return (int) Math.floor(value.getAsFloat());
        JsonObject o = value.getAsJsonObject();
        if (o.has("min") && o.has("max")) {
            float min = o.get("min").getAsFloat(), max = o.get("max").getAsFloat();
            // Rounding a uniform float gives the ends half the odds of inner values (min 1, max 3
            // yields 1, 2, 3 about 25, 50, 25 percent); the game draws an integer evenly from min
            // to max.
            return Math.round(min + random.nextFloat() * (max - min));
        }
        if (o.has("value")) return (int) Math.floor(o.get("value").getAsFloat());
        if (o.has("n") && o.has("p")) {
            int n = o.get("n").getAsInt(), hits = 0;
            float p = o.get("p").getAsFloat();
            for (int i = 0; i < n; i++) if (random.nextFloat() < p) hits++;
            return hits;
        }
        return fallback;
    }

    /** Rolls the table and puts the stacks into random empty slots of the container. */
    public void fill(Container container, LootParams params, long seed) {
        RandomSource random = RandomSource.create(seed);
        List<ItemStack> items = getRandomItems(params, random);
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) if (container.getItem(i).isEmpty()) empty.add(i);
        for (int i = empty.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Integer t = empty.get(i);
            empty.set(i, empty.get(j));
            empty.set(j, t);
        }
        // Each stack fills one slot whole here; the game also splits stacks over spare empty slots
        // before placing them.
        for (ItemStack stack : items) {
            if (empty.isEmpty()) break;
            container.setItem(empty.remove(empty.size() - 1), stack);
        }
    }
}
