package io.github.branelia.lantea.dematerializer;

import io.github.branelia.lantea.item.ItemData;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The pairing remote: used on a dematerializer it is paired with it; used anywhere else it shows
 * the paired dematerializer's buffer, for the remote screen to set its mode and selection. The
 * server checks the reach again on every change the screen sends.
 */
public class RemoteItem extends Item {
    /** The paired dematerializer's position. */
    private static final String PAIRED = "Paired";
    /** The dimension it stands in. */
    private static final String DIMENSION = "Dimension";

    public RemoteItem(Item.Properties properties) {
        super(properties);
    }

    /** The paired dematerializer in this level, or null when none is stored for it. */
    @Nullable
    static BlockPos paired(ItemStack stack, Level level) {
        CompoundTag tag = ItemData.tag(stack);
        if (tag == null || !tag.getString(DIMENSION).equals(level.dimension().location().toString())) return null;
        return NbtUtils.readBlockPos(tag, PAIRED).orElse(null);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!(level.getBlockEntity(pos) instanceof DematerializerBlockEntity)) return InteractionResult.PASS;
        // Pairing is written on the server; the client only swings the hand.
        if (!level.isClientSide) {
            ItemData.update(context.getItemInHand(), tag -> {
                tag.put(PAIRED, NbtUtils.writeBlockPos(pos));
                tag.putString(DIMENSION, level.dimension().location().toString());
            });
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        BlockPos pos = paired(stack, level);
        if (pos == null) return InteractionResultHolder.pass(stack);
        // The same reach the server allows the screen's changes: the interaction range plus 4.
        if (player instanceof ServerPlayer server && level.isLoaded(pos) && server.canInteractWithBlock(pos, 4)
                && level.getBlockEntity(pos) instanceof DematerializerBlockEntity be) {
            DematerializerNetwork.sendTo(server, new DematerializerNetwork.BufferS2C(pos, be.mode(), be.entries()));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
