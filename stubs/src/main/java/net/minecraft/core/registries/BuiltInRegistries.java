// Part of the stand-in for the game.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.material.Fluid;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * The game's own registries. Each fills in the game's entries the first time it is read: the public constants of the
 * class that holds them (Blocks, Items, ...) are registered under their lower-case names unless already registered;
 * the mod's entries come from the loader's registration events.
 */
public final class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> ROOT = new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
    public static final Registry<? extends Registry<?>> REGISTRY = ROOT;
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"), "net.minecraft.world.level.block.Blocks", Block.class);
    public static final Registry<Item> ITEM = create(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"), "net.minecraft.world.item.Items", Item.class);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("pig"), "net.minecraft.world.entity.EntityType", EntityType.class);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, null, "net.minecraft.world.level.block.entity.BlockEntityType", BlockEntityType.class);
    public static final Registry<Fluid> FLUID = create(Registries.FLUID, ResourceLocation.withDefaultNamespace("empty"), "net.minecraft.world.level.material.Fluids", Fluid.class);
    /**
     * With no holder class, MOB_EFFECT and CREATIVE_MODE_TAB are never filled and hold only what
     * is registered into them.
     */
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT, null, null, MobEffect.class);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null, "net.minecraft.sounds.SoundEvents", SoundEvent.class);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, null, "net.minecraft.core.particles.ParticleTypes", ParticleType.class);
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null, "net.minecraft.world.inventory.MenuType", MenuType.class);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = create(Registries.RECIPE_SERIALIZER, null, "net.minecraft.world.item.crafting.RecipeSerializer", RecipeSerializer.class);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, null, "net.minecraft.core.component.DataComponents", DataComponentType.class);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, null, null, CreativeModeTab.class);
    public static final Registry<Feature<?>> FEATURE = create(Registries.FEATURE, null, "net.minecraft.world.level.levelgen.feature.Feature", Feature.class);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = create(Registries.STRUCTURE_TYPE, null, "net.minecraft.world.level.levelgen.structure.StructureType", StructureType.class);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = create(Registries.STRUCTURE_PIECE, null, "net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType", StructurePieceType.class);
    public static final Registry<StructurePlacementType<?>> STRUCTURE_PLACEMENT = create(Registries.STRUCTURE_PLACEMENT, null, "net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType", StructurePlacementType.class);
    public static final Registry<PlacementModifierType<?>> PLACEMENT_MODIFIER_TYPE = create(Registries.PLACEMENT_MODIFIER_TYPE, null, "net.minecraft.world.level.levelgen.placement.PlacementModifierType", PlacementModifierType.class);
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = create(Registries.CHUNK_GENERATOR, null, "net.minecraft.world.level.chunk.ChunkGenerators", MapCodec.class);
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = create(Registries.BIOME_SOURCE, null, "net.minecraft.world.level.biome.BiomeSources", MapCodec.class);
    public static final Registry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE = create(Registries.DENSITY_FUNCTION_TYPE, null, "net.minecraft.world.level.levelgen.DensityFunctions", MapCodec.class);

    private BuiltInRegistries() {
    }

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey, String holderClass, Class<?> type) {
        MappedRegistry<T>[] self = new MappedRegistry[1];
        self[0] = new MappedRegistry<>(key, defaultKey, holderClass == null ? null : () -> fill(self[0], holderClass, type));
        ROOT.register(ResourceKey.create(ROOT.key(), key.location()), self[0]);
        return self[0];
    }

    @SuppressWarnings("unchecked")
    private static <T> void fill(MappedRegistry<T> registry, String holderClass, Class<?> type) {
        Class<?> holder;
        try {
            // Loading initializes the holder class, whose own static setup may register entries
            // first; DataComponents does, so the check below skips its types.
            holder = Class.forName(holderClass, true, BuiltInRegistries.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            // An absent or unloadable holder leaves the registry without game entries, unlike the
            // game, whose registries always hold them.
            return;
        }
        for (Field field : holder.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            Object value;
            try {
                value = field.get(null);
            } catch (IllegalAccessException e) {
                continue;
            }
            if (!type.isInstance(value) || registry.getResourceKey((T) value).isPresent()) continue;
            // Ids come from field names, not the game's registration calls: GRASS_BLOCK becomes
            // minecraft:grass_block, and a name that tryBuild rejects is skipped.
            ResourceLocation id = ResourceLocation.tryBuild(ResourceLocation.DEFAULT_NAMESPACE, field.getName().toLowerCase(Locale.ROOT));
            // If two fields give one id, the first seen keeps it, and getFields promises no order.
            if (id != null && !registry.containsKey(id)) registry.register(ResourceKey.create(registry.key(), id), (T) value);
        }
    }
}
