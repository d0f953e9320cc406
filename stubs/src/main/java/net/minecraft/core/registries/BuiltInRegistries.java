// Part of the stand-in for the game.
package net.minecraft.core.registries;

public class BuiltInRegistries {
    public static final net.minecraft.core.Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = new Simple<>();

    /** Entries kept by id, in the order they were registered. */
    public static class Simple<T> implements net.minecraft.core.Registry<T> {
        private final java.util.Map<net.minecraft.resources.ResourceLocation, T> byId = new java.util.LinkedHashMap<>();
        private final java.util.Map<T, net.minecraft.resources.ResourceLocation> byValue = new java.util.IdentityHashMap<>();

        public void register(net.minecraft.resources.ResourceLocation id, T value) { byId.put(id, value); byValue.put(value, id); }
        @Override public net.minecraft.resources.ResourceLocation getKey(T value) { return byValue.get(value); }
        @Override public java.util.Optional<T> getOptional(net.minecraft.resources.ResourceLocation id) { return java.util.Optional.ofNullable(id == null ? null : byId.get(id)); }
        @Override public java.util.Optional<? extends net.minecraft.core.Holder<T>> getHolder(net.minecraft.resources.ResourceKey<T> key) { return getOptional(key.location()).map(net.minecraft.core.Holder::direct); }
        @Override public net.minecraft.core.Holder<T> wrapAsHolder(T value) { return net.minecraft.core.Holder.direct(value); }
    }
    public static final net.minecraft.core.Registry<net.minecraft.world.item.Item> ITEM = new Simple<>();
}
