/*
 * Finds the Athos camp for a server level and builds its town once, then caches it. The camp's
 * origin comes from the first AthosCampPiece in the camp's structure start, and every settler spot
 * and daily round from the camp plan is placed as an offset from that origin. Lookups return empty
 * until the start's chunk is loaded and valid, and nothing is cached then, so later calls try
 * again.
 */
package io.github.branelia.lantea.server.athos;

import io.github.branelia.lantea.core.athos.CampPlan;
import io.github.branelia.lantea.core.athos.CampResidents;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.people.Town;
import io.github.branelia.lantea.worldgen.athos.AthosCampPiece;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

/**
 * The live town of the Athos camp, read back out of the structure start the worldgen
 * piece built, with its settlers and their daily rounds.
 */
public final class AthosCamp implements Town {
    public static final ResourceKey<Level> ATHOS = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("lantea", "athos"));

    /** Blocks below and above the camp origin that still count as camp ground. */
    private static final int BELOW = 3;
    private static final int ABOVE = 4;

    /**
     * Keys are weak, so an unloaded level can be collected with its town. Only successful lookups
     * are stored.
     */
    private static final Map<ServerLevel, AthosCamp> BUILT = Collections.synchronizedMap(new WeakHashMap<>());

    private final BlockPos origin;
    private final List<Settler> settlers = new ArrayList<>();
    /**
     * Keyed by resident slot, so day(slot) gives empty for a slot the plan never listed.
     */
    private final Map<Integer, Day> days = new HashMap<>();

    private AthosCamp(BlockPos origin) {
        // Must be set before the loop, because pos() and day() offset every spot from it.
        this.origin = origin;
        for (CampResidents.Resident resident : CampResidents.of(AthosCampPiece.plan())) {
            settlers.add(new Settler(resident.slot(), resident.role(), resident.variant(), resident.seed(), pos(resident.at())));
            days.put(resident.slot(), day(resident.rounds()));
        }
    }

    public static Optional<AthosCamp> of(ServerLevel level) {
        AthosCamp cached = BUILT.get(level);
        if (cached != null) {
            return Optional.of(cached);
        }
        // The cache is checked first, so only an uncached Athos level reaches the chunk and
        // registry lookups below.
        if (!level.dimension().equals(ATHOS)) {
            return Optional.empty();
        }
        // The chunk holding the camp's structure start; only looked at if already loaded.
        LevelChunk chunk = level.getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(600), SectionPos.blockToSectionCoord(8));
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(LanteaStructures.ATHOS_CAMP_KEY);
        // getChunkNow does not load the chunk. Block coordinates 600 and 8 give section
        // coordinates 37 and 0.
        if (chunk == null || structure == null) {
            return Optional.empty();
        }
        StructureStart start = chunk.getStartForStructure(structure);
        if (start == null || !start.isValid()) {
            return Optional.empty();
        }
        // The first AthosCampPiece supplies the origin; any other pieces are ignored.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof AthosCampPiece built) {
                AthosCamp town = new AthosCamp(built.origin());
                BUILT.put(level, town);
                return Optional.of(town);
            }
        }
        return Optional.empty();
    }

    @Override
    public BlockPos centre() {
        return origin;
    }

    @Override
    public List<Settler> settlers() {
        return settlers;
    }

    @Override
    public Optional<Day> day(int slot) {
        return Optional.ofNullable(days.get(slot));
    }

    /**
     * Camp ground lies within the vertical band around the origin and inside the camp plan's outline.
     */
    @Override
    public boolean onTownGround(BlockPos pos) {
        // For an origin at y 64, only y 61 through 68 inclusive pass this band.
        if (pos.getY() < origin.getY() - BELOW || pos.getY() > origin.getY() + ABOVE) {
            return false;
        }
        // The block centre is measured from the origin, so x 610 against origin x 600 gives 10.5.
        // A negative result counts as inside the outline.
        return CampPlan.outside(pos.getX() + 0.5 - origin.getX(), pos.getZ() + 0.5 - origin.getZ()) < 0;
    }

    private BlockPos pos(CampResidents.Spot spot) {
        return origin.offset(spot.x(), spot.y(), spot.z());
    }

    private Day day(CampResidents.Rounds rounds) {
        // Any letter other than n, e or w, including s, gives SOUTH.
        Direction head = switch (rounds.bedHead()) {
            case 'n' -> Direction.NORTH;
            case 'e' -> Direction.EAST;
            case 'w' -> Direction.WEST;
            default -> Direction.SOUTH;
        };
        // The work and dusk posts may be null; the shade and bed spots are always converted.
        return new Day(post(rounds.work()), pos(rounds.shade()), post(rounds.dusk()), pos(rounds.bed()), head, rounds.offset());
    }

    @Nullable
    private Post post(@Nullable CampResidents.Post spot) {
        // The look target is the block's centre, so each coordinate gains 0.5.
        return spot == null ? null : new Post(pos(spot.stand()), Vec3.atCenterOf(pos(spot.look())));
    }
}
