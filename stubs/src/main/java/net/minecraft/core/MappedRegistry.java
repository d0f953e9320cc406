// Part of the stand-in for the game.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagStore;
import net.minecraft.util.RandomSource;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * A registry kept in memory: ids to values and back, in the order they were registered. A registry made with a
 * default key answers unknown ids with that entry (as the block and item registries answer with air).
 */
public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new ConcurrentHashMap<>();
    private Runnable bootstrap;
    private final HolderLookup.RegistryLookup<T> lookup = new Lookup();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null, null);
    }

    /** A registry whose {@code bootstrap} (filling in the game's own entries) runs the first time it is read. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey, Runnable bootstrap) {
        this.key = key;
        this.defaultKey = defaultKey;
        this.bootstrap = bootstrap;
    }

    private void ready() {
        Runnable run;
        synchronized (this) {
            run = bootstrap;
            bootstrap = null;
        }
        if (run != null) run.run();
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (value == null) throw new NullPointerException("Registering null under " + entryKey);
        Holder.Reference<T> existing = byLocation.get(entryKey.location());
        if (existing != null) {
            if (existing.isBound() && existing.value() == value) return existing;
            if (existing.isBound()) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
            existing.bindValue(value);
            byValue.put(value, existing);
            toId.put(value, byId.indexOf(existing));
            return existing;
        }
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value) {
        };
        byLocation.put(entryKey.location(), holder);
        byValue.put(value, holder);
        toId.put(value, byId.size());
        byId.add(holder);
        return holder;
    }

    /** An old id now read as another one (the loader's registry aliases). */
    @Override
    public void addAlias(ResourceLocation from, ResourceLocation to) { aliases.put(from, to); }

    private ResourceLocation resolve(ResourceLocation id) { return aliases.getOrDefault(id, id); }

    @Override
    public boolean isEmpty() {
        ready();
        return byLocation.isEmpty();
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    public ResourceLocation getDefaultKey() { return defaultKey; }

    @Override
    public ResourceLocation getKey(T value) {
        ready();
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultKey;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ready();
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        ready();
        Integer id = toId.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        ready();
        return id >= 0 && id < byId.size() ? byId.get(id).value() : defaultValue();
    }

    @Override
    public int size() {
        ready();
        return byLocation.size();
    }

    private T defaultValue() {
        Holder.Reference<T> holder = defaultKey == null ? null : byLocation.get(defaultKey);
        return holder == null || !holder.isBound() ? null : holder.value();
    }

    private T raw(ResourceLocation id) {
        ready();
        Holder.Reference<T> holder = id == null ? null : byLocation.get(resolve(id));
        return holder == null || !holder.isBound() ? null : holder.value();
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        T value = entryKey == null ? null : raw(entryKey.location());
        return value != null ? value : defaultValue();
    }

    @Override
    public T get(ResourceLocation id) {
        T value = raw(id);
        return value != null ? value : defaultValue();
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(raw(id)); }

    @Override
    public Optional<T> getOptional(ResourceKey<T> entryKey) { return Optional.ofNullable(entryKey == null ? null : raw(entryKey.location())); }

    @Override
    public T getOrThrow(ResourceKey<T> entryKey) {
        T value = raw(entryKey.location());
        if (value == null) throw new IllegalStateException("Missing key in " + key + ": " + entryKey);
        return value;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        ready();
        // The key set is a copy taken at call time, so later registrations do not show in it,
        // unlike the game, which returns a live read-only view.
        return Set.copyOf(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        ready();
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byId) out.add(new AbstractMap.SimpleImmutableEntry<>(holder.key(), holder.value()));
        return out;
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        ready();
        Set<ResourceKey<T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byId) out.add(holder.key());
        return out;
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        ready();
        return byLocation.containsKey(resolve(id));
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) { return containsKey(entryKey.location()); }

    @Override
    public Stream<T> stream() {
        ready();
        return List.copyOf(byId).stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() { return stream().iterator(); }

    @Override
    public Optional<Holder.Reference<T>> getHolder(int id) {
        ready();
        return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        ready();
        return Optional.ofNullable(byLocation.get(resolve(id)));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) { return getHolder(entryKey.location()); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        ready();
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        ready();
        return List.copyOf(byId).stream();
    }

    @Override
    public Optional<Holder.Reference<T>> getRandom(RandomSource random) {
        ready();
        return byId.isEmpty() ? Optional.empty() : Optional.of(byId.get(random.nextInt(byId.size())));
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return TagStore.exists(tag) ? Optional.of(getOrCreateTag(tag)) : Optional.empty();
    }

    @Override
    public HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        // Each call builds a new set whose members come from the tag store, whereas the game keeps
        // one set per tag, bound in the registry itself.
        return new HolderSet.Named<>(lookup, tag, () -> {
            List<Holder<T>> out = new ArrayList<>();
            for (ResourceLocation id : TagStore.members(tag)) getHolder(id).ifPresent(out::add);
            return out;
        });
    }

    @Override
    public Stream<TagKey<T>> getTagNames() { return TagStore.tags(key); }

    @Override
    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(
                id -> getOptional(id).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id)),
                this::getKey);
    }

    @Override
    public Codec<Holder<T>> holderByNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(
                id -> getHolder(id).<DataResult<Holder<T>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id)),
                holder -> holder.unwrapKey().map(ResourceKey::location).orElseThrow(() -> new IllegalStateException("Unregistered holder in " + key.location() + ": " + holder)));
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }

    @Override
    public HolderOwner<T> holderOwner() { return lookup; }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }

    private final class Lookup implements HolderLookup.RegistryLookup<T> {
        @Override
        public ResourceKey<? extends Registry<? extends T>> key() { return key; }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return getHolder(entryKey); }

        @Override
        public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return getTag(tag); }

        @Override
        public Stream<Holder.Reference<T>> listElements() { return holders(); }

        @Override
        public Stream<HolderSet.Named<T>> listTags() { return getTagNames().map(MappedRegistry.this::getOrCreateTag); }
    }
}
