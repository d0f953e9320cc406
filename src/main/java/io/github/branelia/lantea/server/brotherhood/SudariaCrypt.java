/*
 * Chooses and builds the single Brotherhood crypt in the Sudaria dimension. On Sudaria, the level
 * tick handler calls look every 20 game ticks, at multiples of 20. look fixes the crypt's column
 * through spot, waits until every chunk in its footprint range is entity-ticking, then builds the
 * chamber on the ground block and records it as built. The column, the built flag and the ground Y
 * sit in one compound under "Crypt" in the planet's sites, so the choice and the build each happen
 * once per world. The chest logic relies on spot and ground from here.
 */
package io.github.branelia.lantea.server.brotherhood;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.brotherhood.CryptSite;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.server.chunk.ChunksOnDisk;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/// The Brotherhood's crypt on Sudaria.
///
/// Sudaria keeps one crypt, placed once among candidates near the gate and built when all the chunks it covers are
/// entity-ticking.
public final class SudariaCrypt {
    /**
     * Key of the Sudaria dimension; both classes' handlers filter levels on it.
     */
    public static final ResourceKey<Level> SUDARIA = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("lantea", "sudaria"));

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key of the crypt's compound in the planet's sites.
     */
    private static final String CRYPT = "Crypt";
    private static final String BUILT = "Built";
    /**
     * The tick handler acts when game time is a multiple of this.
     */
    private static final int LOOK_EVERY = 20;
    /**
     * Number of candidate columns requested from CryptSite.candidates.
     */
    private static final int TRIES = 64;
    /// The largest height spread over the crypt's samples that is accepted at once.
    private static final int LEVEL_WITHIN = 4;

    private SudariaCrypt() {
    }

    public static void onLevelTick(final LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.dimension().equals(SUDARIA) || level.getGameTime() % LOOK_EVERY != 0L) {
            return;
        }
        QuietBuild.run(level, () -> look(level));
    }

    /// Builds the crypt once, when every chunk it covers is entity-ticking.
    public static boolean look(final ServerLevel level) {
        PlanetSites sites = PlanetSites.of(level);
        Optional<CryptSite.Column> spot = spot(level, sites);
        // spot runs first, so the column is chosen and saved as soon as the gate is known, even
        // before the chunks load.
        if (spot.isEmpty() || built(sites)) {
            return false;
        }

        CryptSite.Column column = spot.get();
        // Building waits until every chunk in the range that loaded checks is entity-ticking;
        // otherwise it retries 20 ticks later.
        if (!loaded(level, column)) {
            return false;
        }

        BlockPos ground = ground(level, column.x(), column.z());
        BlockPos pedestal = BrotherhoodChamber.build(level, ground);

        // Updates the compound that spot stored. It is put back because getCompound returns a
        // detached empty tag if the key is missing.
        CompoundTag crypt = sites.places().getCompound(CRYPT);
        crypt.putBoolean(BUILT, true);
        crypt.putInt("Y", ground.getY());
        sites.places().put(CRYPT, crypt);
        sites.setDirty();
        LOGGER.info("The Brotherhood's crypt on Sudaria is built under {} {} {}, its pedestal at {}",
                column.x(), ground.getY(), column.z(), pedestal.toShortString());
        return true;
    }

    public static boolean built(final PlanetSites sites) {
        return sites.places().getCompound(CRYPT).getBoolean(BUILT);
    }

    public static int groundY(final PlanetSites sites) {
        // Gives 0 until the crypt is built, since Y is only written then.
        return sites.places().getCompound(CRYPT).getInt("Y");
    }

    /// The place of the crypt, chosen once and then kept in the planet's sites.
    public static Optional<CryptSite.Column> spot(final ServerLevel level, final PlanetSites sites) {
        // Once the key exists, the saved column is returned unchanged, so the choice is made once
        // per world.
        if (sites.places().contains(CRYPT)) {
            CompoundTag crypt = sites.places().getCompound(CRYPT);
            return Optional.of(new CryptSite.Column(crypt.getInt("X"), crypt.getInt("Z")));
        }
        Optional<Planet.Column> gate = sites.gate();
        if (gate.isEmpty()) {
            return Optional.empty();
        }
        CryptSite.Column chosen = choose(level, gate.get());

        CompoundTag crypt = new CompoundTag();
        crypt.putInt("X", chosen.x());
        crypt.putInt("Z", chosen.z());
        crypt.putBoolean(BUILT, false);
        sites.places().put(CRYPT, crypt);
        sites.setDirty();
        LOGGER.info("Sudaria keeps the Brotherhood's crypt at {} {}", chosen.x(), chosen.z());
        return Optional.of(chosen);
    }

    /// The first dry candidate whose ground spread is within [#LEVEL_WITHIN], looking first among those whose chunks are
    /// not yet on disk.
    private static CryptSite.Column choose(final ServerLevel level, final Planet.Column gate) {
        List<CryptSite.Column> candidates = CryptSite.candidates(level.getSeed(), gate.x(), gate.z(), TRIES);
        ChunksOnDisk disk = new ChunksOnDisk(level);

        CryptSite.Column levellest = null;
        int least = Integer.MAX_VALUE;

        // Two passes: the first skips candidates with any footprint chunk on disk, and the second
        // considers all of them. least and levellest carry across both passes.
        for (boolean bareOnly : new boolean[]{true, false}) {
            for (CryptSite.Column candidate : candidates) {
                if (bareOnly && onDisk(disk, candidate)) {
                    continue;
                }
                int spread = spread(level, candidate);
                // A result of -1 marks a wet or low candidate, which is never kept.
                if (spread < 0) {
                    continue;
                }
                // A candidate is accepted at once when its spread is at most 4; for example,
                // sample floors from 70 to 73 give a spread of 3.
                if (spread <= LEVEL_WITHIN) {
                    return candidate;
                }
                // Only a strictly smaller spread replaces the current one, so among equal spreads
                // the earliest is kept.
                if (spread < least) {
                    least = spread;
                    levellest = candidate;
                }
            }
        }

        // None was level enough: the levellest dry one, or the first if none was dry.
        return levellest != null ? levellest : candidates.get(0);
    }

    /// The height spread of the ground over the crypt's samples, or -1 when any sample is under water, near the sea
    /// level or in a watery biome.
    private static int spread(final ServerLevel level, final CryptSite.Column column) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;

        for (final CryptSite.Column at : CryptSite.samples(column)) {
            int floor = generator.getBaseHeight(at.x(), at.z(), Heightmap.Types.OCEAN_FLOOR_WG, level, random);
            int top = generator.getBaseHeight(at.x(), at.z(), Heightmap.Types.WORLD_SURFACE_WG, level, random);
            // Differing heightmaps mean fluid over the floor. The floor must also exceed sea level
            // plus 2; for example, with sea level 63 it must be 66 or higher.
            if (top != floor || floor <= generator.getSeaLevel() + 2) {
                return -1;
            }
            Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
                    QuartPos.fromBlock(at.x()), QuartPos.fromBlock(floor), QuartPos.fromBlock(at.z()), random.sampler());
            String name = biome.unwrapKey().map(key -> key.location().getPath()).orElse("");
            if (name.contains("river") || name.contains("sea") || name.contains("ocean")) {
                return -1;
            }
            // Only the floor heights of dry samples feed the spread; for example, floors 68, 71
            // and 70 give 71 minus 68, which is 3.
            low = Math.min(low, floor);
            high = Math.max(high, floor);
        }
        return high - low;
    }

    private static boolean onDisk(final ChunksOnDisk disk, final CryptSite.Column column) {
        // Chunk range covering x from column minus 7 to column plus 8 and z from column minus 33
        // to column plus 2. For example, column (100, 200) gives chunks x 5 to 6 and z 10 to 12,
        // six in all.
        for (int cx = (column.x() - 7) >> 4; cx <= (column.x() + 8) >> 4; cx++) {
            for (int cz = (column.z() - 33) >> 4; cz <= (column.z() + 2) >> 4; cz++) {
                if (disk.exists(cx, cz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /// Whether every chunk the crypt covers is entity-ticking.
    private static boolean loaded(final ServerLevel level, final CryptSite.Column column) {
        for (int cx = (column.x() - 7) >> 4; cx <= (column.x() + 8) >> 4; cx++) {
            for (int cz = (column.z() - 33) >> 4; cz <= (column.z() + 2) >> 4; cz++) {
                // Each chunk is tested at its corner block, and entity-ticking status applies per
                // chunk.
                if (!level.isPositionEntityTicking(new BlockPos(cx << 4, 0, cz << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    /// The topmost dirt, stone, sand or gravel within 48 blocks below the surface, or else the block at the ocean floor.
    static BlockPos ground(final LevelReader level, final int x, final int z) {
        // The heightmap gives the Y just above the top block, so subtracting 1 gives the top block
        // itself.
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        // Searches at most 48 blocks down, stopping above the minimum build height. Leaves, logs,
        // snow, fluids and any block outside the listed tags are passed over.
        for (int steps = 0; steps < 48 && y > level.getMinBuildHeight(); steps++, y--) {
            BlockState state = level.getBlockState(new BlockPos(x, y, z));
            if (state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)) {
                return new BlockPos(x, y, z);
            }
        }
        // Fallback when nothing matched: the top block under the ocean-floor heightmap.
        return new BlockPos(x, level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1, z);
    }
}
