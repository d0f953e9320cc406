/*
 * Places and runs a console that spans six blocks as one unit. Placement checks that the five
 * cells beyond the clicked one are free and inside the world, and setPlacedBy then fills them.
 * Removing any cell clears the cells that still match around the anchor. Only part 0 carries the
 * block entity and ticker; every other part reaches it through origin, which subtracts partOffset
 * from its own position. Outline and collision shapes are built once per facing and part. A use
 * first tests whether the view ray pressed a key; if not, it opens the power menu from behind or
 * the dialing screen from the front.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.client.LanteaClient;
import io.github.branelia.lantea.core.console.ConsoleKeys;
import io.github.branelia.lantea.core.console.ConsoleShape;
import io.github.branelia.lantea.menu.DhdPowerMenu;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaSounds;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.dial.ConsoleKeyActions;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * A multi-block console three blocks wide and two tall. {@link #PART} 0 is the anchor,
 * which holds the {@link DhdBlockEntity}; parts 0..2 form the lower layer and
 * {@link #UPPER}..5 the layer above. Shapes and key hit boxes come from
 * {@link ConsoleShape} and {@link ConsoleKeys}, turned and shifted per part by
 * {@link #FACING}.
 */
public class AtlantisConsoleBlock extends Block implements EntityBlock {

    /**
     * Reuses the vanilla horizontal facing property, so FACING only ever holds the four horizontal
     * directions that the shape tables are built for.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Two layers of UPPER parts each. Changing this resizes PART and both shape arrays, and
     * partOffset would need a matching layout.
     */
    public static final int PARTS = 6;
    /** First part index of the upper layer; also the number of parts per layer. */
    public static final int UPPER = 3;
    /** Part index throughout the console: {@code 0..PARTS-1}, lower and upper layers. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, PARTS - 1);

    /**
     * Per facing, the outline shape of each part indexed by part number: the body boxes plus the
     * key hit boxes. It is filled once by the static block and read directly by getShape.
     */
    private static final Map<Direction, VoxelShape[]> SHAPES = new EnumMap<>(Direction.class);
    /**
     * Same layout as SHAPES, but built only from the collision boxes, so keys never block
     * movement.
     */
    private static final Map<Direction, VoxelShape[]> COLLISIONS = new EnumMap<>(Direction.class);

    /**
     * Block event id sent to the anchor by pressKey, with the key index as the event parameter.
     * triggerEvent hands both on to the anchor's block entity.
     */
    public static final int KEY_PRESSED = 1;

    static {
        // Only horizontal directions are built, which matches every value FACING can take, so the
        // map lookups in getShape and getCollisionShape always find an entry.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            VoxelShape[] parts = new VoxelShape[PARTS];
            VoxelShape[] walls = new VoxelShape[PARTS];
            int turns = quarterTurns(dir);
            for (int part = 0; part < PARTS; part++) {
                // The same console-space box data serves every cell: each box goes to
                // ConsoleShape.clipped with the turn count and this part's block offset from the
                // anchor.
                BlockPos offset = partOffset(dir, part);
                VoxelShape shape = Shapes.empty();
                for (double[] b : ConsoleShape.body()) {
                    shape = Shapes.or(shape, box(ConsoleShape.clipped(
                            b, turns, offset.getX(), offset.getY(), offset.getZ())));
                }
                // Adding the key hit boxes to the outline lets the player's ray stop on a key, so
                // useItemOn has a hit point on that key to resolve.
                for (int key = 0; key < ConsoleKeys.COUNT; key++) {
                    shape = Shapes.or(shape, box(ConsoleShape.clipped(
                            ConsoleKeys.hitBox(key), turns, offset.getX(), offset.getY(), offset.getZ())));
                }
                // optimize merges the union of many small boxes into a simpler shape before it is
                // cached.
                parts[part] = shape.optimize();
                // Collision is built from the separate collision boxes, without the key hit boxes.
                VoxelShape solid = Shapes.empty();
                for (double[] b : ConsoleShape.collision()) {
                    solid = Shapes.or(solid, box(ConsoleShape.clipped(
                            b, turns, offset.getX(), offset.getY(), offset.getZ())));
                }
                walls[part] = solid.optimize();
            }
            SHAPES.put(dir, parts);
            COLLISIONS.put(dir, walls);
        }
    }

    /**
     * A null array from clipped becomes an empty shape, which leaves the running union unchanged.
     * Coordinates are in block units, ordered min x, y, z then max x, y, z.
     */
    private static VoxelShape box(@Nullable double[] b) {
        return b == null ? Shapes.empty() : Shapes.box(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    public AtlantisConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(AtlantisConsoleBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** Block offset of a part from the anchor, rotated into place by the block facing. */
    public static BlockPos partOffset(Direction dir, int part) {
        // Parts 0 and 3 sit in the anchor's column. Parts 1 and 4 go one block counterclockwise of
        // the facing, and parts 2 and 5 one block clockwise. For NORTH, part 4 gives west then up,
        // which is (-1, 1, 0), and part 2 gives east, which is (1, 0, 0).
        BlockPos xz = switch (part % UPPER) {
            case 1 -> BlockPos.ZERO.relative(dir.getCounterClockWise());
            case 2 -> BlockPos.ZERO.relative(dir.getClockWise());
            default -> BlockPos.ZERO;
        };
        return part >= UPPER ? xz.above() : xz;
    }

    /** Turns from north to {@code dir} about the vertical axis. */
    public static int quarterTurns(Direction dir) {
        // NORTH and the vertical directions give 0, so the shape data is authored facing north.
        return switch (dir) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /** The anchor position this console's parts index from. */
    public static BlockPos origin(BlockPos pos, BlockState state) {
        // Example: a part 4 block facing NORTH at (10, 65, 10) has offset (-1, 1, 0), so its
        // anchor is (11, 64, 10).
        return pos.subtract(partOffset(state.getValue(FACING), state.getValue(PART)));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The console faces back toward the player who places it.
        Direction dir = context.getHorizontalDirection().getOpposite();
        Level level = context.getLevel();
        // Starts at part 1 because part 0 goes at the clicked position, which the placement
        // context has already judged replaceable.
        for (int part = 1; part < PARTS; part++) {
            BlockPos pos = context.getClickedPos().offset(partOffset(dir, part));
            if (!level.getWorldBorder().isWithinBounds(pos)
                    || level.isOutsideBuildHeight(pos)
                    || !level.getBlockState(pos).canBeReplaced(context)) {
                // Returning null cancels the whole placement, so a console is never placed with
                // cells missing.
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, dir).setValue(PART, 0);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server writes the other cells; clients receive them as ordinary block updates.
        if (level.isClientSide) {
            return;
        }
        Direction dir = state.getValue(FACING);
        for (int part = 1; part < PARTS; part++) {
            // Each cell copies the anchor's facing and takes its own part index. onRemove and
            // origin later rely on this to find the anchor again.
            level.setBlock(pos.offset(partOffset(dir, part)), state.setValue(PART, part), Block.UPDATE_ALL);
        }
        // The announcement runs after every cell exists, and only when server services are
        // available.
        if (level.getBlockEntity(pos) instanceof DhdBlockEntity console) {
            LanteaServerServices.get(level.getServer())
                    .ifPresent(services -> services.dhd().announcePlacement(console, placer));
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the anchor holds a block entity; the other parts hold none and look the entity up
        // through origin.
        return state.getValue(PART) == 0 ? new DhdBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The type comparison is what lets the cast below hold. Clients and non-anchor parts get
        // no ticker.
        if (level.isClientSide || state.getValue(PART) != 0 || type != LanteaBlockEntities.DHD.get()) {
            return null;
        }
        return (lv, pos, st, be) -> ((DhdBlockEntity) be).serverTick();
    }

    @Nullable
    private static DhdBlockEntity device(Level level, BlockPos pos, BlockState state) {
        // Null when the anchor holds no DhdBlockEntity, for example when the anchor cell is
        // already gone.
        BlockPos anchor = origin(pos, state);
        return level.getBlockEntity(anchor) instanceof DhdBlockEntity console ? console : null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A key hit takes priority; a negative result falls through to the general use.
        int key = keyPressed(state, pos, player.getEyePosition(), player.getViewVector(1), hit.getLocation());
        if (key >= 0) {
            return Uses.of(pressKey(state, level, pos, player, key, hit.getLocation()));
        }
        return Uses.of(use(state, level, pos, player));
    }

    /** Which key a hit on this console landed on, by point relative to the anchor. */
    public static int keyAt(BlockState state, BlockPos pos, Vec3 hit) {
        BlockPos anchor = origin(pos, state);
        int turns = quarterTurns(state.getValue(FACING));
        // Subtracting the anchor's corner puts the point in console space, where the anchor cell
        // spans 0 to 1 on each axis.
        return ConsoleKeys.keyAt(turns, hit.x - anchor.getX(), hit.y - anchor.getY(), hit.z - anchor.getZ());
    }

    /**
     * The key pressed along the player's view ray, with eye and hit point taken
     * relative to the anchor; negative when no key was pressed.
     */
    public static int keyPressed(BlockState state, BlockPos pos, Vec3 eye, Vec3 view, Vec3 hit) {
        BlockPos anchor = origin(pos, state);
        int turns = quarterTurns(state.getValue(FACING));
        // Only the eye and the hit point are shifted; the view vector is a direction, so it is
        // passed unchanged.
        return ConsoleKeys.pressed(turns,
                new double[] {eye.x - anchor.getX(), eye.y - anchor.getY(), eye.z - anchor.getZ()},
                new double[] {view.x, view.y, view.z},
                new double[] {hit.x - anchor.getX(), hit.y - anchor.getY(), hit.z - anchor.getZ()});
    }

    private static InteractionResult pressKey(BlockState state, Level level, BlockPos pos, Player player, int key, Vec3 hit) {
        if (level.isClientSide) {
            // The client reports success at once; the event, sound and key action run only on the
            // server.
            return InteractionResult.SUCCESS;
        }
        BlockPos anchor = origin(pos, state);
        // The key-down animation runs on every client through the block event.
        level.blockEvent(anchor, state.getBlock(), KEY_PRESSED, key);
        // With a null player, the server sends the sound to every nearby player, including the one
        // pressing.
        level.playSound(null, hit.x, hit.y, hit.z, LanteaSounds.PEGASUS_DHD_PRESS.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        // The key action needs both a server player and the anchor's entity. Without them the
        // animation and sound still happen.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(anchor) instanceof DhdBlockEntity console) {
            LanteaServerServices.get(level.getServer())
                    .ifPresent(services -> ConsoleKeyActions.press(services, serverPlayer, console, ConsoleKeys.key(key)));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        // Block events from pressKey target the anchor, so the entity here is the console. A cell
        // without an entity returns false.
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.triggerEvent(id, param);
    }

    private InteractionResult use(BlockState state, Level level, BlockPos pos, Player player) {
        DhdBlockEntity console = device(level, pos, state);
        if (console == null) {
            return InteractionResult.PASS;
        }
        // Facing is read from this cell's state, but the behind test is measured from the anchor's
        // centre.
        return use(level, player, console, isBehind(state, origin(pos, state), player));
    }

    /**
     * A use of a dialing device, the console or a DHD: from behind it opens the power menu, else
     * the dialing screen once the master crystal and the security allow it.
     */
    static InteractionResult use(Level level, Player player, DhdBlockEntity console, boolean behind) {
        // Used from behind, the console opens its power menu.
        if (behind) {
            if (level.isClientSide) {
                return InteractionResult.SUCCESS;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.openMenu(new SimpleMenuProvider(
                        (id, inventory, p) -> new DhdPowerMenu(id, inventory, console),
                        Component.translatable("lantea.dhd.power.title")), console.getBlockPos());
            }
            return InteractionResult.CONSUME;
        }
        if (!console.hasMasterCrystal()) {
            if (level.isClientSide) {
                player.displayClientMessage(Component.translatable("lantea.dhd.no_master")
                        .withStyle(ChatFormatting.RED), true);
            }
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so both sides
            // agree the use was handled.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (!console.allows(player)) {
            if (level.isClientSide) {
                player.displayClientMessage(Component.translatable("lantea.dhd.security.denied")
                        .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (level.isClientSide) {
            // The dist check limits the client-only screen call to a physical client.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                LanteaClient.openDhdScreen(console);
            }
            return InteractionResult.SUCCESS;
        }
        // The server side pairs the client's screen with a refresh of the console through the
        // services, when present.
        LanteaServerServices.get(level.getServer()).ifPresent(services -> services.dhd().refresh(console));
        return InteractionResult.CONSUME;
    }

    /** Whether the player stands behind the anchor, opposite the way the console faces. */
    static boolean isBehind(BlockState state, BlockPos anchor, Player player) {
        Direction facing = state.getValue(FACING);
        Vec3 center = Vec3.atCenterOf(anchor);
        Vec3 vector = player.position().subtract(center);
        // Dot product of the player's horizontal offset from the anchor centre with the facing
        // step. Facing NORTH gives step z = -1, so a player south of the centre has positive z and
        // a negative product, which counts as behind.
        return vector.x * facing.getStepX() + vector.z * facing.getStepZ() < 0;
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Every part defers to the anchor's break permission.
        if (level.getBlockEntity(origin(pos, state)) instanceof DhdBlockEntity console && !console.mayBreak(player)) {
            // Zero progress means the player can never break any part while the anchor denies
            // permission.
            return 0.0f;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos anchor = origin(pos, state);
        // Runs only on the server, only for non-anchor cells, and only while the anchor is still
        // this block.
        if (!level.isClientSide && !anchor.equals(pos) && level.getBlockState(anchor).is(this)) {
            // Breaking any other part breaks the anchor too; it drops only outside creative
            // and when the player could harvest it.
            level.destroyBlock(anchor, !player.isCreative()
                    && level.getBlockState(anchor).canHarvestBlock(level, anchor, player), player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A state change that keeps this block, such as a rotation, is not a removal, so nothing
        // drops or clears.
        if (!state.is(newState.getBlock())) {
            // Only the anchor holds the contents, so only it drops them.
            if (state.getValue(PART) == 0 && level.getBlockEntity(pos) instanceof DhdBlockEntity console) {
                for (ItemStack stack : console.contents()) {
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
                }
            }
            Direction dir = state.getValue(FACING);
            BlockPos anchor = origin(pos, state);
            // A cell is cleared only if it still has the matching facing and part index, which
            // leaves an adjacent separate console untouched. Each cleared cell runs onRemove
            // again, but by then its siblings are already air or are skipped.
            for (int part = 0; part < PARTS; part++) {
                BlockPos neighbor = anchor.offset(partOffset(dir, part));
                BlockState there = level.getBlockState(neighbor);
                if (!neighbor.equals(pos) && there.is(this)
                        && there.getValue(FACING) == dir && there.getValue(PART) == part) {
                    // Drops are suppressed so that only the anchor's own break and its contents
                    // produce items.
                    level.setBlock(neighbor, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Index by part is within range because PART caps it at PARTS - 1.
        return SHAPES.get(state.getValue(FACING))[state.getValue(PART)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return COLLISIONS.get(state.getValue(FACING))[state.getValue(PART)];
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; cell positions follow from partOffset on the new facing.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring leaves the state as it is, facing included.
        return state;
    }
}
