package io.github.branelia.lantea.block;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;

/**
 * Maps block interaction results to item interaction results.
 */
final class Uses {
    private Uses() {
    }

    /**
     * Converts an interaction result into the item-use result; {@code PASS} skips the
     * default block interaction.
     */
    static ItemInteractionResult of(InteractionResult result) {
        // SUCCESS_NO_ITEM_USED has no item counterpart and reports SUCCESS. The switch has no
        // default, so every enum constant must be listed.
        return switch (result) {
            case SUCCESS, SUCCESS_NO_ITEM_USED -> ItemInteractionResult.SUCCESS;
            case CONSUME -> ItemInteractionResult.CONSUME;
            case CONSUME_PARTIAL -> ItemInteractionResult.CONSUME_PARTIAL;
            case FAIL -> ItemInteractionResult.FAIL;
            case PASS -> ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        };
    }
}
