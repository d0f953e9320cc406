/*
 * Holds two static event handlers, which must be registered with the event bus elsewhere; both
 * cancel their event when the block involved carries the indestructible tag.
 */
package io.github.branelia.lantea.block;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Keeps blocks tagged as indestructible from being broken.
 */
public final class ChamberGuard {

    /**
     * tryBuild returns null for an invalid id, and requireNonNull would then fail when the class
     * loads.
     */
    public static final TagKey<Block> INDESTRUCTIBLE = TagKey.create(Registries.BLOCK,
            Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "indestructible")));

    private ChamberGuard() { }

    /** Cancels left-clicking an indestructible block. */
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        // Looks up the state at the clicked position in the level, since the click event itself
        // carries no block state.
        if (event.getLevel().getBlockState(event.getPos()).is(INDESTRUCTIBLE)) {
            event.setCanceled(true);
        }
    }

    /** Cancels breaking an indestructible block. */
    public static void onBreak(BlockEvent.BreakEvent event) {
        // The break event supplies the block state directly, giving a second check at the moment
        // of breaking.
        if (event.getState().is(INDESTRUCTIBLE)) {
            event.setCanceled(true);
        }
    }
}
