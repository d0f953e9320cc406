package io.github.branelia.lantea.dematerializer;

import io.github.branelia.lantea.core.dematerializer.PatternBuffer;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/**
 * Patterns live in the block entity, so the item carries them across a break-and-place. A carried
 * stack that is destroyed forfeits its patterns.
 */
@EventBusSubscriber(modid = "lantea")
public class DematerializerItem extends BlockItem {
    public DematerializerItem(Item.Properties properties) {
        super(Dematerializers.BLOCK.get(), properties);
    }

    /** The carried patterns, or null when there are none. */
    @Nullable
    static CompoundTag carried(ItemStack stack) {
        // Other items and empty stacks carry nothing.
        if (!(stack.getItem() instanceof DematerializerItem) || stack.isEmpty())
            return null;

        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);

        if (data == null)
            return null;

        // A copy, so reading it never alters the stack.
        CompoundTag tag = data.copyTag();

        // A tag holding zero patterns counts as carrying none.
        return DematerializerBlockEntity.carried(tag) > 0 ? tag : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);

        CompoundTag buffer = carried(stack);

        // The 8 is the buffer capacity, as also reported by capacity().
        if (buffer != null)
            lines.add(Component.translatable("lantea.dematerializer.tooltip.patterns",
                    DematerializerBlockEntity.carried(buffer), PatternBuffer.CAPACITY)
                    .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void onDestroyed(ItemEntity entity) {
        super.onDestroyed(entity);
        // Damage such as fire, lava or cactus destroys the entity along this path.
        lose(entity);
    }

    /** Both destroy paths reach here; the carried tag is removed so neither can forfeit twice. */
    private static void lose(ItemEntity entity) {
        CompoundTag buffer = carried(entity.getItem());

        if (buffer != null && entity.level() instanceof ServerLevel level) {
            DematerializerBlockEntity.lose(level.getServer(), buffer);
            entity.getItem().remove(DataComponents.BLOCK_ENTITY_DATA);
        }
    }

    /** Forfeits the patterns of a carried stack that is killed, falls into the void or despawns. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only the server forfeits; client copies of the entity own nothing.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ItemEntity item))
            return;

        if (item.getRemovalReason() == null || !item.getRemovalReason().shouldDestroy())
            return; // unloading and dimension changes must not forfeit anything

        boolean killed = item.getRemovalReason() == Entity.RemovalReason.KILLED; // e.g. /kill
        // Vanilla discards entities 64 below the minimum build height. With a minimum of -64, that
        // means below -128.
        boolean intoTheVoid = item.getY() < item.level().getMinBuildHeight() - 64;
        // Reaching its lifespan is a despawn, which also discards.
        boolean expired = item.getAge() >= item.lifespan;

        // Other destroying removals, such as a pickup or a merge into another stack, move the
        // stack on, so its patterns are kept.
        if (killed || intoTheVoid || expired)
            lose(item);
    }

    /**
     * Runs last, cancelled or not: if a dropped stack carries the patterns, the block leaves them to
     * the item; otherwise a removed block, or one that was to leave them to an item, loses them.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDrops(BlockDropsEvent event) {
        // An empty buffer has nothing to hand over or lose.
        if (!(event.getBlockEntity() instanceof DematerializerBlockEntity dematerializer)
                || dematerializer.buffer().size() == 0)
            return;

        // Patterns count as carried only if drops really happen: the event is not cancelled,
        // doBlockDrops is on, and a dropped stack holds the tag.
        boolean carried = !event.isCanceled()
                && event.getLevel().getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS)
                && event.getDrops().stream().anyMatch(drop -> DematerializerItem.carried(drop.getItem()) != null);

        if (carried) {
            dematerializer.leaveAsItem(true);
            return;
        }

        if (dematerializer.leavesAsItem() || dematerializer.isRemoved()) {
            dematerializer.leaveAsItem(false);
            dematerializer.lose();
        }
    }
}
