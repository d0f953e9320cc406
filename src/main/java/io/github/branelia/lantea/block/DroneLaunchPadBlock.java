package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.DroneLaunchPadBlockEntity;
import io.github.branelia.lantea.core.chair.LaunchPads;
import io.github.branelia.lantea.item.DroneLaunchPadItem;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A drone launch pad: a station of four blocks (see {@link LaunchPads}) that share one name, one
 * drone stock and one link flag. Only the origin quarter (facing north) carries a block entity;
 * the facing of each block tells which quarter of the station it is.
 */
public class DroneLaunchPadBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<DroneLaunchPadBlock> CODEC = simpleCodec(DroneLaunchPadBlock::new);

    /** Drones resting on this quarter. */
    public static final IntegerProperty DRONES = IntegerProperty.create("drones", 0, 4);

    /** Whether the station is linked. */
    public static final BooleanProperty LINKED = BooleanProperty.create("linked");

    /** The facing of each quarter, indexed by quarter. */
    private static final Direction[] CORNERS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    public DroneLaunchPadBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is the origin quarter, empty and unlinked.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(DRONES, 0)
                .setValue(LINKED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DRONES, LINKED);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the north quarter gets a block entity, so every station has exactly one.
        return isOrigin(state) ? new DroneLaunchPadBlockEntity(pos, state) : null;
    }

    /** The station's name, held by the origin's block entity. */
    public static @Nullable Component name(BlockGetter level, BlockPos origin) {
        return level.getBlockEntity(origin) instanceof DroneLaunchPadBlockEntity pad ? pad.name() : null;
    }

    /** The state of one of the four blocks: its quarter and its share of the stock. */
    public BlockState quarter(int quarter, int drones) {
        // quarter must be 0 to 3 and drones 0 to 4; anything else throws.
        return defaultBlockState()
                .setValue(FACING, CORNERS[quarter])
                .setValue(DRONES, drones);
    }

    /** Which corner this block is, read from its facing. */
    private static int quarterOf(BlockState state) {
        Direction facing = state.getValue(FACING);
        for (int i = 0; i < CORNERS.length; i++) {
            if (CORNERS[i] == facing) {
                return i;
            }
        }
        // FACING only holds horizontal directions, all of which are in CORNERS, so a valid state
        // never reaches this.
        return 0;
    }

    /** Whether this state is a pad block at the station's origin quarter. */
    public static boolean isOrigin(BlockState state) {
        // The block is checked first because getValue throws for a state without FACING.
        return state.getBlock() instanceof DroneLaunchPadBlock && state.getValue(FACING) == Direction.NORTH;
    }

    /** The origin of the station that the quarter at {@code pos} belongs to. */
    public static BlockPos origin(BlockPos pos, BlockState state) {
        int quarter = quarterOf(state);
        // Inverse of at: at(origin(pos, state), quarterOf(state)) is pos again.
        return pos.offset(-LaunchPads.east(quarter), 0, -LaunchPads.south(quarter));
    }

    /** Whether the block at {@code origin} is a pad marked as linked. */
    public static boolean linked(BlockGetter level, BlockPos origin) {
        BlockState state = level.getBlockState(origin);
        return state.getBlock() instanceof DroneLaunchPadBlock && state.getValue(LINKED);
    }

    /** Sets the linked flag on every quarter of a loaded station. */
    public static void link(Level level, BlockPos origin, boolean on) {
        // Returns without loading the chunk, so an unloaded station keeps its flag.
        if (!level.isLoaded(origin) || !isOrigin(level.getBlockState(origin))) {
            return;
        }
        for (int i = 0; i < LaunchPads.QUARTERS; i++) {
            BlockPos pos = at(origin, i);
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof DroneLaunchPadBlock && state.getValue(LINKED) != on) {
                // Flag 2 sends the change to clients without notifying neighbours; only quarters
                // whose flag differs are rewritten.
                level.setBlock(pos, state.setValue(LINKED, on), Block.UPDATE_CLIENTS);
            }
        }
    }

    /** The world position of one of the four quarters, given the origin. */
    public static BlockPos at(BlockPos origin, int quarter) {
        return origin.offset(LaunchPads.east(quarter), 0, LaunchPads.south(quarter));
    }

    /** The station's reference point: one block east, up and south of the origin's corner. */
    public static Vec3 mouth(BlockPos origin) {
        // For an origin at 10, 64, 20 the mouth is 11, 65, 21.
        return new Vec3(origin.getX() + 1.0, origin.getY() + 1.0, origin.getZ() + 1.0);
    }

    /** The drones the station holds, or 0 if any quarter is missing or at the wrong corner. */
    public static int drones(BlockGetter level, BlockPos origin) {
        int drones = 0;
        for (int i = 0; i < LaunchPads.QUARTERS; i++) {
            BlockState state = level.getBlockState(at(origin, i));
            // A station missing any quarter, or with one at the wrong corner, counts as holding
            // nothing.
            if (!(state.getBlock() instanceof DroneLaunchPadBlock) || quarterOf(state) != i) {
                return 0;
            }
            drones += state.getValue(DRONES);
        }
        return drones;
    }

    /** Up to the eight nearest stations within 80 blocks of the chair. */
    public static List<BlockPos> forChair(Level level, Vec3 chair) {
        List<BlockPos> found = near(level, chair, LaunchPads.REACH);
        // Copies the first eight of the already sorted list, so the result does not hold a view
        // onto the longer list.
        return found.size() > LaunchPads.PADS ? List.copyOf(found.subList(0, LaunchPads.PADS)) : found;
    }

    /**
     * Every station origin whose mouth is within {@code reach} of {@code centre}, nearest first.
     *
     * <p>Only chunks that are already loaded are scanned, and sections whose palette cannot hold
     * an origin are skipped without visiting their blocks.
     */
    public static List<BlockPos> near(Level level, Vec3 centre, double reach) {
        List<BlockPos> found = new ArrayList<>();
        int minY = Math.max(level.getMinBuildHeight(), Mth.floor(centre.y - reach));
        // getMaxBuildHeight is exclusive, hence the minus one; both bounds are clamped so sections
        // outside the world's height are never considered.
        int maxY = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(centre.y + reach));
        // Squared distances avoid a square root: a reach of 80 compares against 6400.
        double most = reach * reach;
        // Chunk columns covering the square around centre: with x at 100 and reach 80, blocks 20
        // to 180 give chunks 1 to 11.
        for (int cx = SectionPos.blockToSectionCoord(centre.x - reach); cx
                <= SectionPos.blockToSectionCoord(centre.x + reach); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(centre.z - reach); cz
                    <= SectionPos.blockToSectionCoord(centre.z + reach); cz++) {
                // getChunkNow returns null for a chunk that is not loaded and never loads or
                // generates one.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                LevelChunkSection[] sections = chunk.getSections();
                for (int i = 0; i < sections.length; i++) {
                    LevelChunkSection section = sections[i];
                    // Converts the section's index in the chunk to the block y of its bottom
                    // layer.
                    int bottom = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i));
                    // Sections wholly below minY or above maxY are skipped first; maybeHas only
                    // tests the palette and may say yes when no origin is present, so each block
                    // is still checked.
                    if (bottom + 15 < minY || bottom > maxY || section.hasOnlyAir() || !section.maybeHas(DroneLaunchPadBlock::isOrigin)) {
                        continue;
                    }
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                if (!isOrigin(section.getBlockState(x, y, z))) {
                                    continue;
                                }
                                BlockPos pos = new BlockPos(
                                        SectionPos.sectionToBlockCoord(cx) + x,
                                        bottom + y,
                                        SectionPos.sectionToBlockCoord(cz) + z);
                                // Distance is measured to the mouth, one block off the origin on
                                // each axis, so an origin just outside reach can still qualify.
                                if (mouth(pos).distanceToSqr(centre) <= most) {
                                    found.add(pos);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The distance is recomputed for each comparison rather than cached.
        found.sort(Comparator.comparingDouble(pos -> mouth(pos).distanceToSqr(centre)));
        return found;
    }

    /** Whether anything with a collision shape sits directly above any of the four quarters. */
    public static boolean obstructed(BlockGetter level, BlockPos origin) {
        for (int i = 0; i < LaunchPads.QUARTERS; i++) {
            BlockPos above = at(origin, i).above();
            // Only collision shapes count, so blocks that can be walked through leave the pad
            // clear.
            if (!level.getBlockState(above).getCollisionShape(level, above).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one drone from the fullest quarter (the last one on a tie) and returns where it sat,
     * or null when the station holds none.
     */
    public static @Nullable Vec3 take(Level level, BlockPos origin) {
        int fullest = -1;
        int most = 0;
        for (int i = 0; i < LaunchPads.QUARTERS; i++) {
            BlockState state = level.getBlockState(at(origin, i));
            // Using < rather than <= lets an equal count replace the earlier pick, so the last
            // fullest quarter wins a tie.
            if (!(state.getBlock() instanceof DroneLaunchPadBlock)
                    || state.getValue(DRONES) <= 0
                    || state.getValue(DRONES) < most) {
                continue;
            }
            most = state.getValue(DRONES);
            fullest = i;
        }
        if (fullest < 0) {
            return null;
        }
        BlockPos pos = at(origin, fullest);
        level.setBlock(pos, level.getBlockState(pos).setValue(DRONES, most - 1), Block.UPDATE_ALL);
        // The drone taken is the topmost slot: a quarter holding 3 drops to 2 and returns where
        // slot 2 sat.
        return slot(origin, fullest, most - 1);
    }

    /**
     * Whether there was a drone to {@linkplain #take take}.
     */
    public static boolean pickOut(Level level, BlockPos origin) {
        return take(level, origin) != null;
    }

    /** Where drone {@code slot} of a quarter rests on the deck. */
    public static Vec3 slot(BlockPos origin, int quarter, int slot) {
        Vec3 mouth = mouth(origin);
        // Height comes from the origin's y plus 0.03, not the mouth's, so drones sit near the
        // bottom of the block.
        return new Vec3(mouth.x + LaunchPads.slotEast(quarter, slot), origin.getY() + LaunchPads.FLOOR, mouth.z + LaunchPads.slotSouth(quarter, slot));
    }

    /**
     * Loads up to {@code count} drones onto the deck, each into the emptiest quarter that has room,
     * and returns how many were laid.
     */
    public static int lay(Level level, BlockPos origin, int count) {
        return lay(level, origin, count, new ArrayList<>());
    }

    /**
     * {@link #lay(Level, BlockPos, int)}, adding the quarter and slot of each laid drone to
     * {@code places}.
     */
    public static int lay(Level level, BlockPos origin, int count, List<int[]> places) {
        int laid = 0;
        while (laid < count) {
            int emptiest = -1;
            // Starting at 4, the property's maximum, skips full quarters; the strict < sends ties
            // to the lowest quarter, the reverse of take.
            int least = LaunchPads.PER_QUARTER;
            for (int i = 0; i < LaunchPads.QUARTERS; i++) {
                BlockState state = level.getBlockState(at(origin, i));
                if (state.getBlock() instanceof DroneLaunchPadBlock && state.getValue(DRONES) < least) {
                    least = state.getValue(DRONES);
                    emptiest = i;
                }
            }
            // Every quarter is full or missing, so fewer than count may be laid.
            if (emptiest < 0) {
                break;
            }
            BlockPos pos = at(origin, emptiest);
            level.setBlock(pos, level.getBlockState(pos).setValue(DRONES, least + 1), Block.UPDATE_ALL);
            // Records quarter and slot, the slot being the count before the drone was added.
            places.add(new int[] {emptiest, least});
            laid++;
        }
        return laid;
    }

    /**
     * Fires the station's block entity at the current game time; without one, returns the current
     * game time.
     */
    public static long launch(Level level, BlockPos origin) {
        // Either way the result is a game time the caller can use.
        return level.getBlockEntity(origin) instanceof DroneLaunchPadBlockEntity pad ? pad.fire(level.getGameTime()) : level.getGameTime();
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!held.is(LanteaItems.DRONE.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports success; all changes happen on the server.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        BlockPos origin = origin(pos, state);
        int before = drones(level, origin);
        // 16 is four quarters of at most 4 drones each.
        if (before >= LaunchPads.MOST) {
            player.displayClientMessage(Component.translatable("lantea.drone_pad.full"), true);
            return ItemInteractionResult.CONSUME;
        }
        List<int[]> places = new ArrayList<>();
        // Sneaking offers the whole stack; only what lay actually placed is consumed.
        int laid = lay(level, origin, player.isShiftKeyDown() ? held.getCount() : 1, places);
        held.consume(laid, player);
        // An open pad animates the drones arriving; a covered one only plays a sound.
        if (obstructed(level, origin) || !(level.getBlockEntity(origin) instanceof DroneLaunchPadBlockEntity pad)) {
            level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 1.0F, 0.7F);
        } else {
            pad.receive(level.getGameTime(), places);
        }
        // Reports the count from before plus the laid drones instead of reading the station again.
        player.displayClientMessage(Component.translatable("lantea.drone_pad.drones", before + laid, LaunchPads.MOST), true);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            BlockPos origin = origin(pos, state);
            if (!(level.getBlockEntity(origin) instanceof DroneLaunchPadBlockEntity pad)) {
                return InteractionResult.SUCCESS;
            }
            // An obstruction blocks use only while the pad is fully closed.
            if (obstructed(level, origin) && pad.openness(level.getGameTime()) <= 0) {
                player.displayClientMessage(Component.translatable("lantea.control_chair.pad_obstructed"), true);
                return InteractionResult.SUCCESS;
            }
            // Sneaking takes one drone into the inventory.
            if (player.isShiftKeyDown()) {
                // The drone leaves the deck before the item is made, so a failed take hands out
                // nothing.
                if (!pickOut(level, origin)) {
                    player.displayClientMessage(Component.translatable("lantea.drone_pad.empty"), true);
                    return InteractionResult.SUCCESS;
                }
                pad.handOut(level.getGameTime());
                ItemStack drone = new ItemStack(LanteaItems.DRONE.get());
                // With no room in the inventory the drone drops at the player.
                if (!player.getInventory().add(drone)) {
                    player.drop(drone, false);
                }
                level.playSound(null, pos, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 1.0F, 0.7F);
                player.displayClientMessage(Component.translatable("lantea.drone_pad.drones", drones(level, origin), LaunchPads.MOST), true);
                return InteractionResult.SUCCESS;
            }
            pad.toggle(level.getGameTime());
            player.displayClientMessage(Component.translatable("lantea.drone_pad.drones", drones(level, origin), LaunchPads.MOST), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState blockState, BlockEntityType<T> type) {
        // The cast holds because the ticker is only handed out for the pad's block entity type,
        // and only on the server.
        return !level.isClientSide && type == LanteaBlockEntities.DRONE_LAUNCH_PAD.get()
                ? (world, pos, state, pad) -> ((DroneLaunchPadBlockEntity) pad).serverTick()
                : null;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide) {
            BlockPos origin = origin(pos, state);
            // Stock is summed before any quarter is removed, since removal loses the DRONES
            // values.
            int drones = 0;
            for (int i = 0; i < LaunchPads.QUARTERS; i++) {
                BlockState quarter = level.getBlockState(at(origin, i));
                if (quarter.getBlock() instanceof DroneLaunchPadBlock) {
                    drones += quarter.getValue(DRONES);
                }
            }
            // Read before the other quarters, and with them the origin's block entity, are removed.
            Component name = name(level, origin);
            for (int i = 0; i < LaunchPads.QUARTERS; i++) {
                BlockPos at = at(origin, i);
                // The broken block itself is skipped; the normal break removes it after this
                // method returns.
                if (!at.equals(pos) && level.getBlockState(at).getBlock() instanceof DroneLaunchPadBlock) {
                    // Drops are suppressed so the other quarters yield nothing of their own; the
                    // whole station drops here once.
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
            // The whole station drops from any quarter, carrying its stock and name.
            if (player.isCreative() || !player.hasCorrectToolForDrops(state, level, pos)) {
                dropDrones(level, pos, drones);
            } else {
                popResource(level, pos, DroneLaunchPadItem.holding(drones, name));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** The stock of a station dropped bare, split into stacks rather than one deep one. */
    static void dropDrones(Level level, BlockPos pos, int drones) {
        int most = new ItemStack(LanteaItems.DRONE.get()).getMaxStackSize();
        // If drones stacked to 8, a stock of 16 would drop as two stacks of 8; an empty stock
        // drops nothing.
        for (int left = drones; left > 0; left -= most) {
            popResource(level, pos, new ItemStack(LanteaItems.DRONE.get(), Math.min(left, most)));
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction facing, BlockState neighbourState, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // A horizontal neighbour that should be another quarter of this station but is not the
        // matching quarter turns this block to air.
        if (facing.getAxis().isHorizontal()) {
            // Only neighbours inside this station's footprint matter; any other neighbour is
            // ignored.
            BlockPos origin = origin(pos, state);
            for (int i = 0; i < LaunchPads.QUARTERS; i++) {
                if (at(origin, i).equals(neighbourPos)
                        && !(neighbourState.getBlock() instanceof DroneLaunchPadBlock && quarterOf(neighbourState) == i)) {
                    // Turning to air changes this block for its own neighbours in turn, so a
                    // broken station can clear its other quarters.
                    return Blocks.AIR.defaultBlockState();
                }
            }
        }
        return super.updateShape(state, facing, neighbourState, level, pos, neighbourPos);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        int quarter = quarterOf(state);
        int mirrored = switch (mirror) {
            // Front-back swaps north with east and south with west; left-right swaps north with
            // west and east with south.
            case FRONT_BACK -> new int[] {1, 0, 3, 2}[quarter];
            case LEFT_RIGHT -> new int[] {3, 2, 1, 0}[quarter];
            default -> quarter;
        };
        return state.setValue(FACING, CORNERS[mirrored]);
    }

    /** Blocks light fully. */
    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return level.getMaxLightLevel();
    }

    /** Never placed by ordinary block placement. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null cancels ordinary placement.
        return null;
    }
}
