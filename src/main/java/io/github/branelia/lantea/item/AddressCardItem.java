package io.github.branelia.lantea.item;

import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.chat.AddressTiles;
import io.github.branelia.lantea.client.LanteaClient;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressNotes;
import io.github.branelia.lantea.core.id.AddressParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * A carriable address book. The notes are stored in the stack ({@code Addresses}: a list of
 * {@code {Address, Label?}}).
 *
 * <p>Right-click opens the book editor on the client ({@code LanteaClient}).
 *
 * <p>When address numbers are shown, the tooltip is drawn as rows of rune tiles instead of text.
 */
public class AddressCardItem extends Item {
    private static final String KEY_ADDRESSES = "Addresses";
    private static final String KEY_ADDRESS = "Address";
    private static final String KEY_LABEL = "Label";

    public AddressCardItem(Properties properties) {
        super(properties);
    }

    /** Every entry, in the book's own order. */
    public static AddressNotes notes(ItemStack stack) {
        var tag = ItemData.tag(stack);
        // A missing tag, or an Addresses key that is not a list, gives an empty book instead of an
        // error.
        if (tag == null || !tag.contains(KEY_ADDRESSES, Tag.TAG_LIST)) return AddressNotes.empty();

        // A tampered stack should lose the bad lines, not the whole book over them.
        ListTag list = tag.getList(KEY_ADDRESSES, Tag.TAG_COMPOUND);
        List<AddressNotes.Entry> entries = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            try {
                // An absent Label reads back as an empty string, which matches setNotes leaving
                // the key out for unlabeled entries.
                entries.add(new AddressNotes.Entry(
                        AddressCodec.parse(entry.getString(KEY_ADDRESS)),
                        entry.getString(KEY_LABEL)));
            } catch (AddressParseException ignored) {
                // Entries whose address no longer parses are skipped.
            }
        }
        return AddressNotes.of(entries);
    }

    /** Writes the whole book at once; an empty book removes the list. */
    public static void setNotes(ItemStack stack, AddressNotes notes) {
        // Removing the key keeps a blank book free of an empty list, so notes() returns the empty
        // book through its first check.
        if (notes.isEmpty()) {
            ItemData.update(stack, tag -> tag.remove(KEY_ADDRESSES));
            return;
        }
        // The list is built before the update, so the tag is changed in a single step.
        ListTag list = new ListTag();
        for (AddressNotes.Entry entry : notes.entries()) {
            CompoundTag written = new CompoundTag();
            written.putString(KEY_ADDRESS, AddressCodec.format(entry.address()));
            if (!entry.label().isEmpty()) written.putString(KEY_LABEL, entry.label());
            list.add(written);
        }
        ItemData.update(stack, tag -> tag.put(KEY_ADDRESSES, list));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Both checks must hold for the editor to open: the client-side level on a physical
        // client. On the server side the call only reports success.
        if (level.isClientSide() && FMLEnvironment.dist == Dist.CLIENT) {
            LanteaClient.openAddressCard(hand);
        }
        // sidedSuccess reports SUCCESS on the client, so the hand swings, and CONSUME on the
        // server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        AddressNotes notes = notes(stack);
        if (notes.isEmpty()) {
            tooltip.add(Component.translatable("lantea.address_card.blank").withStyle(ChatFormatting.GRAY));
            return;
        }
        // The tooltip image draws the same lines as rune tiles — printing the glyph
        // string here as well would show every entry twice.
        if (AddressComponents.numbersShown()) return;

        // The entry count and the fixed 10 are both passed as arguments to the translation.
        tooltip.add(count(notes));
        for (AddressNotes.Entry entry : notes.entries()) {
            MutableComponent line = Component.empty();
            if (!entry.label().isEmpty()) {
                // Two trailing spaces separate the label from the glyphs. Unlabeled entries start
                // directly with the glyphs.
                line.append(Component.literal(entry.label() + "  ").withStyle(ChatFormatting.WHITE));
            }
            // Label first, then the address glyphs.
            line.append(AddressComponents.glyphs(entry.address())
                    .withStyle(style -> style.withColor(0x8ADCE8)));
            tooltip.add(line);
        }
    }

    private static Component count(AddressNotes notes) {
        return Component.translatable("lantea.address_card.count", notes.size(), AddressNotes.CAPACITY)
                .withStyle(ChatFormatting.GRAY);
    }

    /** Only built when address numbers are shown. */
    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        AddressNotes notes = notes(stack);
        // This check is the reverse of the one in appendHoverText, so a non-empty book shows
        // either text lines or the tile image, never both.
        if (!AddressComponents.numbersShown() || notes.isEmpty()) return Optional.empty();

        List<AddressTiles.Row> rows = new ArrayList<>();
        for (AddressNotes.Entry entry : notes.entries()) {
            // Unlabeled entries get an empty literal as their row label.
            rows.add(new AddressTiles.Row(Component.literal(entry.label()),
                                          entry.address().glyphSet(), entry.address().symbols()));
        }
        // The same count line used in the text tooltip becomes the header of the tile image.
        return Optional.of(new AddressTiles(Optional.of(count(notes)), rows));
    }
}
