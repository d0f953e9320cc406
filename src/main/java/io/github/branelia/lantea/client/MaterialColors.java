/*
 * Registers item tint handlers that colour the shared ingot, nugget and plate models for naquadah,
 * trinium, naquadria and titanium. Each register call gives three items one lambda: tint layer 0
 * gets that metal's fixed colour and every other layer gets opaque white, which leaves its texture
 * unchanged.
 */
package io.github.branelia.lantea.client;

import io.github.branelia.lantea.registry.LanteaItems;

import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class MaterialColors {
    private MaterialColors() {}

    @SubscribeEvent
    public static void onItemColors(RegisterColorHandlersEvent.Item event) {
        // FastColor.ARGB32.opaque sets the alpha byte to 0xFF, so 0x5F586B becomes 0xFF5F586B;
        // without it the alpha would be zero.
        event.register(
                (stack, layer) -> layer == 0 ? FastColor.ARGB32.opaque(0x5F586B) : 0xFFFFFFFF,
                LanteaItems.NAQUADAH_INGOT.get(),
                LanteaItems.NAQUADAH_NUGGET.get(),
                LanteaItems.NAQUADAH_PLATE.get());
        event.register(
                (stack, layer) -> layer == 0 ? FastColor.ARGB32.opaque(0xD2E2F2) : 0xFFFFFFFF,
                LanteaItems.TRINIUM_INGOT.get(),
                LanteaItems.TRINIUM_NUGGET.get(),
                LanteaItems.TRINIUM_PLATE.get());
        event.register(
                (stack, layer) -> layer == 0 ? FastColor.ARGB32.opaque(0x4A8FC2) : 0xFFFFFFFF,
                LanteaItems.NAQUADRIA_INGOT.get(),
                LanteaItems.NAQUADRIA_NUGGET.get(),
                LanteaItems.NAQUADRIA_PLATE.get());
        event.register(
                (stack, layer) -> layer == 0 ? FastColor.ARGB32.opaque(0xA9A49A) : 0xFFFFFFFF,
                LanteaItems.TITANIUM_INGOT.get(),
                LanteaItems.TITANIUM_NUGGET.get(),
                LanteaItems.TITANIUM_PLATE.get());
    }
}
