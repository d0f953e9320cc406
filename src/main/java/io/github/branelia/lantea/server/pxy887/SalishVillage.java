package io.github.branelia.lantea.server.pxy887;

import io.github.branelia.lantea.core.pxy887.VillageResidents;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.people.Town;
import io.github.branelia.lantea.worldgen.pxy887.Pxy887VillagePiece;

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
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

/**
 * The Salish village, built: the settlers' places in the pxy887 dimension, derived from their rounds.
 *
 * <p>All of it comes from {@link VillageResidents} fed the generated {@link Pxy887VillagePiece#plan() plan};
 * this class only turns those answers into block positions and facings.
 */
public final class SalishVillage implements Town {

    /** The dimension this settlement lives in. */
    public static final ResourceKey<Level> PXY887 =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("lantea", "pxy887"));

    // The meadow: an ellipse around the village, within a band of heights.
    private static final double MEADOW_X = 46D;
    /**
     * The meadow is centred on (46, -97), with half-axes of 52 along x and 46 along z.
     */
    private static final double MEADOW_Z = -97D;
    private static final double MEADOW_RX = 52D;
    private static final double MEADOW_RZ = 46D;
    /**
     * Both height bounds are inclusive: 72 to 77.
     */
    private static final int LOWEST = 72;
    private static final int HIGHEST = 77;

    /** Built once per level, after the village structure has generated. */
    private static final Map<ServerLevel, SalishVillage> BUILT =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * settlers() hands this list out as is, so callers share it.
     */
    private final List<Town.Settler> settlers = new ArrayList<>();
    private final Map<Integer, Town.Day> days = new HashMap<>();

    private SalishVillage() {
        // A slot appearing twice adds two settlers, but days keeps only the later rounds.
        for (VillageResidents.Resident resident : VillageResidents.of(Pxy887VillagePiece.plan())) {
            settlers.add(new Town.Settler(resident.slot(), resident.role(), resident.variant(), resident.seed(),
                    pos(resident.at())));
            days.put(resident.slot(), day(resident.rounds()));
        }
    }

    /** The village of the given level, or empty when it is not the pxy887 dimension or the village is not there. */
    public static Optional<SalishVillage> of(ServerLevel level) {
        // Only successful builds are stored, so a failed lookup is tried again on every call. The
        // map's weak keys let an unloaded level be dropped.
        var known = BUILT.get(level);
        if (known != null) {
            return Optional.of(known);
        }
        if (!level.dimension().equals(PXY887)) {
            return Optional.empty();
        }
        // Only an already loaded chunk is looked at, and the village structure must have started there.
        var chunk = level.getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(50), SectionPos.blockToSectionCoord(-95));
        var village = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(LanteaStructures.PXY887_VILLAGE_KEY);
        // The chunk holding (50, -95) is chunk (3, -6), since the block-to-section shift floors
        // -95 / 16. Either the chunk not being loaded or the structure not being registered yields
        // empty.
        if (chunk == null || village == null) {
            return Optional.empty();
        }
        var start = chunk.getStartForStructure(village);
        if (start == null || !start.isValid()) {
            return Optional.empty();
        }
        SalishVillage built = new SalishVillage();
        BUILT.put(level, built);
        return Optional.of(built);
    }

    @Override
    public BlockPos centre() {
        // This matches the x and z of the chunk looked up in of(), and y 75 lies within the
        // meadow's height band.
        return new BlockPos(50, 75, -95);
    }

    @Override
    public List<Town.Settler> settlers() {
        return settlers;
    }

    @Override
    public Optional<Town.Day> day(int place) {
        return Optional.ofNullable(days.get(place));
    }

    /** Whether a block lies on the village meadow. */
    @Override
    public boolean onTownGround(BlockPos pos) {
        if (pos.getY() < LOWEST || pos.getY() > HIGHEST) {
            return false;
        }
        // The half-block offset measures from the block's centre. Block (97, 75, -97) gives ex =
        // 51.5 / 52, so it is inside; block (98, 75, -97) gives 52.5 / 52, so it is outside. A
        // point exactly on the ellipse is outside.
        double ex = (pos.getX() + 0.5D - MEADOW_X) / MEADOW_RX;
        double ez = (pos.getZ() + 0.5D - MEADOW_Z) / MEADOW_RZ;
        return ex * ex + ez * ez < 1D;
    }

    private static BlockPos pos(VillageResidents.Spot spot) {
        return new BlockPos(spot.x(), spot.y(), spot.z());
    }

    private static Town.Day day(VillageResidents.Rounds rounds) {
        // Any letter other than n, e or w, including 's', faces south.
        Direction head = switch (rounds.bedHead()) {
            case 'n' -> Direction.NORTH;
            case 'e' -> Direction.EAST;
            case 'w' -> Direction.WEST;
            default -> Direction.SOUTH;
        };
        return new Town.Day(post(rounds.work()), pos(rounds.shade()), post(rounds.dusk()), pos(rounds.bed()),
                head, rounds.offset());
    }

    @Nullable
    private static Town.Post post(@Nullable VillageResidents.Post post) {
        // A missing post stays null. The look target is the centre of its block.
        return post == null ? null : new Town.Post(pos(post.stand()), Vec3.atCenterOf(pos(post.look())));
    }
}
