// Part of the stand-in for the game.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

/** An item that places its block. */
public class BlockItem extends Item {
    private static final Set<Item> MAPPED = Collections.newSetFromMap(new WeakHashMap<>());
    private static int mappedRegistrySize = -1;
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    /** Puts every registered block item into the block-to-item map once, as registration would. */
    public static synchronized void mapRegisteredBlockItems() {
        // Unlike the game, where registration fills Item.BY_BLOCK, this stub maps block items on
        // demand. It runs again only when the item registry's size has changed, and the weak set
        // keeps an item from being mapped twice.
        if (BuiltInRegistries.ITEM.size() == mappedRegistrySize) return;
        mappedRegistrySize = BuiltInRegistries.ITEM.size();
        for (Item item : BuiltInRegistries.ITEM.stream().toList()) {
            if (item instanceof BlockItem blockItem && MAPPED.add(item)) blockItem.registerBlocks(Item.BY_BLOCK, item);
        }
    }

    public void registerBlocks(Map<Block, Item> blockToItem, Item item) { blockToItem.put(block, item); }

    public void removeFromBlockToItemMap(Map<Block, Item> blockToItem, Item item) { blockToItem.remove(block); }

    @Override
    public String getDescriptionId() { return block.getDescriptionId(); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Places the block where the context says, as a player's use of the item would. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockPlaceContext updated = updatePlacementContext(context);
        if (updated == null) return InteractionResult.FAIL;
        BlockState state = getPlacementState(updated);
        BlockPos pos = updated.getClickedPos();
        Level level = updated.getLevel();
        Player player = updated.getPlayer();
        if (state == null) return InteractionResult.FAIL;
        net.neoforged.neoforge.common.util.BlockSnapshot snapshot = net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
        if (!placeBlock(updated, state)) return InteractionResult.FAIL;
        if (player != null && !level.isClientSide
                && net.neoforged.neoforge.event.EventHooks.onBlockPlace(player, snapshot, updated.getClickedFace())) {
            snapshot.restore(Block.UPDATE_ALL);
            return InteractionResult.FAIL;
        }
        ItemStack stack = updated.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        // This stub neither applies the stack's block-state component to the placed block nor
        // emits a placement game event, though the game's placement does both.
        if (placed.is(state.getBlock())) {
            updateCustomBlockEntityTag(pos, level, player, stack, placed);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                // This data is merged with no operator check, unlike the game, which refuses it
                // from non-operators for block entities that only operators may set.
                CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
                if (data != null) {
                    CompoundTag merged = blockEntity.saveWithoutMetadata(level.registryAccess());
                    merged.merge(data.copyTag());
                    blockEntity.loadWithComponents(merged, level.registryAccess());
                }
                blockEntity.applyComponentsFromItemStack(stack);
                blockEntity.setChanged();
            }
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        SoundType sound = placed.getSoundType(level, pos, player);
        level.playSound(player, pos, sound.getPlaceSound(), net.minecraft.sounds.SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        stack.consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) { return context; }

    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, @Nullable Player player, ItemStack stack, BlockState state) {
        return false;
    }

    @Nullable
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state) {
        Player player = context.getPlayer();
        CollisionContext collision = player == null ? CollisionContext.empty() : CollisionContext.of(player);
        return state.canSurvive(context.getLevel(), context.getClickedPos())
                && context.getLevel().isUnobstructed(state, context.getClickedPos(), collision);
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL_IMMEDIATE);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        block.appendHoverText(stack, context, tooltip, flag);
    }

    public void onDestroyed(ItemEntity entity) {
    }
}
