package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.NaquadahGeneratorBlockEntity;
import io.github.branelia.lantea.core.energy.GeneratorMark;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.menu.NaquadahGeneratorMenu;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Naquadah generator. The Mark I casing sticks out of its block by
 * {@link #SPHERE_OVERHANG} pixels on both ends of its long axis, so it cannot be
 * placed where that overhang would land in an occupied block that carries no
 * power.
 */
public class NaquadahGeneratorBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    private static final double SPHERE_OVERHANG = 1.75;

    /**
     * Fixed per block instance; it picks the shapes below and, through reachesTowards, whether
     * placement checks the neighbours.
     */
    private final GeneratorMark mark;
    /**
     * Shapes for a long axis along X and along Z, built once in the constructor because they
     * depend only on the mark.
     */
    private final VoxelShape alongX;
    private final VoxelShape alongZ;

    public NaquadahGeneratorBlock(GeneratorMark mark, Properties properties) {
        super(properties);
        this.mark = mark;
        if (mark == GeneratorMark.MARK_I) {
            alongX = Block.box(-SPHERE_OVERHANG, 0, 5, 16 + SPHERE_OVERHANG, 7.8, 11);
            alongZ = Block.box(5, 0, -SPHERE_OVERHANG, 11, 7.8, 16 + SPHERE_OVERHANG);
        } else {
            alongX = Block.box(0, 0, 5.2, 16, 6.8, 10.8);
            alongZ = Block.box(5.2, 0, 0, 10.8, 6.8, 16);
        }
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The mark is not a block-state property, so the codec closes over it to rebuild a block
        // of the same mark.
        return simpleCodec(properties -> new NaquadahGeneratorBlock(mark, properties));
    }

    public GeneratorMark mark() { return mark; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    //region Shape
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // The long axis runs across the facing: a generator facing north or south (axis Z) gets
        // the X-long shape, and one facing east or west gets the Z-long shape.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? alongX : alongZ;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player. For example, a player looking north places a generator
        // facing south, whose long axis is X, so the overhang reaches east and west.
        var state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        // Refuse the placement if the overhang would land in an occupied block
        // that does not carry power.
        for (var side : Direction.Plane.HORIZONTAL) {
            var socket = context.getClickedPos().relative(side);
            // Only the two sides that reachesTowards accepts matter; a neighbour that can be
            // replaced, or whose block entity carries power according to Overhangs, lets the
            // placement go on.
            if (reachesTowards(state, side)
                    && !context.getLevel().getBlockState(socket).canBeReplaced(context)
                    && !Overhangs.carriesPower(context.getLevel().getBlockEntity(socket))) {
                // Returning null cancels the placement.
                return null;
            }
        }
        return state;
    }

    /** Whether the overhang of a generator in {@code state} reaches into the block on {@code side}. */
    public boolean reachesTowards(BlockState state, Direction side) {
        return mark == GeneratorMark.MARK_I && side.getAxis().isHorizontal()
                && side.getAxis() != state.getValue(FACING).getAxis();
    }

    /**
     * The socket sides of a generator of {@code mark} facing {@code facing}: the two ends of its
     * long axis, where connectors stand. Both marks have them; only Mark I's casing reaches in.
     */
    public static List<Direction> socketSides(GeneratorMark mark, Direction facing) {
        // Clockwise and counter-clockwise of the facing are the two ends of the long axis, the
        // same sides that reachesTowards picks for Mark I.
        return List.of(facing.getClockWise(), facing.getCounterClockWise());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes the rotation that maps the current facing, so rotate above does the
        // work.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
    //endregion

    //region Rendering
    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
    //endregion

    //region Block entity
    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new NaquadahGeneratorBlockEntity(position, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker on the client; on the server createTickerHelper gives a ticker only when the
        // type matches the registered generator type.
        if (level.isClientSide) {
            return null;
        }
        return createTickerHelper(type,
                LanteaBlockEntities.NAQUADAH_GENERATOR.get(),
                (lvl, pos, st, entity) -> entity.serverTick());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos position,
            Player player, InteractionHand hand, BlockHitResult result) {
        // Any item use is handled like a plain use, with Uses.of turning the InteractionResult
        // into an item-interaction result.
        return Uses.of(use(state, level, position, player, hand, result));
    }

    private InteractionResult use(BlockState state, Level level, BlockPos position, Player player,
            InteractionHand hand, BlockHitResult result) {
        if (level.isClientSide) {
            // The client only reports success; the server opens the menu.
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(position) instanceof NaquadahGeneratorBlockEntity generator) {
            // The menu is built around the block entity found at this position, and the position
            // goes along with the menu opening.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, opener) -> new NaquadahGeneratorMenu(id, inventory, generator),
                    getName()), position);
        }
        // CONSUME is returned even when no generator block entity is found at the position.
        return InteractionResult.CONSUME;
    }
    //endregion

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
            TooltipFlag tooltipFlag) {
        // The first line shows the mark's maximum output as formatted by PowerTooltip; the second,
        // dimmer line is a hint.
        tooltip.add(Component.translatable("lantea.generator.max_output",
                PowerTooltip.rate(mark.maxOutput())).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("lantea.generator.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
