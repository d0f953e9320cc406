package io.github.branelia.lantea.item;

import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaRecipes;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * The three address pieces of one planet, in any slots, craft into that planet's address card.
 * A {@link CustomRecipe}, since the result depends on the pieces' planet.
 */
public class GateAddressJoinRecipe extends CustomRecipe {
    public GateAddressJoinRecipe(CraftingBookCategory category) {
        super(category);
    }

    /** The planet's path if the grid holds exactly pieces 1 to 3 of one planet, else null. */
    @Nullable
    private static String world(CraftingInput grid) {
        String planet = null;
        // Index 0 is unused, so positions 1 to PIECES index directly.
        boolean[] found = new boolean[GateAddressPieceItem.PIECES + 1];
        int count = 0;

        for (int slot = 0; slot < grid.size(); slot++) {
            ItemStack stack = grid.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            // Each stack must be a piece with a valid position and a planet, no position may
            // repeat, and all must name the same planet.
            int piece = GateAddressPieceItem.piece(stack);
            // GateAddressItem.planet reads the same Planet key that pieces store.
            String its = GateAddressItem.planet(stack).orElse(null);
            if (!(stack.getItem() instanceof GateAddressPieceItem)
                    || piece == 0
                    || its == null
                    || found[piece]
                    || (planet != null && !planet.equals(its))) {
                return null;
            }
            planet = its;
            found[piece] = true;
            count++;
        }
        // No repeats plus count == PIECES means exactly pieces 1, 2 and 3, so planet is set. The
        // bare name goes to GateAddressItem.of, which stores it through Planets.id.
        return count == GateAddressPieceItem.PIECES ? planet.substring(planet.indexOf(':') + 1) : null;
    }

    @Override
    public boolean matches(CraftingInput grid, Level level) {
        return world(grid) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput grid, HolderLookup.Provider registries) {
        String world = world(grid);
        // This re-checks the grid, and a grid that does not match gives an empty stack.
        return world == null ? ItemStack.EMPTY : GateAddressItem.of(LanteaItems.GATE_ADDRESS.get(), world);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid of at least three slots works, e.g. 1x3 or 2x2. A 2x1 grid cannot hold all the
        // pieces.
        return width * height >= GateAddressPieceItem.PIECES;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return LanteaRecipes.GATE_ADDRESS_JOIN.get();
    }
}
