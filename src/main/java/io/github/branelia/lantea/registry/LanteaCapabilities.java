/*
 * Registers the NeoForge capabilities that Lantea's block entities and the zero point module item
 * expose, and adds the optional TFC, GregTech and CC: Tweaked integrations when those mods are
 * present. Each block provider is a lambda that passes the requested side to the block entity
 * (energyAt or itemsAt), so each block entity decides what it offers on each face. register is
 * meant to receive the RegisterCapabilitiesEvent.
 */
package io.github.branelia.lantea.registry;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.integration.computercraft.LanteaComputerCraft;
import io.github.branelia.lantea.integration.gregtech.GregTechPower;
import io.github.branelia.lantea.integration.tfc.TfcHeat;
import io.github.branelia.lantea.item.ZeroPointModuleItem;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * The capabilities Lantea's block entities and items offer.
 */
public final class LanteaCapabilities {
    private LanteaCapabilities() {
    }

    /**
     * Registers every provider on the event, one call per capability and block entity type; a type
     * that offers both energy and items, such as the naquadah generator, is registered once for
     * each.
     */
    public static void register(final RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, LanteaBlockEntities.STARGATE_CONTROLLER.get(),
                (entity, side) -> entity.energyAt(side)
        );
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, LanteaBlockEntities.NAQUADAH_GENERATOR.get(),
                (entity, side) -> entity.energyAt(side)
        );
        // The generator's item handler is separate from its energy provider, so its inventory can
        // be reached from a side independently of its energy.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, LanteaBlockEntities.NAQUADAH_GENERATOR.get(),
                (entity, side) -> entity.itemsAt(side)
        );
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,
                LanteaBlockEntities.NAQUADAH_GENERATOR_CONNECTOR.get(), (entity, side) -> entity.energyAt(side)
        );
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                LanteaBlockEntities.NAQUADAH_REACTOR_CONTROLLER.get(), (entity, side) -> entity.itemsAt(side)
        );
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, LanteaBlockEntities.NAQUADAH_REACTOR_OUTPUT.get(),
                (entity, side) -> entity.energyAt(side)
        );
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, LanteaBlockEntities.NAQUADAH_REFINERY.get(),
                (entity, side) -> entity.itemsAt(side)
        );
        // The TFC heat integration runs only when a mod with the id "tfc" is loaded.
        if (ModList.get().isLoaded("tfc")) {
            TfcHeat.register(event);
        }
        // The cable offers the same input storage on every side.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, LanteaBlockEntities.POWER_CABLE.get(),
                (entity, side) -> entity.input()
        );
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, LanteaBlockEntities.ZPM_HUB_BASE.get(),
                (entity, side) -> entity.energyAt(side)
        );
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, LanteaBlockEntities.ZPM_ADAPTER.get(),
                (entity, side) -> entity.energyAt(side)
        );
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, LanteaBlockEntities.CONTROL_CHAIR.get(),
                (entity, side) -> entity.energyAt(side)
        );
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, LanteaBlockEntities.JUMPER_PAD.get(),
                (entity, side) -> entity.energyAt(side)
        );
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, LanteaBlockEntities.WRAITH_DART_CHARGER.get(),
                (entity, side) -> entity.energyAt(side)
        );
        // The item provider builds the energy storage from the stack itself, so each zero point
        // module carries its own charge.
        event.registerItem(Capabilities.EnergyStorage.ITEM,
                (stack, context) -> ZeroPointModuleItem.forgeEnergy(stack),
                LanteaItems.ZERO_POINT_MODULE.get()
        );
        // GregTech presence is decided by PowerSources.gregTechLoaded rather than by a direct
        // ModList check here.
        if (PowerSources.gregTechLoaded()) {
            GregTechPower.register(event);
        }
        // CC: Tweaked is optional; a failure in its integration is logged rather than fatal.
        if (ModList.get().isLoaded("computercraft")) {
            // Catching LinkageError as well as RuntimeException also covers errors such as
            // NoClassDefFoundError or NoSuchMethodError from a mismatched CC: Tweaked. This call
            // comes last, so every capability registered above stays in place if it fails.
            try {
                LanteaComputerCraft.register(event);
            } catch (final RuntimeException | LinkageError error) {
                LogUtils.getLogger().error("Lantea could not offer its gates to CC: Tweaked computers", error);
            }
        }
    }
}
