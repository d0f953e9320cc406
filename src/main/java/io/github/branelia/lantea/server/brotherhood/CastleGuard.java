/*
 * Shields chosen blocks in the Sudaria dimension through one shared kept check: left clicks and
 * breaks on them are cancelled, and they are removed from an explosion's list of affected blocks.
 * Brotherhood graves are kept anywhere in Sudaria, while mural blocks and the monastery barrel are
 * kept only inside the castle footprint that SettlementPlan.inCastle marks.
 */
package io.github.branelia.lantea.server.brotherhood;

import io.github.branelia.lantea.core.sudaria.SettlementPlan;
import io.github.branelia.lantea.registry.LanteaBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Keeps Brotherhood graves on Sudaria, and the castle's mural and monastery
 * barrel, from being broken or blown up.
 */
public final class CastleGuard {
  private CastleGuard() {}

  public static void onLeftClick(PlayerInteractEvent.LeftClickBlock click) {
    if (kept(click.getLevel(), click.getPos())) {
      click.setCanceled(true);
    }
  }

  public static void onBreak(BlockEvent.BreakEvent event) {
    if (kept(event.getLevel(), event.getPos())) {
      event.setCanceled(true);
    }
  }

  /** Spares the kept blocks from explosions. */
  public static void onDetonate(ExplosionEvent.Detonate event) {
    // removeIf edits the explosion's own list, so every other block still blows up. Each position
    // is judged by its state before the blast.
    event.getAffectedBlocks().removeIf(pos -> kept(event.getLevel(), pos));
  }

  /**
   * Graves are tested before the castle bounds, so they are kept outside the castle too. Accessors
   * that are not a Level are never kept.
   */
  private static boolean kept(LevelAccessor accessor, BlockPos pos) {
    if (!(accessor instanceof Level level) || !level.dimension().equals(SudariaCrypt.SUDARIA)) {
      return false;
    }
    BlockState state = level.getBlockState(pos);
    if (state.is(LanteaBlocks.BROTHERHOOD_GRAVE.get())) {
      return true;
    }
    if (!SettlementPlan.inCastle(pos.getX(), pos.getZ(), 0)) {
      return false;
    }
    if (state.is(LanteaBlocks.BROTHERHOOD_MURAL.get())) {
      return true;
    }
    // The monastery's barrel, standing on cobblestone.
    BlockPos barrel = MonasteryBuilder.barrel(new BlockPos(150, 0, -130), Rotation.CLOCKWISE_90);
    return state.is(Blocks.BARREL) && pos.getX() == barrel.getX() && pos.getZ() == barrel.getZ()
        && level.getBlockState(pos.below()).is(Blocks.COBBLESTONE);
  }
}
