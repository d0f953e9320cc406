package io.github.branelia.lantea.server.brotherhood;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.brotherhood.CryptSite;
import io.github.branelia.lantea.core.brotherhood.MonasterySite;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/**
 * Sudaria keeps the Brotherhood's monastery: its place is chosen once and
 * kept, and it stands once the land around it is loaded.
 *
 * <p>When it stands, the land's animals are taken out of it, as for the
 * castle.
 */
public final class SudariaMonastery {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MONASTERY = "Monastery";
    /** True only once the building stands. */
    static final String BUILT = "Built";
    private static final int LOOK_EVERY = 20;

    private SudariaMonastery() {
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!level.dimension().equals(SudariaCrypt.SUDARIA)
                || level.getGameTime() % LOOK_EVERY != LOOK_EVERY / 4) {
            return;
        }
        look(level);
    }

    /**
     * Raise the monastery once the land around it is loaded. Retries until it
     * stands.
     *
     * @return whether the monastery was raised by this look
     */
    public static boolean look(ServerLevel level) {
        PlanetSites sites = PlanetSites.of(level);
        Optional<CompoundTag> place = place(level, sites);
        // Nothing to do with no place yet or once built; BUILT is only set after the land is found
        // loaded.
        if (place.isEmpty() || place.get().getBoolean(BUILT)) {
            return false;
        }
        CompoundTag tag = place.get();
        int x = tag.getInt("X");
        int z = tag.getInt("Z");
        // Every chunk within 36 blocks of the middle must be entity-ticking.
        int radius = 36;
        // Shifting by 4 floors, so negatives land in the right chunk: x = -10 with radius 36 gives
        // chunks -3 to 1.
        for (int cx = (x - radius) >> 4; cx <= (x + radius) >> 4; cx++) {
            for (int cz = (z - radius) >> 4; cz <= (z + radius) >> 4; cz++) {
                // A chunk's corner block stands for the whole chunk.
                if (!level.isPositionEntityTicking(new BlockPos(cx << 4, 0, cz << 4))) {
                    return false;
                }
            }
        }
        BlockPos middle = new BlockPos(x, tag.getInt("Y"), z);
        // Animals are cleared before BUILT is set and saved, so only the look that raises the
        // monastery clears them.
        int animals = CastleAnimals.clear(level);
        tag.putBoolean(BUILT, true);
        sites.places().put(MONASTERY, tag);
        sites.setDirty();
        LOGGER.info("The Brotherhood's monastery on Sudaria stands round {}; {} of the land's "
                + "animals taken out of it", middle.toShortString(), animals);
        return true;
    }

    /**
     * The monastery's place, chosen once and kept, never found again
     * elsewhere.
     */
    public static Optional<CompoundTag> place(ServerLevel level, PlanetSites sites) {
        // A kept place is never chosen again, so its height and turn stay as first worked out.
        if (sites.places().contains(MONASTERY)) {
            return Optional.of(sites.places().getCompound(MONASTERY));
        }
        Optional<Planet.Column> gate = sites.gate();
        if (gate.isEmpty()) {
            // No gate yet to face.
            return Optional.empty();
        }
        // The middle is always MonasterySite.MIDDLE; only the height and the turn are worked out
        // here.
        CryptSite.Column chosen = MonasterySite.MIDDLE;
        int y = courtyard(level.getChunkSource().getGenerator(), level,
                level.getChunkSource().randomState());
        CompoundTag tag = new CompoundTag();
        tag.putInt("X", chosen.x());
        tag.putInt("Z", chosen.z());
        tag.putInt("Y", y);
        // Stored by ordinal, so it reads back by the order of Rotation's constants.
        tag.putInt("Turn", turn(chosen, gate.get()).ordinal());
        tag.putBoolean(BUILT, false);
        sites.places().put(MONASTERY, tag);
        sites.setDirty();
        LOGGER.info("Sudaria keeps the Brotherhood's monastery round {} {} {}",
                chosen.x(), y, chosen.z());
        return Optional.of(tag);
    }

    /**
     * Where the court sits: the median of the sampled ground heights, not the
     * lowest, for one soft stretch should not sink the court whole.
     */
    static int courtyard(ChunkGenerator generator, LevelHeightAccessor height,
            RandomState random) {
        List<Integer> heights = new ArrayList<>();
        for (CryptSite.Column at : MonasterySite.samples(MonasterySite.MIDDLE)) {
            heights.add(generator.getBaseHeight(at.x(), at.z(),
                    Heightmap.Types.OCEAN_FLOOR_WG, height, random) - 1);
        }
        Collections.sort(heights);
        // For an even count the upper middle is taken: 60, 62, 63, 70 gives 63. No samples would
        // throw.
        return heights.get(heights.size() / 2);
    }

    /** Face the shell toward the gate. */
    private static Rotation turn(CryptSite.Column middle, Planet.Column gate) {
        int dx = gate.x() - middle.x();
        int dz = gate.z() - middle.z();
        // Ties go to the z axis; a gate level with the middle gives CLOCKWISE_180.
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx > 0 ? Rotation.COUNTERCLOCKWISE_90 : Rotation.CLOCKWISE_90;
        }
        return dz > 0 ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }
}
