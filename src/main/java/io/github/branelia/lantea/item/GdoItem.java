package io.github.branelia.lantea.item;

import io.github.branelia.lantea.client.LanteaClient;
import io.github.branelia.lantea.core.gdo.GdoCode;
import io.github.branelia.lantea.server.gdo.GdoSend;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * The GDO — carries a code in the stack's data. Sneak-use sends it on the server; plain use opens the code
 * screen on the client. It also remembers the codes it has heard and the last code it sent.
 */
public class GdoItem extends Item {
    public static final String KEY_CODE = "GdoCode";
    /** The last code actually sent; the stored {@link #KEY_CODE} is cleared once a send goes through. */
    public static final String KEY_SENT = "GdoSent";

    /** The codes this orb has heard, newest first, bounded to {@link #HEARD_KEPT}. */
    public static final String KEY_HEARD = "GdoHeard";
    private static final String KEY_HEARD_CODE = "Code";
    private static final String KEY_HEARD_AT = "At";
    public static final int HEARD_KEPT = 4;
    /** How long, in ticks, {@link #lit} reads as lit after a code is heard. */
    public static final int LIT_TICKS = 100;

    /** One heard code — the code string and the game tick it was heard. */
    public record Heard(String code, long at) {}

    public GdoItem(Item.Properties properties) {
        super(properties);
    }

    /** The stored code — {@code ""} when never set. */
    public static String code(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        // CompoundTag.getString gives "" for a missing key, so "never set" and "cleared" read the
        // same.
        return tag == null ? "" : tag.getString(KEY_CODE);
    }

    /** The codes this orb has heard, newest first — empty when none are stored. */
    public static List<Heard> heard(ItemStack stack) {
        return heardIn(ItemData.tag(stack));
    }

    private static List<Heard> heardIn(@Nullable CompoundTag tag) {
        if (tag == null) return List.of();
        // getList gives an empty list when the key is absent or holds another tag type.
        ListTag list = tag.getList(KEY_HEARD, Tag.TAG_COMPOUND);
        List<Heard> heard = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Missing fields read as "" and 0.
            heard.add(new Heard(entry.getString(KEY_HEARD_CODE), entry.getLong(KEY_HEARD_AT)));
        }
        return heard;
    }

    private static ListTag listOf(List<Heard> heard) {
        ListTag list = new ListTag();
        for (Heard one : heard) {
            CompoundTag entry = new CompoundTag();
            entry.putString(KEY_HEARD_CODE, one.code());
            entry.putLong(KEY_HEARD_AT, one.at());
            list.add(entry);
        }
        return list;
    }

    /** Add a heard code at the front, keeping at most {@link #HEARD_KEPT}. */
    public static void hear(ItemStack stack, String code, long gameTime) {
        ItemData.update(stack, tag -> {
            // heardIn can return the immutable List.of(), so it is copied before the insert.
            List<Heard> heard = new ArrayList<>(heardIn(tag));
            heard.add(0, new Heard(code, gameTime));
            // Only the newest HEARD_KEPT are kept. With 4 stored and one new, the oldest is
            // dropped.
            tag.put(KEY_HEARD, listOf(heard.subList(0, Math.min(HEARD_KEPT, heard.size()))));
        });
    }

    /** Forget one heard code. An out-of-range index does nothing. */
    public static void forget(ItemStack stack, int index) {
        ItemData.update(stack, tag -> {
            List<Heard> heard = new ArrayList<>(heardIn(tag));
            if (index < 0 || index >= heard.size()) return;
            heard.remove(index);
            // The key is removed rather than left as an empty list.
            if (heard.isEmpty()) {
                tag.remove(KEY_HEARD);
            } else {
                tag.put(KEY_HEARD, listOf(heard));
            }
        });
    }

    /** {@code 1} when the newest heard code was heard within the last {@link #LIT_TICKS} of
     *  {@code level}'s time, else {@code 0}. */
    public static float lit(ItemStack stack, @Nullable Level level) {
        if (level == null) return 0.0F;
        List<Heard> heard = heard(stack);
        if (heard.isEmpty()) return 0.0F;
        // A heard tick later than the current time gives a negative value and reads as unlit.
        // Heard at 1000: lit at 1099, unlit at 1100.
        long since = level.getGameTime() - heard.get(0).at();
        return since >= 0 && since < LIT_TICKS ? 1.0F : 0.0F;
    }

    /** Record a code that was just sent, clearing the stored code. */
    public static void sent(ItemStack stack, String code) {
        ItemData.update(stack, tag -> {
            // The stored code is cleared, so another send needs a code set again.
            tag.remove(KEY_CODE);
            tag.putString(KEY_SENT, code);
        });
    }

    /** The last code actually sent ({@code ""} when never sent). */
    public static String lastSent(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        return tag == null ? "" : tag.getString(KEY_SENT);
    }

    /** Store the code if {@link GdoCode#valid} accepts it; anything else clears the stored code. */
    public static void setCode(ItemStack stack, String code) {
        ItemData.update(stack, tag -> {
            // An invalid code removes the stored one instead of keeping the previous value.
            if (GdoCode.valid(code)) {
                tag.putString(KEY_CODE, code);
            } else {
                tag.remove(KEY_CODE);
            }
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            if (player instanceof ServerPlayer server) {
                // Read before sending, so the code that went out is the one recorded.
                String code = code(stack);
                // The code is recorded only when GdoSend reports the send went through.
                if (GdoSend.send(server, stack)) {
                    sent(stack, code);
                }
            }
        } else if (level.isClientSide() && FMLEnvironment.dist == Dist.CLIENT) {
            // The code screen only exists on the client.
            LanteaClient.openGdo(hand);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /** Shows whether a valid code is set. */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // This checks validity, not presence, so a stored code that GdoCode no longer accepts
        // shows as not set.
        tooltip.add(Component.translatable(GdoCode.valid(code(stack))
                        ? "lantea.gdo.code_set" : "lantea.gdo.no_code_set")
                .withStyle(ChatFormatting.GRAY));
    }
}
