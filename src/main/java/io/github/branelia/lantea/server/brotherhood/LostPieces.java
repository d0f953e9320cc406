package io.github.branelia.lantea.server.brotherhood;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.block.BrotherhoodGraveBlock;
import io.github.branelia.lantea.core.brotherhood.MuralMap;
import io.github.branelia.lantea.item.BrotherhoodMapPieceItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * <b>Keeps the map pieces from being lost — by void, kill, or clear.</b>
 *
 * <p>A piece whose item entity falls into the void or is killed, or that a {@code /clear}
 * command removes, is recorded as lost unless it is one of the two fixed pieces of the
 * {@link MuralMap}. Lost pieces are then sent back to their homes: the monastery's
 * barrel, a {@link BrotherhoodGraveBlock} in the catacombs, a clay pot, or their
 * trader's offer. For {@code /clear}, the pieces held are counted when the command is
 * issued and again at the end of the tick; the difference is what was cleared.</p>
 */
public final class LostPieces {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key of an int array of lost piece ids in the Sudaria sites record. A piece lost twice is
     * listed twice.
     */
    private static final String LOST = "LostPieces";

    /** Ticks between attempts to send lost pieces home. */
    private static final int LOOK_EVERY = 20;
    /** The barrel-in-the-castle delivery: search slot offset (to spread pieces out). */
    static final int BARREL_SLOT = 12;
    /** How far above its spot a returned pot may be set. */
    private static final int ROOM = 8;
    /** Pieces held before a {@code /clear}, when one was just used; {@code null} otherwise. */
    private static int[] beforeClear;

    private LostPieces() {
    }

    /** A piece item leaving a server level is lost if it fell into the void or was killed. */
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ItemEntity item)) {
            return;
        }
        int piece = BrotherhoodMapPieceItem.piece(item.getItem());
        Entity.RemovalReason reason = item.getRemovalReason();
        // A negative piece means the stack is not a map piece. Entities leaving without a removal
        // reason are ignored.
        if (piece < 0 || reason == null) {
            return;
        }
        // A discard counts only well below the build floor; other discards (e.g. pickups) do not.
        boolean intoTheVoid = reason == Entity.RemovalReason.DISCARDED
                && item.getY() < level.getMinBuildHeight() - 63;
        // Other removal reasons, such as unloading or changing dimension, leave the piece
        // untouched.
        if (intoTheVoid || reason == Entity.RemovalReason.KILLED) {
            lose(level.getServer(), piece, intoTheVoid ? "fell into the void" : "was killed");
        }
    }

    /** A {@code /clear} command — note the count now, settle on the tick. */
    public static void onCommand(CommandEvent event) {
        if (clears(event.getParseResults()) && beforeClear == null) {
            // CommandEvent fires before the command runs, so this is the count before the clear.
            beforeClear = count(((CommandSourceStack) event.getParseResults().getContext().getSource())
                    .getServer());
        }
    }

    /** Does this parse run {@code /clear}, directly or as its last child? */
    private static boolean clears(ParseResults<CommandSourceStack> parse) {
        var context = parse.getContext();
        // The last child covers forms like execute … run clear. With no child it is the context
        // itself, checked twice.
        for (var c : List.of(context, context.getLastChild())) {
            List<ParsedCommandNode<CommandSourceStack>> nodes = c.getNodes();
            if (!nodes.isEmpty() && "clear".equals(nodes.get(0).getNode().getName())) {
                return true;
            }
        }
        return false;
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (beforeClear != null) {
            // At the end of the tick the clear has run: anything the count shows gone was cleared.
            int[] after = count(server);
            // Any net drop of a piece in this tick is recorded as cleared, once per missing item.
            // Gains of the same piece in the same tick offset losses.
            for (int piece = 0; piece < after.length; piece++) {
                for (int gone = beforeClear[piece] - after[piece]; gone > 0; gone--) {
                    lose(server, piece, "was cleared by a command");
                }
            }
            beforeClear = null;
        }
        // Runs once every 20 ticks, on ticks 7, 27, 47 and so on.
        if (server.getTickCount() % LOOK_EVERY != 7) {
            return;
        }
        sendHome(server);
    }

    /** How many of each piece the world is carrying right now — players' inventories and
     *  carried stacks, and the items lying on the ground. */
    private static int[] count(MinecraftServer server) {
        // Sized for piece ids 0–8; add indexes it directly by the piece id.
        int[] counts = new int[9];
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                add(counts, player.getInventory().getItem(slot));
            }
            // A stack held on the cursor is not in the inventory, so it is counted separately.
            add(counts, player.containerMenu.getCarried());
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // Entities already removed this tick are left out so they are not counted as still
                // present.
                if (entity instanceof ItemEntity item && !item.isRemoved()) {
                    add(counts, item.getItem());
                }
            }
        }
        return counts;
    }

    private static void add(int[] counts, ItemStack stack) {
        int piece = BrotherhoodMapPieceItem.piece(stack);
        if (piece >= 0) {
            counts[piece] += stack.getCount();
        }
    }

    /** Record a piece lost — unless it is one of the two fixed pieces. */
    private static void lose(MinecraftServer server, int piece, String how) {
        ServerLevel sudaria = home(server);
        MuralMap map = MuralMap.of(sudaria.getSeed());
        // The two fixed pieces are never recorded as lost.
        if (piece == map.fixed()[0] || piece == map.fixed()[1]) {
            return;
        }
        PlanetSites sites = PlanetSites.of(sudaria);
        int[] lost = sites.places().getIntArray(LOST);
        int[] more = Arrays.copyOf(lost, lost.length + 1);
        more[lost.length] = piece;
        sites.places().putIntArray(LOST, more);
        sites.setDirty();
        LOGGER.info("Map piece {} {}; it goes back to its home", piece, how);
    }

    /** The Sudaria level, falling back to the overworld when it is missing. */
    private static ServerLevel home(MinecraftServer server) {
        ServerLevel sudaria = server.getLevel(SudariaCrypt.SUDARIA);
        // Without a Sudaria level, the lost list and the map seed both come from the overworld.
        return sudaria != null ? sudaria : server.overworld();
    }

    /** Return every tracked piece home where there is somewhere for it, keep it otherwise. */
    private static void sendHome(MinecraftServer server) {
        ServerLevel sudaria = home(server);
        PlanetSites sites = PlanetSites.of(sudaria);
        int[] lost = sites.places().getIntArray(LOST);
        if (lost.length == 0) {
            return;
        }
        MuralMap map = MuralMap.of(sudaria.getSeed());
        List<Integer> waiting = new ArrayList<>();
        for (int piece : lost) {
            if (!home(sudaria, sites, map, piece)) {
                waiting.add(piece);
            }
        }
        // The list is rewritten only when something settled. Pieces still waiting keep their order
        // and are retried on the next sweep.
        if (waiting.size() != lost.length) {
            sites.places().putIntArray(LOST, waiting.stream().mapToInt(Integer::intValue).toArray());
            sites.setDirty();
        }
    }

    /** Try to send {@code piece} to its home; {@code true} once settled (or no home left). */
    private static boolean home(ServerLevel level, PlanetSites sites, MuralMap map, int piece) {
        // The piece's place in the loose list picks its home: 0–1 the barrel, 2 the grave, 3–4 a
        // clay pot, 5 and up a trader. A piece not in the list is dropped as settled.
        int k = map.loose().indexOf(piece);
        if (k < 0) {
            return true;
        }
        // A fresh copy of the piece with its lines.
        ItemStack stack = BrotherhoodMapPieceItem.of(LanteaItems.BROTHERHOOD_MAP_PIECE.get(),
                piece, map.piece(piece).lines());
        if (k < 2) {
            Optional<BlockPos> barrel = monastery(level, sites);
            if (barrel.isEmpty() || !level.isLoaded(barrel.get())
                    || !intoBarrel(level, barrel.get(), stack)) {
                // Returning false keeps the piece in the lost list.
                return false; // no castle yet, or its barrel is full — wait for a free slot
            }
            LOGGER.info("Map piece {} is back in the castle's barrel at {}", piece,
                    barrel.get().toShortString());
            return true;
        }
        if (k < 3) {
            Optional<BlockPos> at = SudariaCatacombs.grave(level);
            if (at.isEmpty() || !level.isLoaded(at.get())
                    || !level.getBlockState(at.get()).is(LanteaBlocks.BROTHERHOOD_GRAVE.get())) {
                return false;
            }
            // The grave gets its PIECE flag set rather than holding an item. Flag 3 updates
            // neighbours and sends the change to clients.
            level.setBlock(at.get(),
                    level.getBlockState(at.get()).setValue(BrotherhoodGraveBlock.PIECE, true), Block.UPDATE_ALL);
            LOGGER.info("Map piece {} is back in the monks' catacombs at {}", piece,
                    at.get().toShortString());
            return true;
        }
        if (k < 5) {
            // Maps k 3 to pot 0 and k 4 to pot 1.
            Optional<BlockPos> at = SudariaSpring.pot(sites, k - 2 - 1);
            if (at.isEmpty() || !level.isLoaded(at.get())) {
                return false;
            }
            pot(level, at.get(), stack);
            LOGGER.info("Map piece {} is back in a clay pot at {}", piece, at.get().toShortString());
            return true;
        }
        // The rest go back onto their trader's offer.
        PieceTrades.back(level, piece);
        LOGGER.info("Map piece {} is back on its trader's offer", piece);
        return true;
    }

    /** Put the piece into the castle's barrel, restoring the barrel if it is gone; false if it is full. */
    private static boolean intoBarrel(ServerLevel level, BlockPos at, ItemStack stack) {
        if (!level.getBlockState(at).is(Blocks.BARREL)) {
            // Restoring a missing barrel also puts cobblestone back under it.
            level.setBlock(at.below(), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(at, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        }
        if (!(level.getBlockEntity(at) instanceof BarrelBlockEntity barrel)) {
            return false;
        }
        for (int i = 0; i < barrel.getContainerSize(); i++) {
            // Starts at slot 12 and wraps around. In a 27-slot barrel that is slots 12–26, then
            // 0–11.
            int slot = (BARREL_SLOT + i) % barrel.getContainerSize();
            if (barrel.getItem(slot).isEmpty()) {
                barrel.setItem(slot, stack);
                barrel.setChanged();
                return true;
            }
        }
        return false;
    }

    /** The monastery's barrel, if the monastery has been built. */
    private static Optional<BlockPos> monastery(ServerLevel level, PlanetSites sites) {
        Optional<CompoundTag> place = SudariaMonastery.place(level, sites);
        if (place.isEmpty() || !place.get().getBoolean("Built")) {
            return Optional.empty();
        }
        CompoundTag m = place.get();
        BlockPos middle = new BlockPos(m.getInt("X"), m.getInt("Y"), m.getInt("Z"));
        // floorMod keeps any stored Turn, even a negative one, inside the rotation list; -1
        // becomes index 3.
        Rotation rotation = Rotation.values()[Math.floorMod(m.getInt("Turn"), Rotation.values().length)];
        return Optional.of(MonasteryBuilder.barrel(middle, rotation));
    }

    /** Set the piece into a clay pot standing (or finding a free spot) above its dig site. */
    private static void pot(ServerLevel level, BlockPos home, ItemStack stack) {
        BlockPos at = home;
        // Takes the first air, or replaceable block without fluid, from the spot up to 8 above. If
        // none is found, the spot itself is overwritten.
        for (int up = 0; up <= ROOM; up++) {
            BlockState here = level.getBlockState(home.above(up));
            if (here.isAir() || (here.canBeReplaced() && here.getFluidState().isEmpty())) {
                at = home.above(up);
                break;
            }
        }
        level.setBlock(at, Blocks.DECORATED_POT.defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(at) instanceof DecoratedPotBlockEntity pot) {
            pot.setTheItem(stack);
            pot.setChanged();
        }
    }
}
