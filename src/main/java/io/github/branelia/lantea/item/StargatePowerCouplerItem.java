package io.github.branelia.lantea.item;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.structure.GateKind;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The power coupler of a Milky Way gate: fitted on its controller, it gives the gate cable sockets. */
public class StargatePowerCouplerItem extends Item {

    public StargatePowerCouplerItem(Properties properties) {
        super(properties);
    }

    /** Fits the coupler to the gate, or tells the player why it cannot be fitted. */
    public static void fit(StargateControllerBlockEntity gate, @Nullable Player player, ItemStack stack) {
        // The checks run in this order and only the first refusal is reported.
        String refused = gate.kind() != GateKind.MILKY_WAY ? "lantea.gate.power.coupler_not_milky_way"
                : gate.hasPowerCoupler() ? "lantea.gate.power.coupler_present"
                : null;
        if (refused != null) {
            if (player != null) player.displayClientMessage(Component.translatable(refused), true);
            return;
        }
        gate.setPowerCoupler(true);
        // Creative keeps the stack. With no player the stack is always shrunk.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        if (gate.getLevel() != null)
            gate.getLevel().playSound(null, gate.getBlockPos(), SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 0.8f, 0.7f);
        if (player != null) player.displayClientMessage(Component.translatable("lantea.gate.power.coupler_fitted"), true);
    }
}
