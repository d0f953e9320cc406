/*
 * Packs a map piece index and its inked lines into a stack's custom tag, and reads them back for
 * any stack. `of` writes both keys through `writeLines`. `piece` and `lines` return -1 or an empty
 * list for stacks of other items. Line points are stored as integers scaled by FINE and divided
 * back on read, so they keep a precision of 1/4096.
 */
package io.github.branelia.lantea.item;

import io.github.branelia.lantea.core.brotherhood.MuralMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A piece of the Brotherhood map. The piece index ({@code Piece}) and its inked lines
 * ({@code Lines}) are stored in the stack; line points are kept as fixed-point integers.
 */
public class BrotherhoodMapPieceItem extends Item {
    private static final String KEY_PIECE = "Piece";
    private static final String KEY_LINES = "Lines";
    // Fixed-point scale for stored line points.
    private static final float FINE = 4096f;

    public BrotherhoodMapPieceItem(Properties properties) {
        super(properties);
    }

    /** Creates a stack holding the given piece index and lines. */
    public static ItemStack of(Item item, int piece, List<MuralMap.Line> lines) {
        ItemStack stack = new ItemStack(item);
        // Both keys are written in one update, so a stack made here always has a piece and a lines
        // list together.
        ItemData.update(stack, tag -> {
            tag.putInt(KEY_PIECE, piece);
            tag.put(KEY_LINES, writeLines(lines));
        });
        return stack;
    }

    public static int piece(ItemStack stack) {
        // Stacks of any other item are treated as having no tag, so their data under the same key
        // name is never read.
        var tag = stack.getItem() instanceof BrotherhoodMapPieceItem ? ItemData.tag(stack) : null;
        if (tag == null || !tag.contains(KEY_PIECE)) return -1;
        int piece = tag.getInt(KEY_PIECE);
        // Only indexes 0 to 8 are accepted; a missing, negative or larger value gives -1. For
        // example, a stored 9 reads as -1.
        return piece >= 0 && piece < 9 ? piece : -1;
    }

    public static List<MuralMap.Line> lines(ItemStack stack) {
        var tag = stack.getItem() instanceof BrotherhoodMapPieceItem ? ItemData.tag(stack) : null;
        // A tag without Lines yields an empty ListTag from getList, so the result is then an empty
        // list rather than null.
        return tag == null ? List.of() : readLines(tag.getList(KEY_LINES, Tag.TAG_COMPOUND));
    }

    public static ListTag writeLines(List<MuralMap.Line> lines) {
        ListTag list = new ListTag();
        for (MuralMap.Line line : lines) {
            CompoundTag l = new CompoundTag();
            l.putByte("K", (byte) line.kind());
            int[] points = new int[line.points().length];
            // Each float is scaled and rounded to the nearest integer. For example, 0.1234 becomes
            // round(505.45) = 505, which reads back as 505/4096 ≈ 0.12329.
            for (int i = 0; i < points.length; i++) points[i] = Math.round(line.points()[i] * FINE);
            l.putIntArray("P", points);
            list.add(l);
        }
        return list;
    }

    public static List<MuralMap.Line> readLines(ListTag list) {
        List<MuralMap.Line> lines = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag l = list.getCompound(i);
            int[] fine = l.getIntArray("P");
            float[] points = new float[fine.length];
            // This reverses the scaling in writeLines. A missing P array reads as zero points, and
            // a missing K reads as kind 0.
            for (int p = 0; p < fine.length; p++) points[p] = fine[p] / FINE;
            lines.add(new MuralMap.Line(l.getByte("K"), points));
        }
        return lines;
    }

    // Map pieces cannot be destroyed as item entities and never despawn.
    @Override
    public boolean canBeHurtBy(ItemStack stack, DamageSource source) {
        return false;
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        return Integer.MAX_VALUE;
    }
}
