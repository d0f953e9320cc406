/*
 * Defines a battery block whose pad variant decides its shape, capacity and rates, and whose state
 * records which side a neighbouring energy storage feeds it through (PORT), how deep a socket to
 * carve for that cable (SOCKET), and a charge meter with a charging lamp. Placement, neighbour
 * updates and refreshCable all recompute PORT and SOCKET through cabled, which keeps a port that
 * still works before searching for another. When a side that feeds energy cannot take a cable, the
 * nearest player is told why. The block entity ticks on the server and lists the energy sources
 * that the menu opened on use shows.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.JumperPadBlockEntity;
import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.menu.JumperPadMenu;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.server.energy.DhdGatePower;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;

public class JumperPadBlock extends BaseEntityBlock {

    /**
     * The direction the pad was placed facing; the side opposite it is treated as the front for
     * cable checks.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public static final EnumProperty<Port> PORT = EnumProperty.create("port", Port.class);
    /**
     * 0 means no socket (the neighbour is a full face); otherwise the depth in sixteenths.
     */
    public static final IntegerProperty SOCKET = IntegerProperty.create("socket", 0, 15);

    /**
     * Number of lit meter segments, as computed by pad.lit in showCharge.
     */
    public static final IntegerProperty CHARGE = IntegerProperty.create("charge", 0, 6);
    public static final BooleanProperty CHARGING = BooleanProperty.create("charging");

    /** the socket depth used when no cable shape is found on the port side. */
    public static final int SOCKET_USUAL = 7;

    /** the deepest socket carved for a cable on the front face. */
    private static final int SOCKET_FRONT = 7;

    /** the thickest cable, in sixteenths, the front face accepts. */
    private static final int FRONT_THICKEST = 6;

    private static final VoxelShape SLAB = Block.box(0, 0, 0, 16, 8, 16);

    /**
     * The variant this block was registered with; it decides slim versus full shape and every
     * capacity and rate shown in the tooltip.
     */
    private final JumperBattery.Pad pad;

    public JumperPadBlock(BlockBehaviour.Properties properties, JumperBattery.Pad pad) {
        super(properties);
        this.pad = pad;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PORT, Port.NONE)
                .setValue(SOCKET, SOCKET_USUAL)
                .setValue(CHARGE, 0)
                .setValue(CHARGING, false));
    }

    public JumperBattery.Pad pad() {
        return pad;
    }

    /** the height of the pad's top face, in blocks. */
    public double top() {
        // Matches getShape: a slim pad is the 8/16-high SLAB, any other is a full block.
        return pad.slim() ? 0.5d : 1d;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // Rebuilds the block with this instance's pad, since the properties alone don't carry the
        // variant.
        return simpleCodec(p -> new JumperPadBlock(p, pad));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PORT, SOCKET, CHARGE, CHARGING);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing comes from the direction the placing player looks, then the cable sides are
        // resolved against the level around the new position.
        var state = defaultBlockState().setValue(FACING, context.getHorizontalDirection());
        return takesCable() ? cabled(context.getLevel(), context.getClickedPos(), state) : state;
    }

    /** the state with PORT and SOCKET matched to the cable next to the pad. */
    private BlockState cabled(Level level, BlockPos pos, BlockState state) {
        var port = port(level, pos, state);
        return state
                .setValue(PORT, port)
                .setValue(SOCKET, socket(level, pos, port, state.getValue(FACING)));
    }

    /** re-reads the PORT and the socket depth. No-op off the server. */
    public void refreshCable(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide || !takesCable()) return;

        // BlockState.setValue hands back the same cached state when a value is unchanged, so an
        // identity check is enough to skip a needless block update.
        var now = cabled(level, pos, state);
        if (now == state) return;

        level.setBlock(pos, now, Block.UPDATE_ALL);
        // Only a changed port drops the capability caches at this position, so neighbours query
        // the pad again; a socket-depth change alone doesn't.
        if (now.getValue(PORT) != state.getValue(PORT))
            level.invalidateCapabilities(pos);
    }

    /**
     * the depth to carve on the cable's side, taken from the widest extent of the neighbour's face,
     * or 0 when that face covers nearly the whole side.
     */
    private static int socket(Level level, BlockPos pos, Port port, Direction facing) {
        // PORT NONE has no side, so it gets the usual depth.
        var side = port.side();
        if (side == null) return SOCKET_USUAL;

        var neighbour = pos.relative(side);
        var face = level.getBlockState(neighbour).getShape(level, neighbour)
                .getFaceShape(side.getOpposite());
        if (face.isEmpty()) return SOCKET_USUAL;

        var box = face.bounds();
        double across = 0;
        for (var axis : Direction.Axis.values())
            if (axis != side.getAxis())
                across = Math.max(across, box.max(axis) - box.min(axis));

        // The tolerance keeps float error from pushing an exact fit up a step: a 4/16-wide face
        // gives 4, not 5. That cable gets max(4, 5) = 5; a 2/16 cable gets max(4, 3) = 4.
        int cable = (int) Math.ceil(across * 16 - 1e-4);
        if (cable >= 15) return 0;
        int socket = Math.max(SOCKET_USUAL - 3, cable + 1);

        // On the front the depth is capped at 7, so a 10/16 cable would get 11 elsewhere but 7
        // there.
        return side == facing.getOpposite() ? Math.min(socket, FRONT_THICKEST + 1) : socket;
    }

    /**
     * how thick the neighbour on {@code side} is, in sixteenths: the narrowest extent of its shape
     * within a thin slice through the middle of the neighbouring block.
     */
    private static int thickness(BlockGetter level, BlockPos pos, Direction side) {
        var neighbour = pos.relative(side);
        var shape = level.getBlockState(neighbour).getShape(level, neighbour);

        var axis = side.getAxis();
        // A one-sixteenth slab across the middle of the neighbour, along the axis toward the pad,
        // full width on the other two axes.
        double lo = 7.5 / 16, hi = 8.5 / 16;
        var cross = new AABB(
                axis == Direction.Axis.X ? lo : 0, axis == Direction.Axis.Y ? lo : 0, axis == Direction.Axis.Z ? lo : 0,
                axis == Direction.Axis.X ? hi : 1, axis == Direction.Axis.Y ? hi : 1, axis == Direction.Axis.Z ? hi : 1);

        var in = Shapes.joinUnoptimized(shape, Shapes.create(cross), BooleanOp.AND);
        if (in.isEmpty()) return 0;

        var box = in.bounds();
        // the smallest extent across the slice, not the largest
        double thin = 1;
        for (var a : Direction.Axis.values())
            if (a != axis) thin = Math.min(thin, box.max(a) - box.min(a));
        // Example: a cable toward the east with a 6/16 square cross-section gives 6 on both other
        // axes, so 6, which the front still accepts.
        return (int) Math.ceil(thin * 16 - 1e-4);
    }

    /** whether this side is the front and the cable there is too thick for it. */
    private static boolean tooThickForFront(BlockGetter level, BlockPos pos, BlockState state, Direction side) {
        if (side != state.getValue(FACING).getOpposite()) return false;
        int thick = thickness(level, pos, side);
        // 15 and up is a full block, not a cable
        return thick > FRONT_THICKEST && thick < 15;
    }

    /** updates the charge meter and the charging lamp on the server. */
    public void showCharge(Level level, BlockPos pos, BlockState state, double stored, boolean charging) {
        // These are computed before the client check but only written on the server.
        int lit = pad.lit(stored);
        boolean lamp = charging && pad.segments() > 0;
        if (level.isClientSide) return;
        // Writing only on a change avoids a block update every tick; UPDATE_CLIENTS syncs the
        // client model without notifying neighbours.
        if (state.getValue(CHARGE) == lit && state.getValue(CHARGING) == lamp) return;
        level.setBlock(pos, state.setValue(CHARGE, lit).setValue(CHARGING, lamp), Block.UPDATE_CLIENTS);
    }

    /** whether this is the pad that takes a cable and so has a PORT to find */
    public boolean takesCable() {
        return true;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos from,
                                   boolean moving) {
        super.neighborChanged(state, level, pos, neighbour, from, moving);
        // Clients and pads that take no cable skip all of this; the rest runs on every neighbour
        // update, so it must stay cheap.
        if (level.isClientSide || !takesCable()) return;

        refreshCable(level, pos, state);
        // fromDelta yields null unless the changed block is directly adjacent, so diagonal or
        // farther sources stop here.
        var side = Direction.fromDelta(from.getX() - pos.getX(), from.getY() - pos.getY(), from.getZ() - pos.getZ());
        if (side == null) return;
        if (side == state.getValue(FACING).getOpposite())
            level.invalidateCapabilities(pos);

        var why = refusal(level, pos, state, side);
        if (why == null) return;

        // Warns the nearest player within 8 blocks of the pad's centre, if any.
        var near = level.getNearestPlayer(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, 8, false);
        if (near != null) tell(near, why);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide) return;
        // Only player placements are warned, and only about the first refused side, in Direction
        // order (down, up, north, south, west, east).
        if (!(placer instanceof Player player) || !takesCable()) return;

        for (var side : Direction.values()) {
            var why = refusal(level, pos, state, side);
            if (why == null) continue;
            tell(player, why);
            return;
        }
    }

    /** why {@code side} must not take a cable, or null when it may. */
    @Nullable
    private String refusal(Level level, BlockPos pos, BlockState state, Direction side) {
        // A side with no energy storage next to it has nothing to refuse, and a side that may take
        // a cable is fine.
        if (!feeds(level, pos, side)) return null;
        if (takesCableFrom(level, pos, state, side)) return null;
        if (!takesCableFrom(side))
            return pad.slim() ? "lantea.jumper_pad.cable_below_only" : null;
        // Reached only when the shape allows the side, so the cable must be too thick for the
        // front.
        return "lantea.jumper_pad.cable_too_thick_front";
    }

    private static void tell(Player player, String key) {
        // Sent to the action bar (the true flag) in gold.
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD), true);
    }

    private Port port(Level level, BlockPos pos, BlockState state) {
        // An existing port is kept while it still works, so the port doesn't jump when a second
        // source appears on another side.
        var current = state.getValue(PORT);
        if (current != Port.NONE
                && takesCableFrom(level, pos, state, current.side())
                && feeds(level, pos, current.side()))
            return current;

        // Otherwise the first working side wins, trying down first, then north, east, south, west;
        // a slim pad only checks down.
        for (var side : pad.slim()
                ? new Direction[]{Direction.DOWN}
                : new Direction[]{Direction.DOWN, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST})
            if (takesCableFrom(level, pos, state, side) && feeds(level, pos, side))
                return Port.of(side);

        return Port.NONE;
    }

    /** sides a cable may come in from, by the pad's shape alone. */
    public boolean takesCableFrom(Direction side) {
        if (side == Direction.UP) return false;
        if (pad.slim()) return side == Direction.DOWN;
        return true;
    }

    /**
     * sides a cable may come in from: the ones the pad's shape allows, minus a front whose cable
     * is too thick.
     */
    public boolean takesCableFrom(BlockGetter level, BlockPos pos, BlockState state, Direction side) {
        return takesCableFrom(side) && !tooThickForFront(level, pos, state, side);
    }

    /** whether the neighbour on {@code side} offers an energy storage to the pad. */
    private static boolean feeds(Level level, BlockPos pos, Direction side) {
        var neighbour = pos.relative(side);
        // don't load chunks just to look
        if (!level.isLoaded(neighbour)) return false;
        // another pad never counts as a source
        if (level.getBlockState(neighbour).getBlock() instanceof JumperPadBlock) return false;
        // The storage is asked for from its own side that touches the pad, not from the pad's
        // side.
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, neighbour, side.getOpposite()) != null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server opens the menu, and only while the block entity is present.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof JumperPadBlockEntity pad) {
            // The source list is taken once and passed to both the server menu and the buffer
            // written for the client, so both see the same list.
            var near = pad.listSources();

            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new JumperPadMenu(id, inv, pad, near),
                    getName()
            ), (RegistryFriendlyByteBuf b) ->
                    JumperPadMenu.write(b, pad, near));
        }

        // The client gets SUCCESS and the server CONSUME, so the use isn't passed on to anything
        // else.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        var tag = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // The stored energy comes from the item's saved block entity data; an item with none shows
        // 0.
        double held = tag == null ? 0 : tag.copyTag().getDouble("Stored");

        // Stored energy is truncated to a whole number before formatting, so 1234.9 shows as 1234.
        tooltip.add(Component.translatable("lantea.jumper_pad.tooltip.energy",
                        PowerTooltip.compactFigure((long) held), PowerTooltip.compactEnergy((long) pad.capacity()))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("lantea.jumper_pad.tooltip.max_in", PowerTooltip.rate(pad.intake()))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("lantea.jumper_pad.tooltip.max_out", PowerTooltip.rate(pad.rate()))
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // A turned horizontal port must turn with the facing or it would point at the wrong
        // neighbour until the next refresh.
        var port = state.getValue(PORT).side();
        var turned = state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
        // no port, or a port below, stays as it is
        if (port == null || port == Direction.DOWN) return turned;
        return turned.setValue(PORT, Port.of(rotation.rotate(port)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation the mirror implies for the current facing, which also
        // turns the port.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The null check on pad covers shape queries made before the constructor has stored it.
        return pad == null || !pad.slim() ? Shapes.block() : SLAB;
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        // Only the slim half-height shape lets light past its top half; a full pad occludes as a
        // whole block.
        return pad != null && pad.slim();
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JumperPadBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker on the client; on the server createTickerHelper returns null unless the type
        // is the registered jumper pad type.
        return level.isClientSide ? null : createTickerHelper(type, LanteaBlockEntities.JUMPER_PAD.get(),
                (l, p, s, be) -> be.serverTick());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** where the cable reaches the pad from. */
    public enum Port implements StringRepresentable {
        /**
         * NONE pairs with a null side; every other value maps to one direction, and UP has no
         * value.
         */
        NONE(null), DOWN(Direction.DOWN), NORTH(Direction.NORTH), SOUTH(Direction.SOUTH), WEST(Direction.WEST), EAST(Direction.EAST);

        private final Direction side;

        Port(@Nullable Direction side) {
            this.side = side;
        }

        @Nullable
        public Direction side() {
            return side;
        }

        static Port of(Direction side) {
            for (var p : values()) {
                // A direction with no value, such as UP, finds no match and falls through to NONE.
                if (p.side == side) return p;
            }
            return NONE;
        }

        @Override
        public String getSerializedName() {

            // Lowercase names are what the state serialises and what models and saved states match
            // on.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
