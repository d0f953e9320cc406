/*
 * Treats the player once, on the server only: it calls AncientGenes.treat, shows either the dose
 * taken or a failure note, and uses up one item unless the player is in creative mode.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.server.gene.AncientGenes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** ATA gene therapy: using it gives the bearer a treatment's worth of the Ancient gene. */
public class AncientGeneTherapyItem extends Item {

    public AncientGeneTherapyItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Treatment and the stack change run only on the server, so they happen once per use and
        // not again on the client.
        if (!level.isClientSide) {
            // A dose of 0 means the treatment did not take.
            int dose = AncientGenes.treat(player);
            // Any dose that is not above zero, negative included, shows the failure message; the
            // true flag puts it on the action bar, not in chat.
            player.displayClientMessage(dose > 0
                    ? Component.translatable("lantea.gene_therapy.took", dose).withStyle(ChatFormatting.AQUA)
                    : Component.translatable("lantea.gene_therapy.failed").withStyle(ChatFormatting.GRAY), true);
            // Creative players keep the item.
            if (!player.getAbilities().instabuild) stack.shrink(1);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
