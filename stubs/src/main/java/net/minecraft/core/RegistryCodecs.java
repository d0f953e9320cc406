// Part of the stand-in for the game.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        return homogeneousList(registryKey, false);
    }

    /**
     * A set of entries of one registry, written as "#namespace:tag", a single id, or a list of ids (a single id
     * only when {@code forceList} is false).
     */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey, boolean forceList) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(HolderSet<E> input, DynamicOps<T> ops, T prefix) {
                Optional<TagKey<E>> tag = input.unwrapKey();
                if (tag.isPresent()) return DataResult.success(ops.createString("#" + tag.get().location()));
                List<T> ids = new ArrayList<>();
                for (Holder<E> holder : input) {
                    Optional<ResourceKey<E>> key = holder.unwrapKey();
                    if (key.isEmpty()) return DataResult.error(() -> "Unregistered entry in a set of " + registryKey.location());
                    ids.add(ops.createString(key.get().location().toString()));
                }
                return DataResult.success(!forceList && ids.size() == 1 ? ids.get(0) : ops.createList(ids.stream()));
            }

            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                Optional<HolderGetter<E>> getter = RegistryOps.getter(ops, registryKey);
                if (getter.isEmpty()) return DataResult.error(() -> "Can't access registry " + registryKey.location());
                DataResult<String> single = ops.getStringValue(input);
                if (single.isSuccess()) {
                    String text = single.getOrThrow();
                    if (text.startsWith("#")) {
                        ResourceLocation id = ResourceLocation.tryParse(text.substring(1));
                        if (id == null) return DataResult.error(() -> "Not a valid tag: " + text);
                        TagKey<E> tag = TagKey.create(registryKey, id);
                        HolderSet<E> set = getter.get().get(tag).<HolderSet<E>>map(named -> named)
                                .orElseGet(() -> new HolderSet.Named<>(null, tag, List::of));
                        return DataResult.success(Pair.of(set, ops.empty()));
                    }
                    if (forceList) return DataResult.error(() -> "Expected a list of " + registryKey.location());
                    return entry(getter.get(), text).map(holder -> Pair.of(HolderSet.direct(holder), ops.empty()));
                }
                DataResult<Stream<T>> list = ops.getStream(input);
                if (list.isError()) return DataResult.error(() -> "Not a tag, id or list of ids: " + input);
                List<Holder<E>> holders = new ArrayList<>();
                for (T element : list.getOrThrow().toList()) {
                    DataResult<String> id = ops.getStringValue(element);
                    if (id.isError()) return DataResult.error(() -> "Not an id: " + element);
                    DataResult<Holder<E>> holder = entry(getter.get(), id.getOrThrow());
                    if (holder.isError()) return DataResult.error(() -> holder.errorMessage().orElse("?"));
                    holders.add(holder.getOrThrow());
                }
                return DataResult.success(Pair.of(HolderSet.direct(holders), ops.empty()));
            }

            private DataResult<Holder<E>> entry(HolderGetter<E> getter, String text) {
                ResourceLocation id = ResourceLocation.tryParse(text);
                if (id == null) return DataResult.error(() -> "Not a valid id: " + text);
                return getter.get(ResourceKey.create(registryKey, id)).<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown element " + id + " of " + registryKey.location()));
            }

            @Override
            public String toString() { return "HomogeneousList[" + registryKey.location() + "]"; }
        };
    }
}
