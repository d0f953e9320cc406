// Part of the stand-in for the game.
package net.minecraft.world.item.crafting;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * The recipes of the data, read by id from {@code data/<namespace>/recipe/<path>.json} on the class path with the
 * serializer registered for the recipe's type.
 */
public class RecipeManager {
    private final Map<ResourceLocation, Optional<RecipeHolder<?>>> byId = new ConcurrentHashMap<>();

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return byId.computeIfAbsent(id, RecipeManager::read); }

    /** The recipe of that id when it is of the type and matches the input. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level,
            ResourceLocation id) {
        // Unlike the game, which takes the id only as a first guess and else searches every recipe
        // of the type, this tries that one id alone.
        return byKey(id).filter(holder -> holder.value().getType() == type).map(holder -> (RecipeHolder<T>) holder)
                .filter(holder -> holder.value().matches(input, level));
    }

    private static Optional<RecipeHolder<?>> read(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/recipe/" + id.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader != null ? loader : RecipeManager.class.getClassLoader()).getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
            if (serializer == null) return Optional.empty();
            return decode(serializer, json).map(recipe -> new RecipeHolder<>(id, recipe));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read recipe " + id, e);
        }
    }

    private static <T extends Recipe<?>> Optional<Recipe<?>> decode(RecipeSerializer<T> serializer, JsonElement json) {
        return serializer.codec().codec().parse(JsonOps.INSTANCE, json).result().map(recipe -> recipe);
    }
}
