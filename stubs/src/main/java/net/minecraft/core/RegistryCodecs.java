// Part of the stand-in for the game.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class RegistryCodecs {
    private RegistryCodecs() {}

    /** A set of entries of one registry: "#namespace:tag", one id, or a list of ids. */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        Codec<Holder<E>> element = RegistryFixedCodec.create(registryKey);
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(HolderSet<E> input, DynamicOps<T> ops, T prefix) {
                Optional<TagKey<E>> tag = input.unwrapKey();
                if (tag.isPresent()) return DataResult.success(ops.createString("#" + tag.get().location()));
                List<T> ids = new ArrayList<>();
                for (Holder<E> holder : input) {
                    DataResult<T> id = element.encodeStart(ops, holder);
                    if (id.isError()) return id;
                    ids.add(id.getOrThrow());
                }
                return DataResult.success(ops.createList(ids.stream()));
            }

            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                Optional<String> text = ops.getStringValue(input).result();
                if (text.isPresent() && text.get().startsWith("#")) {
                    if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "No registries to look tags up in");
                    Optional<HolderGetter<E>> getter = registryOps.getter(registryKey);
                    if (getter.isEmpty()) return DataResult.error(() -> "Registry " + registryKey.location() + " not found");
                    TagKey<E> tag = TagKey.create(registryKey, ResourceLocation.parse(text.get().substring(1)));
                    return getter.get().get(tag).<DataResult<Pair<HolderSet<E>, T>>>map(set -> DataResult.success(Pair.of(set, input)))
                            .orElseGet(() -> DataResult.error(() -> "Unknown tag " + tag));
                }
                if (text.isPresent()) return element.decode(ops, input).map(p -> Pair.of(HolderSet.direct(p.getFirst()), input));
                return element.listOf().decode(ops, input).map(p -> Pair.of(HolderSet.direct(p.getFirst()), input));
            }
        };
    }
}
