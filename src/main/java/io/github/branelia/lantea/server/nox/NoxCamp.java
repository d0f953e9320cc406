/*
 * Gives the server a view of the Nox camp once its structure has been generated, serving as a Town
 * for settlers and their daily rounds. of() finds the camp piece in the camp's chunk, but only if
 * that chunk is already loaded; it builds the camp from that piece's origin and caches it per
 * level. Every position the camp hands out is a camp-local CampLayout cell offset from that
 * origin. settlers() and day() both read CampRounds by the same index, a role's ordinal or a
 * place.
 */
package io.github.branelia.lantea.server.nox;

import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.nox.CampLayout;
import io.github.branelia.lantea.core.nox.CampRounds;
import io.github.branelia.lantea.core.nox.NoxDay;
import io.github.branelia.lantea.core.nox.NoxRole;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.people.Town;
import io.github.branelia.lantea.worldgen.nox.CampPiece;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

/**
 * The Nox's camp, once it has been generated.
 *
 * <p>The camp's origin is read from its generated structure piece and cached per level; each settler's
 * day is taken from {@link CampRounds}, offset by their place.
 */
public final class NoxCamp implements Town {

    /**
     * Weak keys let an unloaded level drop out of the cache. Only a camp that was found is stored,
     * so a miss is retried on every call.
     */
    private static final Map<ServerLevel, NoxCamp> BUILT = Collections.synchronizedMap(new WeakHashMap<>());

    private final BlockPos origin;
    private final List<Settler> settlers = new ArrayList<>();

    private NoxCamp(BlockPos origin) {
        this.origin = origin;
        for (NoxRole role : NoxRole.values()) {
            // CampRounds.ALL needs an entry for each NoxRole ordinal, or this get throws.
            CampRounds.Rounds on = CampRounds.ALL.get(role.ordinal());
            settlers.add(new Settler(role.ordinal(), role, 0, role.ordinal(), world(on.shade())));
        }
    }

    /** The camp, or nothing if this planet has no camp to read. */
    public static Optional<NoxCamp> of(ServerLevel level) {
        NoxCamp known = BUILT.get(level);
        if (known != null) {
            return Optional.of(known);
        }
        if (!level.dimension().equals(NoxSites.NOX)) {
            return Optional.empty();
        }
        Optional<Planet.Column> site = NoxSites.camp(level.getServer());
        if (site.isEmpty()) {
            return Optional.empty();
        }
        // Only a camp whose chunk is already loaded: asking otherwise would load or generate it.
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(site.get().x()),
                SectionPos.blockToSectionCoord(site.get().z()));
        // The registry lookup can return null, which the next check turns into an empty result.
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(LanteaStructures.NOX_CAMP_KEY);
        // A null chunk means the chunk is not loaded yet; the camp is read again on a later call.
        if (chunk == null || structure == null) {
            return Optional.empty();
        }
        StructureStart start = chunk.getStartForStructure(structure);
        if (start == null || !start.isValid()) {
            return Optional.empty();
        }
        // Only the first CampPiece is used; a start with none gives no camp and nothing is cached.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof CampPiece camp) {
                NoxCamp found = new NoxCamp(camp.origin());
                BUILT.put(level, found);
                return Optional.of(found);
            }
        }
        return Optional.empty();
    }

    @Override
    public BlockPos centre() {
        // One block above the origin.
        return origin.above();
    }

    @Override
    public List<Settler> settlers() {
        return settlers;
    }

    @Override
    public Optional<Day> day(int place) {
        // Any place outside CampRounds.ALL, such as -1, has no day.
        if (place < 0 || place >= CampRounds.ALL.size()) {
            return Optional.empty();
        }
        CampRounds.Rounds on = CampRounds.ALL.get(place);
        CampLayout.Cell hut = CampLayout.HUTS.get(on.hut());
        // The bed's head direction comes from the hut's layout.
        int[] head = CampLayout.headToward(hut);
        // Direction.fromDelta gives null for a delta that is not a single axis step, such as {1,1}
        // or {0,0}, and NORTH is used instead.
        Direction bedHead = Direction.fromDelta(head[0], 0, head[1]);
        return Optional.of(new Day(post(on.work()), world(on.shade()), post(on.dusk()),
                world(on.bed()), bedHead == null ? Direction.NORTH : bedHead,
                NoxDay.RHYTHM.offset(place * 2654435769L)));
    }

    @Override
    public boolean onTownGround(BlockPos pos) {
        // The height must lie within one block of the origin's Y plus one; with an origin at Y 64,
        // that accepts Y 64 to 66. CampLayout must also mark the local X and Z open.
        return Math.abs(pos.getY() - origin.getY() - 1) <= 1
                && CampLayout.open(pos.getX() - origin.getX(), pos.getZ() - origin.getZ());
    }

    /** A camp-local cell as a world position. */
    public BlockPos world(CampLayout.Cell cell) {
        return origin.offset(cell.x(), cell.y(), cell.z());
    }

    @Nullable
    private Post post(@Nullable CampRounds.Post post) {
        // A round with no post at a given time, such as no dusk post, gives a null post in its
        // Day.
        if (post == null) {
            return null;
        }
        return new Post(world(post.stand()), Vec3.atCenterOf(world(post.look())));
    }
}
