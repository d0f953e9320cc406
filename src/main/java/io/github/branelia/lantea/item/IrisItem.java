package io.github.branelia.lantea.item;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.iris.IrisMetal;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * An iris for a Milky Way controller — {@link IrisMetal#TITANIUM} or {@link IrisMetal#TRINIUM}.
 *
 * <p>Fitted by using it on the controller, which needs a
 * {@linkplain StargateControllerBlockEntity#hasPowerCoupler() power coupler}. {@link #takeOff} removes it
 * again and hands it back to the player.
 */
public class IrisItem extends Item {
    private final IrisMetal metal;

    public IrisItem(IrisMetal metal, Item.Properties properties) {
        super(properties);
        this.metal = metal;
    }

    public IrisMetal metal() {
        return metal;
    }

    /** A fresh iris item of {@code metal}. */
    public static ItemStack stackOf(IrisMetal metal) {
        // The switch has no default, so a new IrisMetal constant will not compile until it is
        // mapped here.
        Item item = switch (metal) {
            case TITANIUM -> LanteaItems.TITANIUM_IRIS.get();
            case TRINIUM -> LanteaItems.TRINIUM_IRIS.get();
        };
        return new ItemStack(item);
    }

    /**
     * Server side: fit the iris {@code stack} carries into {@code gate}. Refuses a gate that is not Milky Way,
     * one that already has an iris, or one without a power coupler.
     */
    public static void fit(StargateControllerBlockEntity gate, @Nullable Player player, ItemStack stack) {
        if (!(stack.getItem() instanceof IrisItem iris)) return;
        // The checks run in this order and only the first refusal is reported.
        String refused = gate.kind() != GateKind.MILKY_WAY ? "lantea.gate.iris.not_milky_way"
                : gate.iris() != null ? "lantea.gate.iris.present"
                : !gate.hasPowerCoupler() ? "lantea.gate.iris.no_coupler"
                : null;
        if (refused != null) {
            if (player != null) player.displayClientMessage(Component.translatable(refused), true);
            return;
        }
        gate.setIris(iris.metal());
        // Creative keeps the stack. With no player the stack is always shrunk.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        if (player != null) player.displayClientMessage(Component.translatable("lantea.gate.iris.fitted"), true);
    }

    /**
     * Server side: take the iris off {@code gate} into {@code player}'s inventory, dropping it if the
     * inventory is full. Returns whether an iris came off.
     */
    public static boolean takeOff(StargateControllerBlockEntity gate, Player player) {
        IrisMetal fitted = gate.iris();
        if (fitted == null) return false;
        // The gate is cleared before the item is handed out.
        gate.setIris(null);
        ItemStack taken = stackOf(fitted);
        // Inventory.add shrinks the stack by what fit. Whatever is left is dropped at the player.
        if (!player.getInventory().add(taken)) {
            player.drop(taken, false);
        }
        player.displayClientMessage(Component.translatable("lantea.gate.iris.removed"), true);
        return true;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Any other block is passed through so its normal use applies.
        if (!(level.getBlockEntity(context.getClickedPos()) instanceof StargateControllerBlockEntity gate)) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            fit(gate, context.getPlayer(), context.getItemInHand());
        }
        // The client reports success even when fit refuses on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        // Each item has its own hint key, built from its description id plus ".hint".
        tooltip.add(Component.translatable(getDescriptionId() + ".hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
