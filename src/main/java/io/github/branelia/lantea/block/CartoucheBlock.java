package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.chat.RepeatGuard;
import io.github.branelia.lantea.server.abydos.AbydosSites;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A five-by-three cartouche panel, one block per part.
 *
 * Reading it tells the player the compass direction and the distance, rounded to ten blocks, to the map room
 * doorway, or that it is coming soon when no doorway is known.
 */
public class CartoucheBlock extends HorizontalDirectionalBlock {

    public static final int WIDTH = 5;
    public static final int HEIGHT = 3;
    /**
     * Parts run 0..14 row by row. The column is part % WIDTH and the row is part / WIDTH.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, WIDTH * HEIGHT - 1);

    /** Compass points, north first, turning clockwise. */
    private static final String[] POINTS = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};

    public CartoucheBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(CartoucheBlock::new);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Repeat checks are keyed by the panel position, so clicking different cells of one panel
        // counts as one reading. Messages are sent on the server only.
        if (level instanceof ServerLevel server && RepeatGuard.mayTell(player, first(pos, state))) {
            player.sendSystemMessage(AbydosSites.mapRoomDoorway(server)
                    .map(doorway -> toward(pos, doorway))
                    .orElseGet(() -> Component.translatable("lantea.cartouche.coming_soon")));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** A position shared by every cell of one panel, so the whole panel counts as one for repeat checks. */
    private static BlockPos first(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        // Moves part % WIDTH blocks clockwise of FACING and part / WIDTH down. For example, part 7
        // moves 2 blocks sideways and 1 down, so every cell lands on the same position.
        return pos.relative(state.getValue(FACING).getClockWise(), part % WIDTH).below(part / WIDTH);
    }

    private static Component toward(BlockPos from, BlockPos doorway) {
        int dx = doorway.getX() - from.getX();
        int dz = doorway.getZ() - from.getZ();
        // atan2(dx, -dz) puts north (-z) at 0° and east (+x) at 90°, turning clockwise. Adding 360
        // and taking the modulo keeps the angle in 0..360. For example, dx = 10 and dz = 0 give
        // 90°.
        double degrees = (Math.toDegrees(Math.atan2(dx, -dz)) + 360.0) % 360.0;
        // Rounds to the nearest ten. A distance of 34 becomes 3.4, then 3, then 30; a distance of
        // 35 becomes 40.
        int distance = (int) Math.round(Math.hypot(dx, dz) / 10.0) * 10;
        return Component.translatable("lantea.cartouche.map_room",
                distance,
                Component.translatable("lantea.compass." + POINTS[Math.floorMod((int) Math.round(degrees / 45.0), 8)]));
    }
}
