// Part of the stand-in for the game.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import net.minecraft.util.datafix.fixes.ItemStackComponentizationFix;
import net.minecraft.util.datafix.fixes.References;

public class DataFixers {
    /**
     * Only the item-stack componentization fix is registered in this stub, unlike the game's
     * fixer, which is built from its full list of schemas and holds fixes for every kind of saved
     * data across all data versions.
     */
    private static final DataFixer FIXER = new DataFixer()
            .addFix(References.ITEM_STACK, ItemStackComponentizationFix.VERSION, new DataFixer.Fix() {
                @Override public <T> com.mojang.serialization.Dynamic<T> apply(com.mojang.serialization.Dynamic<T> input) { return ItemStackComponentizationFix.fix(input); }
            });

    public static DataFixer getDataFixer() { return FIXER; }
}
