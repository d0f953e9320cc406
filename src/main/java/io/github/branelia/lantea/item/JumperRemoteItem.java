package io.github.branelia.lantea.item;

import io.github.branelia.lantea.jumper.JumperNames;
import io.github.branelia.lantea.jumper.JumperRemotes;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A remote linked to a jumper by its UUID. It also carries a serial number and a name; while a player
 * carries it, the name is refreshed every {@link #LOOK_EVERY} ticks.
 */
public class JumperRemoteItem extends Item {
    private static final String JUMPER = "Jumper";
    /** The data layout version written with the remote. */
    private static final String VERSION = "RemoteVersion";
    /** The serial number stamped on the remote — 0 when never stamped. */
    private static final String NUMBER = "Number";
    /** The name the remote carries; empty until one is set. */
    private static final String NAME = "Name";
    /** Ticks between name refreshes while carried. */
    private static final int LOOK_EVERY = 20;

    /** The current layout version. */
    private static final int CURRENT = 1;

    public JumperRemoteItem(Item.Properties properties) {
        super(properties);
    }

    /** The jumper this remote is linked to — {@code null} when none is stored. */
    @Nullable
    public static UUID jumper(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        // Without a stored UUID the remote counts as unlinked.
        return tag != null && tag.hasUUID(JUMPER) ? tag.getUUID(JUMPER) : null;
    }

    /** A remote linked to {@code jumper}, stamped with the {@link #CURRENT} version. */
    public static ItemStack of(Item item, UUID jumper) {
        ItemStack stack = new ItemStack(item);
        ItemData.update(stack, tag -> {
            // The layout version is written together with the link.
            tag.putInt(VERSION, CURRENT);
            tag.putUUID(JUMPER, jumper);
        });
        return stack;
    }

    /** A remote linked to {@code jumper} and stamped with {@code number}. */
    public static ItemStack of(Item item, UUID jumper, int number) {
        ItemStack stack = of(item, jumper);
        stamp(stack, number);
        return stack;
    }

    /** A remote linked to {@code jumper}, stamped with {@code number} and carrying {@code name}. */
    public static ItemStack of(Item item, UUID jumper, int number, String name) {
        ItemStack stack = of(item, jumper, number);
        name(stack, name);
        return stack;
    }

    /** The stored name, {@code ""} when none is set. */
    public static String name(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        return tag == null ? "" : tag.getString(NAME);
    }

    /** Store {@code name} — written only on a change. An empty name clears it. */
    public static void name(ItemStack stack, String name) {
        // The early return avoids rewriting the stack data when the name is unchanged. This method
        // runs on every periodic refresh.
        if (name.equals(name(stack))) return;
        ItemData.update(stack, tag -> {
            if (name.isEmpty()) {
                tag.remove(NAME);
            } else {
                tag.putString(NAME, name);
            }
        });
    }

    /** The remote's serial number ({@code 0} when never stamped). */
    public static int number(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        // Negative stored values clamp to 0 and read as unstamped.
        return tag == null ? 0 : Math.max(0, tag.getInt(NUMBER));
    }

    /** Stamp {@code number} onto the remote; non-positive numbers are ignored. */
    public static void stamp(ItemStack stack, int number) {
        // A 0 or negative number leaves an existing stamp in place.
        if (number > 0) {
            ItemData.update(stack, tag -> tag.putInt(NUMBER, number));
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Only shown once there is a number or a name to show.
        if (number(stack) <= 0 && name(stack).isEmpty()) return;
        tooltip.add(JumperNames.of(number(stack), name(stack)).copy().withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // While carried by a player, refresh the stored name every LOOK_EVERY ticks.
        if (entity instanceof ServerPlayer player && player.tickCount % LOOK_EVERY == 0) {
            JumperRemotes.name(player, stack);
        }
    }

    /** The jumper remote the player holds in either hand — {@link ItemStack#EMPTY} when none. */
    public static ItemStack held(Player player) {
        // Hands are checked in enum order, so the main hand wins when both hold a remote.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof JumperRemoteItem) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }
}
