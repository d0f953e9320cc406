/*
 * Registers the codec that lets data-driven global loot modifier files of type
 * lantea:location_shard be decoded into LocationShardModifier instances. LOCATION_SHARD resolves
 * only after register hands the deferred register to the mod event bus and the registry event
 * fires.
 */
package io.github.branelia.lantea.registry;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.worldgen.loot.LocationShardModifier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class LanteaLootModifiers {

    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "lantea");

    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<LocationShardModifier>> LOCATION_SHARD =
            MODIFIERS.register("location_shard", () -> LocationShardModifier.CODEC);

    private LanteaLootModifiers() {}

    /**
     * Must run while the mod is being constructed, before registries freeze, or the holder never
     * binds and reading it fails.
     */
    public static void register(IEventBus modBus) {
        MODIFIERS.register(modBus);
    }
}
