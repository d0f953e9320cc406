package io.github.branelia.lantea.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A Brotherhood map tile as an item.
 *
 * <p>Which number a stack is lives in {@value #KEY_NUMBER}, so one registered item serves
 * every numbered tile.
 */
public class BrotherhoodTileItem extends Item {
    private static final String KEY_NUMBER = "Number";

    public BrotherhoodTileItem(Properties properties) {
        super(properties);
    }

    public static ItemStack of(Item item, int number) {
        ItemStack stack = new ItemStack(item);
        // The number is stored as given. number() later reads anything outside 1 to 9 as 0.
        ItemData.update(stack, tag -> tag.putInt(KEY_NUMBER, number));
        return stack;
    }

    /** The tile number from 1 to 9, or 0 when unset or out of range. */
    public static int number(ItemStack stack) {
        // Only stacks of this item carry a number.
        var tag = stack.getItem() instanceof BrotherhoodTileItem ? ItemData.tag(stack) : null;
        int n = tag == null ? 0 : tag.getInt(KEY_NUMBER);
        // Zero doubles as "no number", and it drives the plain name and model value.
        return n >= 1 && n <= 9 ? n : 0;
    }

    /** Model property value: 0.1 per tile number. */
    public static float modelNumber(ItemStack stack) {
        // For example, tile 7 gives 0.7 and an unnumbered stack gives 0.0.
        return number(stack) / 10f;
    }

    /** Numbered tiles get a name that includes their number. */
    @Override
    public Component getName(ItemStack stack) {
        int number = number(stack);
        // The number key is only built for 1 to 9, because number() maps everything else to 0.
        return number == 0 ? super.getName(stack) : Component.translatable(
                "item.lantea.brotherhood_tile.numbered",
                Component.translatable("lantea.brotherhood.number." + number));
    }
}
