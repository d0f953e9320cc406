package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.brotherhood.MuralMap;
import io.github.branelia.lantea.item.BrotherhoodMapPieceItem;
import io.github.branelia.lantea.registry.LanteaItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A grave in the Sudaria catacombs. It is the home of one loose map piece: while PIECE is set, a
 * bare-handed touch takes the piece out, and a lost piece sent home sets it again.
 */
public class BrotherhoodGraveBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<BrotherhoodGraveBlock> CODEC = simpleCodec(BrotherhoodGraveBlock::new);
    /** Whether the grave still holds its map piece. */
    public static final BooleanProperty PIECE = BooleanProperty.create("piece");

    /** The grave's place in the map's loose list, as LostPieces reads it. */
    private static final int LOOSE = 2;

    public BrotherhoodGraveBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The catacombs set the default state, so a fresh grave holds its piece.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(PIECE, true));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PIECE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A grave set by hand faces the player and holds nothing.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(PIECE, false);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!state.getValue(PIECE)) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel server) {
            MuralMap map = MuralMap.of(server.getSeed());
            int piece = map.loose().get(LOOSE);
            ItemStack stack = BrotherhoodMapPieceItem.of(LanteaItems.BROTHERHOOD_MAP_PIECE.get(), piece,
                    map.piece(piece).lines());
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pos, state.setValue(PIECE, false), Block.UPDATE_ALL);
            // Hand first, then inventory, then dropped, the same order the mural uses.
            if (player.getMainHandItem().isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            else if (!player.getInventory().add(stack)) player.drop(stack, false);
            level.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
