// Part of the stand-in for the game.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagStore;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean isBound() { return true; }

    default boolean is(ResourceLocation id) { return unwrapKey().map(key -> key.location().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(own -> own == key).orElse(false); }

    default boolean is(Predicate<ResourceKey<T>> predicate) { return unwrapKey().map(predicate::test).orElse(false); }

    default boolean is(TagKey<T> tag) { return unwrapKey().map(key -> TagStore.contains(tag, key.location())).orElse(false); }

    default boolean is(Holder<T> other) {
        Optional<ResourceKey<T>> key = unwrapKey();
        return key.isPresent() ? key.equals(other.unwrapKey()) : Objects.equals(value(), other.value());
    }

    default Stream<TagKey<T>> tags() {
        return unwrapKey().map(key -> TagStore.<T>tagsOf(key.registryKey(), key.location())).orElse(Stream.empty());
    }

    default Kind kind() { return unwrapKey().isPresent() ? Kind.REFERENCE : Kind.DIRECT; }

    default String getRegisteredName() { return unwrapKey().map(key -> key.location().toString()).orElse("[unregistered]"); }

    default boolean canSerializeIn(HolderOwner<T> owner) { return true; }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    enum Kind {
        REFERENCE, DIRECT
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

        @Override
        public Kind kind() { return Kind.DIRECT; }
    }

    /** A holder named by a registry key; equal to any other reference with the same key. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        protected Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /**
         * The owner argument is ignored here, so a Reference falls back to the interface default
         * of canSerializeIn, which answers true for every owner; the game's Reference keeps its
         * owner and asks that owner instead.
         */
        public static <T> Reference<T> createStandAlone(HolderOwner<T> owner, ResourceKey<T> key) { return new Reference<>(key, null); }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }

        public void bindValue(T value) { this.value = value; }

        @Override
        public boolean isBound() { return value != null; }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public Kind kind() { return Kind.REFERENCE; }

        @Override
        public boolean equals(Object other) { return this == other || other instanceof Reference<?> r && r.key == key; }

        @Override
        public int hashCode() { return key.hashCode(); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
