package io.github.branelia.lantea.server.structure;

import io.github.branelia.lantea.block.NaquadahReactorBlock;
import io.github.branelia.lantea.core.energy.ReactorLayout;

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

/**
 * Auto-building the reactor shell around an unformed controller: where each reactor cell lands relative to the controller,
 * and placing a held part at the next free cell for it.
 */
public final class ReactorAutoBuild {

    /** What one place attempt did. */
    public enum Outcome {
        /** A block was put down and paid for. */
        PLACED,
        /** A block belongs there but something is in the way. */
        BLOCKED,
        /** Another mod refused, or the player may not place there; the world is unchanged. */
        NOT_ALLOWED,
        /** The held stack is no reactor part, or the controller has no free cell for it. */
        NOTHING_TO_PLACE
    }

    private ReactorAutoBuild() {}

    /** The reactor part a stack is placeable as, else {@code null}. The controller is never one. */
    public static @Nullable NaquadahReactorBlock partOf(ItemStack stack) {
        // The controller is excluded so that a held controller is never auto-placed as a shell
        // cell.
        return stack.getItem() instanceof BlockItem block && block.getBlock() instanceof NaquadahReactorBlock part
                && part.part() != ReactorLayout.Part.CONTROLLER ? part : null;
    }

    /** The hand holding a reactor part, else {@code null}. */
    public static @Nullable InteractionHand handHoldingPart(Player player) {
        // The main hand is tried before the off hand.
        for (InteractionHand hand : InteractionHand.values()) {
            if (partOf(player.getItemInHand(hand)) != null) {
                return hand;
            }
        }
        return null;
    }

    /** Where one reactor cell sits in the world, turned by the direction the controller faces. */
    public static BlockPos at(BlockPos controller, Direction front, ReactorLayout.Cell cell) {
        // right goes toward the front's counter-clockwise side and back goes away from the front.
        // For front north and a cell with right 1, up 2, back 1, that is one block west, two up
        // and one south.
        return controller.relative(front.getCounterClockWise(), cell.right())
                .above(cell.up())
                .relative(front.getOpposite(), cell.back());
    }

    /** True when the state is a reactor controller that is not formed yet. */
    public static boolean loose(BlockState controller) {
        return controller.getBlock() instanceof NaquadahReactorBlock part
                && part.part() == ReactorLayout.Part.CONTROLLER && !controller.getValue(NaquadahReactorBlock.FORMED);
    }

    /**
     * Where this part goes next under this controller, or empty when the controller is formed or no cell for the part is
     * free. The first free cell in {@link ReactorLayout#cells()} order is the answer.
     */
    public static Optional<BlockPos> nextPosition(Level level, BlockPos controllerPos, BlockState controllerState, ReactorLayout.Part part) {
        if (!loose(controllerState)) {
            return Optional.empty();
        }
        Direction front = controllerState.getValue(NaquadahReactorBlock.FACING);
        for (ReactorLayout.Cell cell : ReactorLayout.cells()) {
            if (cell.part() != part) {
                continue;
            }
            BlockPos pos = at(controllerPos, front, cell);
            // Occupied cells are skipped, even when they already hold the right part, so repeated
            // calls fill successive cells. Cells outside build height are skipped.
            if (!level.isOutsideBuildHeight(pos) && level.getBlockState(pos).canBeReplaced()) {
                return Optional.of(pos);
            }
        }
        return Optional.empty();
    }

    /**
     * Puts one held part down where it belongs, if the player may and the place event is not cancelled, playing its sound
     * and using up one item outside creative mode.
     */
    public static Outcome place(ServerLevel level, BlockPos controllerPos, BlockState controllerState, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        NaquadahReactorBlock part = partOf(stack);
        if (part == null) {
            return Outcome.NOTHING_TO_PLACE;
        }
        Optional<BlockPos> target = nextPosition(level, controllerPos, controllerState, part.part());
        if (target.isEmpty()) {
            return Outcome.NOTHING_TO_PLACE;
        }
        BlockPos pos = target.get();
        BlockState placed = part.defaultBlockState();
        // Permission is checked before collision, so NOT_ALLOWED takes precedence over BLOCKED.
        if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos, Direction.UP, stack)) {
            return Outcome.NOT_ALLOWED;
        }
        // An entity in the way blocks a cell even though its block is replaceable.
        if (!level.isUnobstructed(placed, pos, CollisionContext.empty())) {
            return Outcome.BLOCKED;
        }
        // The snapshot is taken before setBlock so that a cancelled event can put back whatever
        // was replaced, such as grass or water.
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
        level.setBlock(pos, placed, Block.UPDATE_ALL);
        // True means the place event was cancelled. The restore updates clients only and sends no
        // neighbour updates.
        if (EventHooks.onBlockPlace(player, snapshot, Direction.UP)) {
            snapshot.restore(Block.UPDATE_CLIENTS);
            return Outcome.NOT_ALLOWED;
        }
        SoundType sound = placed.getSoundType();
        // A null player sends the sound to everyone nearby, the placer included.
        level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return Outcome.PLACED;
    }
}
