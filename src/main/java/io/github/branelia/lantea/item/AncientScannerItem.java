/*
 * An item that screens a player for Ancient gene strength, either the user on use or another
 * player who is right-clicked. The scan runs only on the server: it reads the strength, chooses a
 * message key, shows the result in the action bar and sends particles around the subject. Both
 * entry points put the scanner on a cooldown of 20 ticks on whichever side they run.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.server.gene.AncientGenes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Screens a player — the user or the one clicked — for the Ancient gene and
 * reports its strength. Every scan puts the scanner on a short cooldown.
 */
public class AncientScannerItem extends Item {

    private static final int COOLDOWN_TICKS = 20;
    private static final DustParticleOptions SCAN =
            new DustParticleOptions(new Vector3f(0.45f, 0.8f, 1f), 0.8f);

    public AncientScannerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide) {
            // The user is passed as both viewer and subject, so scan selects the "self" message
            // keys.
            scan(player, player);
        }
        // The cooldown is added outside the server check, so it is set on the client as well as
        // the server.
        player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
                                                  LivingEntity target, InteractionHand hand) {
        if (!(target instanceof Player subject)) {
            // Targets that are not players get PASS, so the click falls through to other handling.
            return InteractionResult.PASS;
        }
        if (!player.level().isClientSide) {
            scan(player, subject);
        }
        player.getCooldowns().addCooldown(this, COOLDOWN_TICKS);
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    private static void scan(Player viewer, Player subject) {
        // rollOnce runs before strength is read, so the value shown comes after that call.
        AncientGenes.rollOnce(subject);
        int strength = AncientGenes.strength(subject);
        // A strength of 0 always gives "none", whether or not the gene came from therapy. For
        // example, strength 3 from therapy on another player gives the key
        // lantea.scanner.other.therapy.
        String kind = strength == 0 ? "none"
                : AncientGenes.fromTherapy(subject) ? "therapy" : "carrier";

        Component result = viewer == subject
                ? Component.translatable("lantea.scanner.self." + kind, strength)
                : Component.translatable("lantea.scanner.other." + kind,
                        subject.getDisplayName(), strength);
        // The true flag sends the message to the action bar instead of chat. It is aqua for any
        // strength above zero and gray otherwise.
        viewer.displayClientMessage(
                result.copy().withStyle(strength > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY),
                true);

        if (viewer.level() instanceof ServerLevel level) {
            // Sends 24 dust particles centred at the subject's mid-height. For a subject 1.8 tall
            // they centre 0.9 up, with a spread of 0.3 across and 0.6 vertically.
            level.sendParticles(SCAN, subject.getX(), subject.getY() + subject.getBbHeight() / 2.0,
                    subject.getZ(), 24, 0.3, subject.getBbHeight() / 3.0, 0.3, 0.0);
        }
    }
}
