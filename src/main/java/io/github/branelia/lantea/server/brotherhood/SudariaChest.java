/*
 * Places a buried chest holding a filled map of the crypt in the Sudaria dimension, and puts that
 * map back into it when it goes missing. On Sudaria, the level tick handler acts when the game
 * time modulo 20 is 10 and calls look. look first fixes the chest's column through spot, then lays
 * the chest once that column is entity-ticking and the crypt's column is known. The column, a laid
 * flag, the chest's Y and the saved map all sit in one compound under "Chest" in the planet's
 * sites. The right-click handler reads that compound to restore the map.
 */
package io.github.branelia.lantea.server.brotherhood;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.brotherhood.ChestSite;
import io.github.branelia.lantea.core.brotherhood.CryptSite;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.server.chunk.ChunksOnDisk;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/// The buried chest on Sudaria that holds a filled map to the Brotherhood's crypt.
///
/// The chest is placed near the crypt and holds a painted map centred on it, marked with a red X.
public final class SudariaChest {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String CHEST = "Chest";
    private static final String LAID = "Laid";
    private static final String MAP = "Map";
    /**
     * Ticks between attempts. The handler acts when game time modulo this is 10, so it runs 10
     * ticks apart from the crypt handler, which acts at 0.
     */
    private static final int LOOK_EVERY = 20;
    /**
     * Number of candidate columns requested from ChestSite.candidates.
     */
    private static final int TRIES = 64;
    /**
     * Map scale. At scale 2 each map pixel covers 4 by 4 blocks, so the 128-pixel map spans 512
     * blocks.
     */
    private static final byte SCALE = 2;
    /**
     * Slot 13 is the centre of a single chest's 3 rows of 9 (row 1, column 4). The map is put
     * there on laying and preferred there when restored.
     */
    private static final int MAP_SLOT = 13;

    private SudariaChest() {
    }

    public static void onLevelTick(final LevelTickEvent.Post event) {
        // Only server levels of the Sudaria dimension pass, and only when game time modulo 20 is
        // 10; for example, time 130 runs and time 140 does not.
        if (!(event.getLevel() instanceof ServerLevel level) || !level.dimension().equals(SudariaCrypt.SUDARIA) || level.getGameTime() % LOOK_EVERY != 10L) {
            return;
        }
        PlanetSites sites = PlanetSites.of(level);
        // The stored map tag is handed over on every such tick, whether or not the chest is laid.
        // Before laying, getCompound yields an empty compound here.
        SudariaMapPainter.ensure(level, sites.places().getCompound(CHEST).getCompound(MAP));
        QuietBuild.run(level, () -> look(level));
    }

    /// Lays the chest once, when its spot is entity-ticking and the crypt's place is known.
    public static boolean look(final ServerLevel level) {
        PlanetSites sites = PlanetSites.of(level);
        // spot runs before the laid test, so the column is chosen and saved on the first tick the
        // gate and crypt are known.
        Optional<CryptSite.Column> spot = spot(level, sites);
        if (spot.isEmpty() || laid(sites)) {
            return false;
        }

        CryptSite.Column column = spot.get();
        // Waits until the chest's column lies in an entity-ticking chunk; a false return simply
        // retries 20 ticks later.
        if (!level.isPositionEntityTicking(new BlockPos(column.x(), 0, column.z()))) {
            return false;
        }

        Optional<CryptSite.Column> crypt = SudariaCrypt.spot(level, sites);
        if (crypt.isEmpty()) {
            return false;
        }

        // The chest goes two blocks below the ground block found by SudariaCrypt.ground; for
        // example, ground at y 70 puts the chest at y 68.
        BlockPos pos = SudariaCrypt.ground(level, column.x(), column.z()).below(2);
        QuietBuild.set(level, pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);

        ItemStack map = map(level, crypt.get());
        if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest) {
            // A copy goes into the chest so that the stack saved into the sites tag below is a
            // separate object.
            chest.setItem(MAP_SLOT, map.copy());
        }

        // This is the compound that spot stored with X and Z. It is put back after editing because
        // getCompound returns a detached empty tag when the key is missing.
        CompoundTag chestTag = sites.places().getCompound(CHEST);
        chestTag.putBoolean(LAID, true);
        chestTag.putInt("Y", pos.getY());
        // The saved map is what onRightClickBlock parses to restore the map, and its MapId is how
        // that handler recognises the map in the chest.
        chestTag.put(MAP, map.save(level.registryAccess()));
        sites.places().put(CHEST, chestTag);
        sites.setDirty();
        LOGGER.info("The chest with the map to the Brotherhood's crypt lies buried at {}", pos.toShortString());
        return true;
    }

    /**
     * Gives false while there is no chest compound or no Laid flag.
     */
    public static boolean laid(final PlanetSites sites) {
        return sites.places().getCompound(CHEST).getBoolean(LAID);
    }

    /**
     * Y is only written when the chest is laid, so a position is given only once Laid is true.
     */
    public static Optional<BlockPos> laidAt(final PlanetSites sites) {
        CompoundTag chest = sites.places().getCompound(CHEST);
        return chest.getBoolean(LAID)
                ? Optional.of(new BlockPos(chest.getInt("X"), chest.getInt("Y"), chest.getInt("Z")))
                : Optional.empty();
    }

    /// The place of the chest, chosen once and then kept in the planet's sites.
    public static Optional<CryptSite.Column> spot(final ServerLevel level, final PlanetSites sites) {
        // Once the key exists, the saved column is returned as it is, so the choice is made once
        // per world.
        if (sites.places().contains(CHEST)) {
            CompoundTag chest = sites.places().getCompound(CHEST);
            return Optional.of(new CryptSite.Column(chest.getInt("X"), chest.getInt("Z")));
        }
        Optional<Planet.Column> gate = sites.gate();
        // The chest is placed relative to the crypt, so nothing is chosen until both the gate and
        // crypt columns are known. SudariaCrypt.spot may choose and save the crypt's column itself
        // during this call.
        Optional<CryptSite.Column> crypt = SudariaCrypt.spot(level, sites);
        if (gate.isEmpty() || crypt.isEmpty()) {
            return Optional.empty();
        }
        CryptSite.Column chosen = choose(level, gate.get(), crypt.get());

        CompoundTag chest = new CompoundTag();
        chest.putInt("X", chosen.x());
        chest.putInt("Z", chosen.z());
        // Laid starts false, so look knows the chest still has to be placed.
        chest.putBoolean(LAID, false);
        sites.places().put(CHEST, chest);
        sites.setDirty();
        LOGGER.info("Sudaria keeps the chest with the map to the crypt at {} {}", chosen.x(), chosen.z());
        return Optional.of(chosen);
    }

    /// The first candidate beside the crypt whose chunk is not yet on disk and whose ground is dry; failing that, the
    /// first dry one at all; at worst the very first.
    private static CryptSite.Column choose(final ServerLevel level, final Planet.Column gate, final CryptSite.Column crypt) {
        long seed = level.getSeed();
        List<CryptSite.Column> candidates = ChestSite.candidates(seed, gate.x(), gate.z(), crypt, TRIES);
        ChunksOnDisk disk = new ChunksOnDisk(level);

        // Two passes over the same candidates: the first skips any whose chunk the disk check
        // reports, and the second takes the first dry one of all.
        for (boolean bareOnly : new boolean[]{true, false}) {
            for (CryptSite.Column candidate : candidates) {
                // Shifting by 4 turns block coordinates into chunk coordinates with floor
                // rounding; for example, x 37 gives chunk 2 and x -1 gives chunk -1.
                if (bareOnly && disk.exists(candidate.x() >> 4, candidate.z() >> 4)) {
                    continue;
                }
                if (dry(level, candidate)) {
                    return candidate;
                }
            }
        }
        // Reached only when no candidate is dry in either pass.
        return candidates.get(0);
    }

    /// Whether the column and the points around it are dry land above the sea, outside watery biomes.
    private static boolean dry(final ServerLevel level, final CryptSite.Column column) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        // Five sample points: the column itself and the points four blocks away along each axis.
        int[][] round = { {0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4} };
        for (final int[] d : round) {
            int x = column.x() + d[0];
            int z = column.z() + d[1];
            // Heights come from the generator's noise, so columns whose chunks are not generated
            // can still be checked.
            int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
            int top = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random);
            // Differing heightmaps mean fluid stands over the floor. The floor must also exceed
            // sea level plus 2; for example, with sea level 63 it must be 66 or higher.
            if (top != floor || floor <= generator.getSeaLevel() + 2) {
                return false;
            }
            Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
                    QuartPos.fromBlock(x), QuartPos.fromBlock(floor), QuartPos.fromBlock(z), random.sampler());
            String name = biome.unwrapKey().map(key -> key.location().getPath()).orElse("");
            // Biomes are rejected by a substring of their registry path.
            if (name.contains("river") || name.contains("sea") || name.contains("ocean")) {
                return false;
            }
        }
        return true;
    }

    /// A filled map centred on the crypt, painted and marked with a red X over it.
    private static ItemStack map(final ServerLevel level, final CryptSite.Column crypt) {
        // The last two arguments ask the map to track positions, with unlimited tracking.
        ItemStack map = MapItem.create(level, crypt.x(), crypt.z(), SCALE, true, true);
        SudariaMapPainter.centreOn(level, map, crypt.x(), crypt.z());
        SudariaMapPainter.paint(level, map);
        // Marks the crypt's column with a red X decoration under the id "+".
        MapItemSavedData.addTargetDecoration(map, new BlockPos(crypt.x(), 0, crypt.z()), "+", MapDecorationTypes.RED_X);
        map.set(DataComponents.ITEM_NAME, Component.translatable("filled_map.lantea.brotherhood"));
        return map;
    }

    /// Puts the map back into the chest when it is no longer in it, preferring the map's own slot if that is empty.
    public static void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.dimension().equals(SudariaCrypt.SUDARIA)) {
            return;
        }
        PlanetSites sites = PlanetSites.of(level);
        Optional<BlockPos> at = laidAt(sites);
        // Acts only on the recorded chest position, and only while a chest block entity stands
        // there.
        if (at.isEmpty() || !at.get().equals(event.getPos()) || !(level.getBlockEntity(event.getPos()) instanceof ChestBlockEntity chest)) {
            return;
        }
        // The map is rebuilt from the stored tag. A tag that does not parse gives the empty stack,
        // which has no MapId and ends the handler.
        ItemStack map = ItemStack.parse(level.registryAccess(), sites.places().getCompound(CHEST).getCompound(MAP)).orElse(ItemStack.EMPTY);
        MapId id = map.get(DataComponents.MAP_ID);
        if (id == null) {
            return;
        }

        int empty = -1;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack here = chest.getItem(slot);
            // Any filled map carrying the same MapId counts as the map being present, so nothing
            // is added.
            if (here.is(Items.FILLED_MAP) && id.equals(here.get(DataComponents.MAP_ID))) {
                return;
            }
            // Keeps the first empty slot, but slot 13 overrides it when empty. With slots 0 and 13
            // free the map goes to 13; with only 0 and 20 free it goes to 0.
            if (here.isEmpty() && (empty < 0 || slot == MAP_SLOT)) {
                empty = slot;
            }
        }
        // A full chest gets nothing.
        if (empty >= 0) {
            chest.setItem(empty, map);
        }
    }
}
