// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common;

import java.util.Objects;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** NeoForge's own registrations and listeners, set up on its mod bus like any mod's. */
public class NeoForgeMod {
    private static final DeferredRegister<FluidType> FLUID_TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "neoforge");

    public static final DeferredHolder<FluidType, FluidType> EMPTY_TYPE = FLUID_TYPES.register("empty",
            () -> new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air")));
    public static final DeferredHolder<FluidType, FluidType> WATER_TYPE = FLUID_TYPES.register("water",
            () -> new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.water")));
    public static final DeferredHolder<FluidType, FluidType> LAVA_TYPE = FLUID_TYPES.register("lava",
            () -> new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava")));

    private NeoForgeMod() {
    }

    /**
     * Registers NeoForge's deferred registers and capability providers on the bus the loader gives it, and its
     * global loot modifier reader on the game bus.
     */
    public static void register(IEventBus modBus) {
        // Loads NeoForge's registries, so they are in the registry of registries before the registry events.
        Objects.requireNonNull(NeoForgeRegistries.FLUID_TYPES);
        FLUID_TYPES.register(modBus);
        modBus.addListener(NeoForgeMod::registerCapabilities);
        NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent event) -> event.addListener(new LootModifierManager()));
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerItem(Capabilities.FluidHandler.ITEM, (stack, context) -> new FluidBucketWrapper(stack),
                Items.BUCKET, Items.WATER_BUCKET, Items.LAVA_BUCKET);
    }
}
