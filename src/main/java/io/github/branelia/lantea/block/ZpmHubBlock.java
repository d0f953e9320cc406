package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.ZpmHubBlockEntity;
import io.github.branelia.lantea.core.hub.HubPlan;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A 2x2 multiblock with three sockets for power modules.
 *
 * All four blocks are this block, told apart by PART; the base (part 0) holds
 * the block entity. Each part's shape is cut from the footprint in HubPlan, and
 * its outline grows by the modules raised over it.
 */
public class ZpmHubBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Which of the four blocks of the multiblock this is; 0 is the base. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);

    /** Height of the collision shape, in sixteenths of a block. */
    private static final int HEIGHT = (int) Math.round(20.8);

    /** Highest top a raised module's box may reach. */
    private static final double STRUCK_TOP = 1.5;

    /**
     * States belong to this block instance, so both maps are per instance and filled once in the
     * constructor.
     */
    private final Map<BlockState, VoxelShape> shapes = new HashMap<>();

    /** The outline for each set of raised sockets, indexed by a bitmask of the raised ones. */
    private final Map<BlockState, VoxelShape[]> raisedShapes = new HashMap<>();

    public ZpmHubBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0));
        // With four facings and four parts there are 16 states, each with one plain shape and 8
        // outlines.
        for (BlockState state : stateDefinition.getPossibleStates()) {
            Direction facing = state.getValue(FACING);
            int part = state.getValue(PART);
            VoxelShape shape = shapeOf(facing, part);
            shapes.put(state, shape);

            // One outline per combination of the three sockets being raised,
            // so the outline follows the raised modules.
            VoxelShape[] raised = new VoxelShape[8];
            // Bit n is set when socket n is raised. Sockets 0 and 2 raised gives 0b101, which is
            // 5.
            for (int sockets = 0; sockets < raised.length; sockets++) {
                VoxelShape with = shape;
                for (int socket = 0; socket < HubPlan.SOCKETS; socket++) {
                    if ((sockets & (1 << socket)) != 0) {
                        with = Shapes.or(with, raisedModule(facing, part, socket));
                    }
                }
                raised[sockets] = with.optimize();
            }
            raisedShapes.put(state, raised);
        }
    }

    /**
     * The box of a raised module over this part, or empty when the socket
     * lies outside this part.
     */
    private static VoxelShape raisedModule(Direction facing, int part, int socket) {
        Vec3 middle = centre(facing);
        double[] plan = HubPlan.socket(socket);
        double[] world = HubPlan.toWorld(facing.toYRot(), plan[0], plan[1]);
        // Socket positions turn with the facing and are shifted into this part's own block
        // coordinates.
        BlockPos own = offset(facing, part);
        double x = middle.x + world[0] - own.getX();
        double z = middle.z + world[1] - own.getZ();
        double slack = 1e-6;  // against the float rounding where a socket sits on a block edge
        // A socket whose centre lies off this block adds nothing here. One near a block edge may
        // show on both neighbouring parts, with its box reaching past the edge.
        if (x < -slack || x > 1 + slack || z < -slack || z > 1 + slack) return Shapes.empty();
        // The box is 0.19 wide around the socket centre. It reaches from 1.3 to 1.5, since
        // STRUCK_TOP is lower than 1.585.
        return Shapes.box(x - 0.095, 1.3, z - 0.095,
                x + 0.095, Math.min(1.585, STRUCK_TOP), z + 0.095);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(ZpmHubBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /**
     * Where a part lies from the base, for a facing: parts 1 and 3 one step
     * counter-clockwise, parts 2 and 3 one step back.
     */
    public static BlockPos offset(Direction facing, int part) {
        // Facing NORTH, the side step is WEST (-1, 0, 0) and the back step is SOUTH (0, 0, 1), so
        // part 3 sits at (-1, 0, 1).
        Direction right = facing.getCounterClockWise();
        Direction away = facing.getOpposite();
        BlockPos step = BlockPos.ZERO;
        if (part == 1 || part == 3) step = step.relative(right);
        if (part == 2 || part == 3) step = step.relative(away);
        return step;
    }

    /** The base's position, whichever of the four was clicked. */
    public static BlockPos origin(BlockPos pos, BlockState state) {
        // Part 0 gives pos itself.
        return pos.subtract(offset(state.getValue(FACING), state.getValue(PART)));
    }

    /** The centre of the 2x2 footprint relative to the base block, for a facing. */
    public static Vec3 centre(Direction facing) {
        BlockPos corner = offset(facing, 3);
        // Facing NORTH, corner (-1, 0, 1) gives (0, 0, 1), the point where all four blocks meet,
        // measured from the base's lower corner.
        return new Vec3(0.5 + 0.5 * corner.getX(), 0, 0.5 + 0.5 * corner.getZ());
    }

    /** The shape of one part, cut from the footprint HubPlan covers. */
    private static VoxelShape shapeOf(Direction facing, int part) {
        Vec3 middle = centre(facing);
        BlockPos own = offset(facing, part);
        VoxelShape shape = Shapes.empty();
        // Scan each of the sixteen rows and add one box per covered run.
        for (int z = 0; z < 16; z++) {
            int runStart = -1;
            // x runs to 16 inclusive, and x == 16 counts as uncovered, so a run reaching the east
            // edge is still closed and added.
            for (int x = 0; x <= 16; x++) {
                boolean covered = x < 16 && covers(facing,
                        own.getX() + (x + 0.5) / 16 - middle.x,
                        own.getZ() + (z + 0.5) / 16 - middle.z);
                // Each of the 16x16 cells is tested at its centre, relative to the footprint
                // centre, so a cell counts as covered only when its midpoint is covered.
                if (covered && runStart < 0) {
                    runStart = x;
                } else if (!covered && runStart >= 0) {
                    // HEIGHT rounds 20.8 to 21 sixteenths, so every box reaches 5/16 into the
                    // block above.
                    shape = Shapes.or(shape, Block.box(runStart, 0, z, x, HEIGHT, z + 1));
                    runStart = -1;
                }
            }
        }
        return shape.optimize();
    }

    /** Whether the footprint covers a point given relative to the footprint's centre. */
    private static boolean covers(Direction facing, double fromMiddleX, double fromMiddleZ) {
        double[] plan = HubPlan.toPlan(facing.toYRot(), fromMiddleX, fromMiddleZ);
        return HubPlan.covers(plan[0], plan[1]);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockState below = level.getBlockState(context.getClickedPos().below());
        Direction facing;
        if (below.getBlock() instanceof ZpmHubBaseBlock) {
            // Follow the facing of a hub base below.
            facing = below.getValue(ZpmHubBaseBlock.FACING);
        } else {
            facing = context.getHorizontalDirection().getOpposite();
        }

        // The other three parts must be free and inside the border, and the
        // space above all four parts must be free as well.
        for (int part = 0; part <= 3; part++) {
            BlockPos pos = context.getClickedPos().offset(offset(facing, part));
            // Part 0 is the clicked position the placement already targets, so only parts 1 to 3
            // are tested for the border and for replacing.
            boolean legs = part == 0 || (level.getWorldBorder().isWithinBounds(pos)
                    && level.getBlockState(pos).canBeReplaced(context));
            // Returning null cancels the placement. The space above must be free because the 21/16
            // shape reaches into it.
            if (!legs || !level.getBlockState(pos.above()).canBeReplaced(context)) return null;
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide) return;
        Direction facing = state.getValue(FACING);
        for (int part = 1; part <= 3; part++) {
            // Each part copies the base's facing and differs only in PART.
            level.setBlock(pos.offset(offset(facing, part)), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock())) {
            BlockPos origin = origin(pos, state);
            // The base's block entity stands for the whole: the modules come
            // back from there, whichever part was broken.
            if (level.getBlockEntity(origin) instanceof ZpmHubBlockEntity hub) hub.dropModules();
            // Breaking any part removes the other parts, without drops.
            Direction facing = state.getValue(FACING);
            for (int part = 0; part <= 3; part++) {
                BlockPos other = origin.offset(offset(facing, part));
                BlockState there = level.getBlockState(other);
                // Only a block of this type with the expected facing and part is removed, so
                // unrelated blocks at those positions stay.
                if (!other.equals(pos) && there.is(this) && there.getValue(FACING) == facing
                        && there.getValue(PART) == part) {
                    // UPDATE_SUPPRESS_DROPS keeps the other parts from dropping items; the modules
                    // come from the base's entity.
                    level.setBlock(other, Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        return Uses.of(use(state, level, pos, player, hand, hit));
    }

    private InteractionResult use(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The client always reports success. All socket logic runs on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        BlockPos origin = origin(pos, state);
        if (!(level.getBlockEntity(origin) instanceof ZpmHubBlockEntity hub)) return InteractionResult.PASS;
        Direction facing = state.getValue(FACING);
        Vec3 middle = Vec3.atLowerCornerOf(origin).add(centre(facing));
        // The hit point is turned into plan coordinates around the footprint centre, so socket
        // choice follows the hub's facing.
        double[] plan = HubPlan.toPlan(facing.toYRot(),
                hit.getLocation().x - middle.x, hit.getLocation().z - middle.z);
        // Sockets ordered by distance from the hit point; the nearest is tried first.
        int[] nearest = HubPlan.socketsByDistance(plan[0], plan[1]);

        ItemStack held = player.getItemInHand(hand);
        if (PowerSources.accepts(held)) {
            for (int socket : nearest) {
                // A socket that refuses the module is skipped and the next nearest one is tried.
                if (!hub.insert(socket, held)) continue;
                if (!player.getAbilities().instabuild) held.shrink(1);
                return InteractionResult.CONSUME;
            }
            // No socket took the module.
            player.displayClientMessage(Component.translatable("lantea.zpm_hub.full"), true);
            // CONSUME even when every socket refused, so the held item is not used on anything
            // else.
            return InteractionResult.CONSUME;
        }

        if (hand == InteractionHand.MAIN_HAND && held.isEmpty()) {
            for (int socket : nearest) {
                // A socket that can be neither taken from nor raised is skipped, and the next
                // nearest is tried.
                if (hub.raised(socket)) {
                    // A raised module is taken out; otherwise the module is raised first.
                    player.getInventory().placeItemBackInInventory(hub.take(socket));
                    return InteractionResult.CONSUME;
                }
                if (hub.raise(socket)) return InteractionResult.CONSUME;
            }
            // Nothing could be raised or taken: say why.
            player.displayClientMessage(Component.translatable(
                    hub.isEmpty() ? "lantea.zpm_hub.empty" : "lantea.zpm_hub.busy"), true);
            return InteractionResult.CONSUME;
        }
        // Any other held item gets PASS, after the cable hint.
        HubCableHint.tell(player, held, hit);
        return InteractionResult.PASS;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the base holds a block entity to tick.
        return !level.isClientSide && state.getValue(PART) == 0
                ? createTickerHelper(type, LanteaBlockEntities.ZPM_HUB.get(),
                        (world, pos, blockState, hub) -> hub.serverTick())
                : null;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape[] raised = raisedShapes.get(state);
        // Every state of this block has an entry, so raised is only missing for a foreign state.
        // Without the base's entity the plain shape is used.
        if (raised != null && level.getBlockEntity(origin(pos, state)) instanceof ZpmHubBlockEntity hub) {
            int sockets = 0;
            for (int socket = 0; socket < HubPlan.SOCKETS; socket++) {
                if (hub.raised(socket)) sockets |= 1 << socket;
            }
            return raised[sockets];
        }
        return shapes.get(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision never includes raised modules; only the outline grows.
        return shapes.get(state);
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape means this block never hides the faces of its neighbours.
        return Shapes.empty();
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the base carries the block entity.
        return state.getValue(PART) == 0 ? new ZpmHubBlockEntity(pos, state) : null;
    }
}
