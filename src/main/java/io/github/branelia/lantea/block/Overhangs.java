package io.github.branelia.lantea.block;

import io.github.branelia.lantea.blockentity.NaquadahGeneratorConnectorBlockEntity;
import io.github.branelia.lantea.blockentity.PowerCableBlockEntity;
import io.github.branelia.lantea.energy.EnergyAt;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.integration.gregtech.GregTechPower;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Keeps blocks out of spaces that machines reach into: the space above a ZPM hub, the sockets of
 * naquadah generators (except for connectors) and the spaces drone racks reach into (except for
 * other racks).
 */
public final class Overhangs {
  private Overhangs() {
  }

  /** Stops a block item from being used where its block would land in one of those spaces. */
  public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
    ItemStack stack = event.getItemStack();
    if (!(stack.getItem() instanceof BlockItem item))
      return;
    // The context may move the target to the adjacent block or return null, so the check uses
    // where the block would actually land.
    BlockPlaceContext context = item.updatePlacementContext(new BlockPlaceContext(
        event.getEntity(), event.getHand(), stack, event.getHitVec()));
    if (context == null)
      return; // nothing can be placed there
    BlockGetter level = event.getLevel();
    BlockPos pos = context.getClickedPos();
    Block block = item.getBlock();
    // && binds tighter than ||. Connectors are exempt only from sockets and racks only from rack
    // reach, while the space above a hub has no exemption.
    if (belowHub(level, pos)
        || !(block instanceof NaquadahGeneratorConnectorBlock) && inSocket(level, pos)
        || !(block instanceof DroneRackBlock) && DroneRackBlock.reachesInto(level, pos))
      event.setUseItem(TriState.FALSE);
  }

  /** Cancels placements by entities into one of those spaces. */
  public static void onPlace(BlockEvent.EntityPlaceEvent event) {
    BlockGetter level = event.getLevel();
    if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
      // A multi-block placement is cancelled whole if any of its blocks lands in such a space.
      boolean clean = multi.getReplacedBlockSnapshots().stream().noneMatch(s -> taken(level, s.getPos()));
      if (!clean)
        event.setCanceled(true);
    } else if (taken(level, event.getPos())) {
      event.setCanceled(true);
    }
  }

  private static boolean taken(BlockGetter level, BlockPos pos) {
    // Exemptions here go by the block now at the position, where onRightClick goes by the held
    // item's block.
    return belowHub(level, pos)
        || inSocket(level, pos) && !(level.getBlockState(pos).getBlock() instanceof NaquadahGeneratorConnectorBlock)
        || !(level.getBlockState(pos).getBlock() instanceof DroneRackBlock) && DroneRackBlock.reachesInto(level, pos);
  }

  /**
   * Whether a block entity carries power: a generator connector, a cable, anything offering energy
   * on some side, or a GregTech carrier when GregTech is loaded. A generator's overhang may reach
   * into such a block.
   */
  public static boolean carriesPower(@Nullable BlockEntity block) {
    if (block instanceof NaquadahGeneratorConnectorBlockEntity || block instanceof PowerCableBlockEntity)
      return true;
    for (Direction side : Direction.values()) {
      if (EnergyAt.of(block, side) != null)
        return true;
    }
    return PowerSources.gregTechLoaded() && GregTechPower.carriesEnergy(block);
  }

  /** Whether the position sits directly above a ZPM hub. */
  private static boolean belowHub(BlockGetter level, BlockPos pos) {
    return level.getBlockState(pos.below()).getBlock() instanceof ZpmHubBlock;
  }

  /** Whether a horizontally adjacent naquadah generator reaches towards this position. */
  private static boolean inSocket(BlockGetter level, BlockPos pos) {
    for (Direction side : Direction.Plane.HORIZONTAL) {
      BlockState other = level.getBlockState(pos.relative(side));
      // side.getOpposite() is the direction from the generator back towards this position.
      if (other.getBlock() instanceof NaquadahGeneratorBlock gen && gen.reachesTowards(other, side.getOpposite()))
        return true;
    }
    return false;
  }
}
