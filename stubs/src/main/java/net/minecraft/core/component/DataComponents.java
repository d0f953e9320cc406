// Part of the stand-in for the game.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.saveddata.maps.MapId;

/** The game's data component types, each registered under its id. */
public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.intRange(1, 99));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.intRange(1, Integer.MAX_VALUE));
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.intRange(0, Integer.MAX_VALUE));
    public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable", Unit.CODEC);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", net.minecraft.network.chat.ComponentSerialization.FLAT_CODEC);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", net.minecraft.network.chat.ComponentSerialization.FLAT_CODEC);
    public static final DataComponentType<Rarity> RARITY = register("rarity", net.minecraft.util.StringRepresentable.fromEnum(Rarity::values));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", Codec.BOOL);
    public static final DataComponentType<FoodProperties> FOOD = register("food", null);
    public static final DataComponentType<Unit> FIRE_RESISTANT = register("fire_resistant", Unit.CODEC);
    public static final DataComponentType<MapId> MAP_ID = register("map_id", MapId.CODEC);
    public static final DataComponentType<net.minecraft.world.item.component.MapDecorations> MAP_DECORATIONS = register("map_decorations", null);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", null);
    public static final DataComponentType<CustomData> ENTITY_DATA = register("entity_data", CustomData.CODEC);
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", CustomData.CODEC);

    /**
     * Sets only a save codec, never a network codec; a null codec makes the type transient, so
     * FOOD, MAP_DECORATIONS and POTION_CONTENTS are not saved here, while the game gives all three
     * a save codec.
     */
    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        DataComponentType.Builder<T> builder = DataComponentType.builder();
        if (codec != null) builder.persistent(codec);
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build());
    }
}
