// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.fluids.FluidType;

/** The registries NeoForge adds to the game's; each is listed in the registry of registries. */
public class NeoForgeRegistries {
    public static final Registry<FluidType> FLUID_TYPES = create(Keys.FLUID_TYPES);
    public static final Registry<MapCodec<? extends BiomeModifier>> BIOME_MODIFIER_SERIALIZERS = create(Keys.BIOME_MODIFIER_SERIALIZERS);
    public static final Registry<MapCodec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = create(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);

    private NeoForgeRegistries() {
    }

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> create(ResourceKey<Registry<T>> key) {
        // Unlike NeoForge, which builds these registries through its RegistryBuilder, the stub
        // puts a plain MappedRegistry straight into the root registry when this class first loads.
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        WritableRegistry<Registry<?>> root = (WritableRegistry<Registry<?>>) BuiltInRegistries.REGISTRY;
        root.register(ResourceKey.create(root.key(), key.location()), registry);
        return registry;
    }

    public static final class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = key("fluid_type");
        public static final ResourceKey<Registry<MapCodec<? extends BiomeModifier>>> BIOME_MODIFIER_SERIALIZERS = key("biome_modifier_serializers");
        public static final ResourceKey<Registry<MapCodec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS = key("global_loot_modifier_serializers");
        /** The biome modifiers of the data, read from each data pack's {@code neoforge/biome_modifier} folder. */
        public static final ResourceKey<Registry<BiomeModifier>> BIOME_MODIFIERS = key("biome_modifier");

        private Keys() {
        }

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", name));
        }
    }
}
