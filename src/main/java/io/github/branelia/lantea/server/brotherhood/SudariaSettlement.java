package io.github.branelia.lantea.server.brotherhood;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.sudaria.Embankment;
import io.github.branelia.lantea.core.sudaria.SettlementPlan;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/**
 * The settlement's pieces on Sudaria, each marked as standing once the land
 * under it is loaded, with the ground it rises from kept beside it.
 *
 * <p>Also clears, once, what the forest has grown into the space before the
 * gate.
 */
public final class SudariaSettlement {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SETTLEMENT = "Settlement";
    private static final String PIECES = "Pieces";
    private static final String GATE_OPEN = "GateOpen";
    /**
     * The volume cleared around the gate's controller: back, front, to each
     * side, and up.
     */
    private static final int OPEN_FRONT = 8;
    private static final int OPEN_BACK = 3;
    private static final int OPEN_SIDE = 5;
    private static final int OPEN_UP = 9;
    private static final String GROUNDS = "Grounds";
    /**
     * No real height is this low, so it marks a ground not filed.
     */
    private static final int UNKNOWN = Integer.MIN_VALUE;
    private static final int LOOK_EVERY = 20;

    private SudariaSettlement() {
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!level.dimension().equals(SudariaCrypt.SUDARIA)
                || level.getGameTime() % LOOK_EVERY != 15) {
            return;
        }
        look(level);
    }

    /**
     * Mark as standing whatever of the settlement has its land loaded.
     * Retries on each look until every piece stands.
     *
     * @return how many pieces were added by this look
     */
    public static int look(ServerLevel level) {
        PlanetSites sites = PlanetSites.of(level);
        CompoundTag tag = sites.places().getCompound(SETTLEMENT);
        // Ids of the pieces standing, in the order they were marked.
        int[] laid = tag.getIntArray(PIECES);
        // Grounds not yet filed stay UNKNOWN.
        int[] grounds = groundsOf(tag);
        List<Integer> now = new ArrayList<>();
        for (SettlementPlan.Piece piece : SettlementPlan.pieces()) {
            // The piece, a margin of two, and its embankment must be loaded.
            int reach = piece.half() + 2 + Embankment.width(piece.kind());
            // Pieces already standing are never added twice, so merged never duplicates an id.
            if (contains(laid, piece.id())) {
                continue;
            }
            if (!loaded(level, piece.x(), piece.z(), reach)) {
                continue;
            }
            now.add(piece.id());
            // Piece ids index the grounds array, so they must run below the count of pieces.
            grounds[piece.id()] = SudariaLand.of(level).ground(piece);
        }
        // A look that finds nothing new writes nothing.
        if (!now.isEmpty()) {
            tag.putIntArray(PIECES, merged(laid, now));
            tag.putIntArray(GROUNDS, grounds);
            kept(sites, tag);
            LOGGER.info("Sudaria's settlement: pieces {} stand", now);
        }
        return now.size();
    }

    /** Store the settlement's compound and mark the sites dirty. */
    private static void kept(PlanetSites sites, CompoundTag tag) {
        sites.places().put(SETTLEMENT, tag);
        sites.setDirty();
    }

    /**
     * The ground a piece rises from. Empty until the piece stands, so a raise
     * never guesses at a floor.
     */
    public static OptionalInt ground(ServerLevel level, SettlementPlan.Piece piece) {
        CompoundTag tag = PlanetSites.of(level).places().getCompound(SETTLEMENT);
        // A piece not yet standing has no ground, even if one was filed.
        if (!contains(tag.getIntArray(PIECES), piece.id())) {
            return OptionalInt.empty();
        }
        int[] grounds = tag.getIntArray(GROUNDS);
        if (piece.id() >= grounds.length || grounds[piece.id()] == UNKNOWN) {
            // No ground filed for this piece: read it off the piece's outer
            // corner, if that is loaded.
            BlockPos corner = new BlockPos(piece.x() + piece.half(), 0, piece.z() + piece.half());
            if (!level.isLoaded(corner)) {
                return OptionalInt.empty();
            }
            // Read fresh on each call; it is not filed.
            return OptionalInt.of(
                    SudariaCrypt.ground(level, corner.getX(), corner.getZ()).getY());
        }
        return OptionalInt.of(grounds[piece.id()]);
    }

    private static int[] groundsOf(CompoundTag tag) {
        int[] kept = tag.getIntArray(GROUNDS);
        // Padded with UNKNOWN or cut to the count of pieces: three kept grounds and five pieces
        // give a, b, c, UNKNOWN, UNKNOWN.
        int[] grounds = new int[SettlementPlan.pieces().size()];
        Arrays.fill(grounds, UNKNOWN);
        System.arraycopy(kept, 0, grounds, 0, Math.min(kept.length, grounds.length));
        return grounds;
    }

    /**
     * Clear, once, what the forest has grown into the space before the gate,
     * when the controller standing on the gate's column is opened. Natural
     * wood, leaves and vines are cut, and mossy cobblestone with them;
     * anything else is left alone.
     */
    public static void openGate(ServerLevel level, BlockPos controller) {
        if (!level.dimension().equals(SudariaCrypt.SUDARIA)) {
            return;
        }
        PlanetSites sites = PlanetSites.of(level);
        CompoundTag tag = sites.places().getCompound(SETTLEMENT);
        if (tag.getBoolean(GATE_OPEN) || sites.gate().isEmpty()
                || sites.gate().get().x() != controller.getX()
                || sites.gate().get().z() != controller.getZ()) {
            // Already cleared, or not the gate's controller.
            return;
        }
        // An array so the lambda can mark the volume as not whole.
        boolean[] whole = {true};
        int taken = QuietBuild.run(level, () -> {
            int count = 0;
            // x runs from 3 behind to 8 in front of the controller, z 5 to each side, y from 1 to
            // 9 above, so the controller's own layer is spared: 12 by 11 by 9 blocks.
            for (int dx = -OPEN_BACK; dx <= OPEN_FRONT; dx++) {
                for (int dz = -OPEN_SIDE; dz <= OPEN_SIDE; dz++) {
                    for (int dy = 1; dy <= OPEN_UP; dy++) {
                        BlockPos at = controller.offset(dx, dy, dz);
                        // A block that cannot be reached is skipped, and keeps the gate from being
                        // marked cleared.
                        if (!QuietBuild.here(level, at)) {
                            whole[0] = false;
                            continue;
                        }
                        BlockState state = level.getBlockState(at);
                        if (natural(state) || state.is(Blocks.MOSSY_COBBLESTONE)) {
                            // Only the client update flag is passed; neighbours get no update.
                            QuietBuild.air(level, at, Block.UPDATE_CLIENTS);
                            count++;
                        }
                    }
                }
            }
            return count;
        });
        if (whole[0]) {
            // Only marked done when the whole volume could be reached;
            // otherwise tried again on the next opening.
            tag.putBoolean(GATE_OPEN, true);
            kept(sites, tag);
        }
        if (taken > 0) {
            LOGGER.info("Sudaria's gate is rid of {} blocks the forest grew into it", taken);
        }
    }

    /**
     * Only what the world grew: non-persistent leaves, unstripped logs and
     * vines.
     */
    static boolean natural(BlockState state) {
        if (state.is(BlockTags.LEAVES)) {
            // Leaves with no persistent property count as grown.
            return !state.hasProperty(LeavesBlock.PERSISTENT)
                    || !state.getValue(LeavesBlock.PERSISTENT);
        }
        if (state.is(BlockTags.LOGS)) {
            // Told apart by registry path: oak_log is cut, stripped_oak_log is kept.
            return !BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().contains("stripped");
        }
        return state.is(Blocks.VINE);
    }

    private static boolean loaded(ServerLevel level, int x, int z, int reach) {
        // Every chunk within reach must be entity-ticking.
        for (int cx = (x - reach) >> 4; cx <= (x + reach) >> 4; cx++) {
            for (int cz = (z - reach) >> 4; cz <= (z + reach) >> 4; cz++) {
                // A chunk's corner block stands for the whole chunk.
                if (!level.isPositionEntityTicking(new BlockPos(cx << 4, 0, cz << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    private static int[] merged(int[] old, List<Integer> more) {
        // New ids are appended after the old, in order.
        int[] out = Arrays.copyOf(old, old.length + more.size());
        for (int i = 0; i < more.size(); i++) {
            out[old.length + i] = more.get(i);
        }
        return out;
    }
}
