// Part of the stand-in for the game.
package net.minecraft.core.component;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/** A kind of data an item stack (or block entity) can carry, with the codecs that save and send it. */
public interface DataComponentType<T> {
    @Nullable
    Codec<T> codec();

    @Nullable
    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default boolean isTransient() { return codec() == null; }

    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        @Nullable
        private Codec<T> codec;
        @Nullable
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /**
         * A no-op, unlike the game, where it wraps the save codec in an encoding cache.
         */
        public Builder<T> cacheEncoding() { return this; }

        /**
         * streamCodec stays null unless it is set, whereas the game derives it from the save
         * codec.
         */
        public DataComponentType<T> build() { return new Simple<>(codec, streamCodec); }

        private record Simple<T>(@Nullable Codec<T> codec, @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec)
                implements DataComponentType<T> {
            @Override
            public String toString() {
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
                return id == null ? "unregistered component" : id.toString();
            }

            @Override
            public boolean equals(Object other) { return this == other; }

            @Override
            public int hashCode() { return System.identityHashCode(this); }
        }
    }
}
