/*
 * Runs a nine-block wall mural that is rebuilt from map pieces. A player clicks a block with a
 * piece to set it into that block's block entity, or clicks with an empty hand to take it back.
 * Every set piece triggers a scan of the whole 3×3 grid, which is located from the clicked block's
 * PART index and FACING. When each slot holds the piece whose number matches its grid position,
 * all nine block entities are made whole with one shared text. That text is the x and z of the
 * Sudaria chest's column, shown on the action bar at completion and whenever a whole mural is
 * clicked later.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.BrotherhoodMuralBlockEntity;
import io.github.branelia.lantea.core.brotherhood.CryptSite;
import io.github.branelia.lantea.item.BrotherhoodMapPieceItem;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.brotherhood.SudariaChest;
import io.github.branelia.lantea.server.brotherhood.SudariaCrypt;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BrotherhoodMuralBlock extends BaseEntityBlock {

    public static final MapCodec<BrotherhoodMuralBlock> CODEC = simpleCodec(BrotherhoodMuralBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Grid position of this block within the mural, counted row by row from the top-left: 0 to 2
     * is the top row, 3 to 5 the middle and 6 to 8 the bottom, so the default 4 is the centre.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);

    /**
     * A two-pixel slab for each facing, placed on the side of the block opposite the facing, so a
     * mural facing north hugs the south edge (z 14 to 16); only horizontal keys are needed because
     * FACING is horizontal.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        SHAPES.put(Direction.NORTH, Block.box(0, 0, 14, 16, 16, 16));
        SHAPES.put(Direction.SOUTH, Block.box(0, 0, 0, 16, 16, 2));
        SHAPES.put(Direction.EAST, Block.box(0, 0, 0, 2, 16, 16));
        SHAPES.put(Direction.WEST, Block.box(14, 0, 0, 16, 16, 16));
    }

    public BrotherhoodMuralBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 4));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BrotherhoodMuralBlockEntity(pos, state);
    }

    /** The direction that runs left to right across a mural facing the given way. */
    public static Direction right(Direction facing) {
        // Counter-clockwise seen from above, so a mural facing north runs west across. parts()
        // uses this same axis both to find the top-left corner and to step along each row.
        return facing.getCounterClockWise();
    }

    /** The 3×3 block positions a placed mural covers, read from its part index — top row first, left to right. */
    public static List<BlockPos> parts(BlockState state, BlockPos pos) {
        int part = state.getValue(PART);
        Direction right = right(state.getValue(FACING));
        // Undo this block's own offset by stepping back part % 3 blocks along right and up part /
        // 3 rows. For part 5 (column 2, row 1) that is two blocks against right and one up, which
        // reaches the top-left corner.
        BlockPos topLeft = pos.relative(right, -(part % 3)).above(part / 3);
        List<BlockPos> parts = new ArrayList<>();
        // Index p maps to column p % 3 and row p / 3 below the top-left, so the list order matches
        // PART numbering and each list index equals the piece number check() expects there.
        for (int p = 0; p < 9; p++) parts.add(topLeft.relative(right, p % 3).below(p / 3));
        return parts;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A negative number marks an item that is not a map piece, so the click falls through to
        // useWithoutItem.
        int piece = BrotherhoodMapPieceItem.piece(held);
        if (piece < 0) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Refuse when the block entity is missing, the mural is already whole, or this slot
        // already holds a piece; a slot must be emptied by hand before another piece can go in.
        if (!(level.getBlockEntity(pos) instanceof BrotherhoodMuralBlockEntity place) || place.whole() || place.piece() >= 0)
            return ItemInteractionResult.FAIL;
        if (!level.isClientSide) {
            // Only the server changes the block entity and the stack; the client still returns
            // success below, so the hand swings on both sides.
            place.lay(piece, BrotherhoodMapPieceItem.lines(held), false);
            held.shrink(1);
            level.playSound(null, pos, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 1.0F, 0.9F);
            // The completeness scan runs after every placement, starting from this block's state,
            // so any of the nine slots can be the last one filled.
            if (level instanceof ServerLevel server) check(server, state, pos, player);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A whole mural only reports its stored text, and it returns before the lifting code, so
        // its pieces can no longer be taken out.
        if (level.getBlockEntity(pos) instanceof BrotherhoodMuralBlockEntity done && done.whole()) {
            if (!level.isClientSide) say(player, done.words());
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Nothing to take when the slot is empty or the block entity reports its piece as fixed.
        if (!(level.getBlockEntity(pos) instanceof BrotherhoodMuralBlockEntity place)
                || place.piece() < 0 || place.fixed()) return InteractionResult.PASS;
        if (!level.isClientSide) {
            // The stored number and lines are read into a fresh stack before lift() is called, so
            // the returned item is built from the slot's contents as they were.
            ItemStack piece = BrotherhoodMapPieceItem.of(LanteaItems.BROTHERHOOD_MAP_PIECE.get(),
                    place.piece(), place.lines());
            place.lift();
            // Hand the piece back into an empty main hand, otherwise into the inventory, and drop
            // it from the player when the inventory cannot take it.
            if (player.getMainHandItem().isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, piece);
            else if (!player.getInventory().add(piece)) player.drop(piece, false);
            level.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Once all nine pieces sit in order, makes every part whole with the chest's coordinates and tells the player. */
    private static void check(ServerLevel level, BlockState state, BlockPos pos, Player player) {
        List<BrotherhoodMuralBlockEntity> places = new ArrayList<>();
        List<BlockPos> parts = parts(state, pos);
        // Walk the nine positions in PART order and stop, changing nothing, at the first one that
        // lacks a mural block entity or holds a piece numbered differently from its index.
        for (int p = 0; p < parts.size(); p++) {
            if (!(level.getBlockEntity(parts.get(p)) instanceof BrotherhoodMuralBlockEntity place)
                    || place.piece() != p) return;
            places.add(place);
        }
        // The text is worked out once, then stored in all nine parts along with the current game
        // time.
        String words = chestWords(level);
        places.forEach(place -> place.makeWhole(words, level.getGameTime()));
        // Index 4 is the centre block, so the sound comes from the middle of the mural.
        level.playSound(null, parts.get(4), SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 1.0F, 1.1F);
        say(player, words);
    }

    private static void say(Player player, String words) {
        // Splitting on runs of whitespace turns the two-space join from chestWords into exactly
        // two tokens; the "?" fallback gives one token, so nothing is shown then. The true flag
        // puts the message on the action bar rather than in chat.
        String[] at = words.trim().split("\\s+");
        if (at.length == 2) {
            player.displayClientMessage(Component.translatable("lantea.brotherhood.mural", at[0], at[1]), true);
        }
    }

    /** The x and z of the Sudaria chest's column, or "?" when it cannot be found. */
    private static String chestWords(ServerLevel level) {
        // The server returns null when it has no level under this key, which gives the "?" marker.
        ServerLevel sudaria = level.getServer().getLevel(SudariaCrypt.SUDARIA);
        if (sudaria == null) return "?";
        Optional<CryptSite.Column> chest = SudariaChest.spot(sudaria, PlanetSites.of(sudaria));
        // For example, a column at x 120 and z -48 becomes "120  -48".
        return chest.map(column -> column.x() + "  " + column.z()).orElse("?");
    }
}
