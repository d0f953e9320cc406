package io.github.branelia.lantea.block;

import io.github.branelia.lantea.core.hub.CableLike;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Shows an actionbar hint when a player uses a cable-like item on a side
 * face of the hub. Only a message; nothing else is changed.
 */
final class HubCableHint {

    private HubCableHint() {
    }

    static void tell(Player player, ItemStack held, BlockHitResult hit) {
        // An empty hand, or a click on the top or bottom face, shows nothing.
        if (held.isEmpty() || !hit.getDirection().getAxis().isHorizontal()) return;
        // Matches on the item id path alone, so any namespace with a matching path counts.
        if (!CableLike.is(BuiltInRegistries.ITEM.getKey(held.getItem()).getPath())) return;

        player.displayClientMessage(Component.translatable("lantea.zpm_hub.cables_under"), true);
    }
}
