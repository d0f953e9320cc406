/*
 * Places the next Stargate part from a player's hand onto a controller's unfinished formation.
 * place reads the held stack through partOf and asks nextPosition for the spot the pattern wants
 * next for that part. It then checks permissions and collisions, sets the block, and lets the
 * block-place event undo it. Every refusal maps to an Outcome instead of throwing, and
 * handHoldingPart lets callers find which hand to pass in.
 */
package io.github.branelia.lantea.server.structure;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.block.StargatePartBlock;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/** Continues a Stargate formation from a partially built controller. */
public final class StargateAutoBuild
{
    /**
     * Result of place: NOTHING_TO_PLACE when the hand holds no part or the pattern offers no spot
     * for it, NOT_ALLOWED when a permission check or the place event refuses, BLOCKED when
     * something collides with the new block.
     */
    public enum Outcome
    {
        PLACED,
        BLOCKED,
        NOT_ALLOWED,
        NOTHING_TO_PLACE
    }

    private StargateAutoBuild()
    {
    }

    @Nullable
    public static StargatePartBlock partOf(ItemStack stack)
    {
        return stack.getItem() instanceof BlockItem item
                && item.getBlock() instanceof StargatePartBlock part
                ? part : null;
    }

    @Nullable
    public static InteractionHand handHoldingPart(Player player)
    {
        // Hands are checked in enum order, so the main hand wins when both hold parts.
        for (InteractionHand hand : InteractionHand.values())
            if (partOf(player.getItemInHand(hand)) != null)
                return hand;
        return null;
    }

    public static Optional<BlockPos> nextPosition(
            Level level,
            BlockPos controllerPos,
            BlockState controllerState,
            StargatePartBlock part)
    {
        // Only an unassembled controller of the part's own gate kind accepts more parts; any other
        // state yields empty.
        if (!(controllerState.getBlock() instanceof StargateControllerBlock controller)
                || controller.kind() != part.kind()
                || controllerState.getValue(StargateControllerBlock.ASSEMBLED))
            return Optional.empty();

        Direction facing = controllerState.getValue(StargateControllerBlock.FACING);
        // The pattern picks which offset comes next for this part, offered only inside build
        // height and where the current block can be replaced; the chosen offset is then turned
        // back into a world position.
        return MilkyWayStargatePattern.nextToBuild(
                        part.part(),
                        offset -> {
                            BlockPos pos = StargateStructureService.worldPosition(controllerPos, facing, offset);
                            return !level.isOutsideBuildHeight(pos)
                                    && level.getBlockState(pos).canBeReplaced();
                        })
                .map(offset -> StargateStructureService.worldPosition(controllerPos, facing, offset));
    }

    public static Outcome place(
            ServerLevel level,
            BlockPos controllerPos,
            BlockState controllerState,
            Player player,
            InteractionHand hand)
    {
        ItemStack stack = player.getItemInHand(hand);
        StargatePartBlock part = partOf(stack);
        if (part == null)
            return Outcome.NOTHING_TO_PLACE;

        Optional<BlockPos> target = nextPosition(level, controllerPos, controllerState, part);
        if (target.isEmpty())
            return Outcome.NOTHING_TO_PLACE;

        BlockPos pos = target.get();
        BlockState placed = part.defaultBlockState();
        Direction facing = controllerState.getValue(StargateControllerBlock.FACING);
        // Permission checks run before the collision check, so a protected spot that is also
        // obstructed reports NOT_ALLOWED.
        if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos, facing, stack))
            return Outcome.NOT_ALLOWED;
        if (!level.isUnobstructed(placed, pos, CollisionContext.empty()))
            return Outcome.BLOCKED;

        // The snapshot is taken before setBlock so the event sees the old state and the block can
        // be put back if the event is cancelled.
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        level.setBlock(pos, placed, Block.UPDATE_ALL);
        // A true return means the placement was cancelled; the previous block is restored and no
        // item is spent.
        if (EventHooks.onBlockPlace(player, snapshot, Direction.UP))
        {
            snapshot.restore(Block.UPDATE_CLIENTS);
            return Outcome.NOT_ALLOWED;
        }

        SoundType sound = placed.getSoundType();
        // Plays the block's place sound for everyone nearby (null player); volume is averaged with
        // 1 and pitch scaled to 80%, so volume 1.0 and pitch 1.0 play at 1.0 and 0.8.
        level.playSound(
                null,
                pos,
                sound.getPlaceSound(),
                SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F,
                sound.getPitch() * 0.8F);
        // Players who can build instantly keep the stack; all others spend one item.
        if (!player.getAbilities().instabuild)
            stack.shrink(1);
        return Outcome.PLACED;
    }
}
