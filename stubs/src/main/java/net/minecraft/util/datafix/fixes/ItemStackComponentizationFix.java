// Part of the stand-in for the game.
package net.minecraft.util.datafix.fixes;

import com.mojang.serialization.Dynamic;

/** Turns an item stack of the old form (Count and tag) into the new one (count and components). */
public class ItemStackComponentizationFix {
    public static final int VERSION = 3818;

    static class ItemStackData {
        private final String item;
        private final int count;
        private Dynamic<?> components;
        private Dynamic<?> tag;

        ItemStackData(String item, int count, Dynamic<?> tag) {
            this.item = item; this.count = count; this.tag = tag;
            this.components = tag.emptyMap();
        }

        /** Moves the tag's entry under key into the component of that name. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        void moveTagToComponent(String key, String component) {
            tag.get(key).result().ifPresent(value -> {
                components = ((Dynamic) components).set(component, value);
                tag = tag.remove(key);
            });
        }
    }

    /** Moves the old tag's entries that have a component of their own there: here the block entity's data. */
    static void fixItemStack(ItemStackData data, Dynamic<?> stack) {
        data.moveTagToComponent("BlockEntityTag", "minecraft:block_entity_data");
    }

    private static <T> boolean isEmptyMap(Dynamic<T> value) {
        return value.getOps().getMap(value.getValue()).result().map(java.util.Map::isEmpty).orElse(true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Dynamic<T> fix(Dynamic<T> stack) {
        String id = stack.get("id").asString("minecraft:air");
        int count = stack.get("Count").asInt(0);
        Dynamic<T> tag = stack.get("tag").result().orElseGet(stack::emptyMap);
        ItemStackData data = new ItemStackData(id, count, tag);
        fixItemStack(data, stack);
        Dynamic<T> out = stack.emptyMap().set("id", stack.createString(data.item)).set("count", stack.createInt(data.count));
        Dynamic<T> components = (Dynamic<T>) data.components;
        if (!isEmptyMap((Dynamic<T>) data.tag))
            components = components.set("minecraft:custom_data", data.tag);
        if (!isEmptyMap(components))
            out = out.set("components", components);
        return out;
    }
}
