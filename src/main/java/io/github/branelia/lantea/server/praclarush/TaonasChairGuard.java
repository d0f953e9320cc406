package io.github.branelia.lantea.server.praclarush;

import io.github.branelia.lantea.registry.LanteaBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Keeps control chairs in the Praclarush from being mined or blown up. Left-clicks and breaks
 * on a chair are cancelled, and explosions skip the chair's own position only; every other
 * block is affected normally.
 */
public final class TaonasChairGuard {
    private TaonasChairGuard() {
    }

    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        // Cancelling the left-click stops mining from even starting.
        if (fixed(event.getLevel(), event.getPos())) event.setCanceled(true);
    }

    public static void onBreak(BlockEvent.BreakEvent event) {
        if (fixed(event.getLevel(), event.getPos())) event.setCanceled(true);
    }

    public static void onDetonate(ExplosionEvent.Detonate event) {
        // Only chair positions are dropped; the rest of the blast proceeds.
        event.getAffectedBlocks().removeIf(pos -> fixed(event.getLevel(), pos));
    }

    /**
     * An accessor that isn't a Level never matches. The check reads the block as it stands when
     * the event fires.
     */
    private static boolean fixed(LevelAccessor level, BlockPos pos) {
        return level instanceof Level world
                && "lantea:praclarush".equals(world.dimension().location().toString())
                && level.getBlockState(pos).is(LanteaBlocks.CONTROL_CHAIR.get());
    }
}
