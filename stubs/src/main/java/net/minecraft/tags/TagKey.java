// Part of the stand-in for the game.
package net.minecraft.tags;

public final class TagKey<T> {
    private final net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry;
    private final net.minecraft.resources.ResourceLocation location;

    private TagKey(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry, net.minecraft.resources.ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> TagKey<T> create(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry, net.minecraft.resources.ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> registry() { return registry; }
    public net.minecraft.resources.ResourceLocation location() { return location; }

    @Override public boolean equals(Object o) { return o instanceof TagKey<?> t && registry.equals(t.registry) && location.equals(t.location); }
    @Override public int hashCode() { return 31 * registry.hashCode() + location.hashCode(); }
}
