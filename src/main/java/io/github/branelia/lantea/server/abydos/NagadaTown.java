package io.github.branelia.lantea.server.abydos;

import io.github.branelia.lantea.core.abydos.NagadaLayout;
import io.github.branelia.lantea.core.abydos.NagadaResidents;
import io.github.branelia.lantea.core.abydos.NagadaRounds;
import io.github.branelia.lantea.core.abydos.NagadaTurn;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.people.Town;
import io.github.branelia.lantea.worldgen.abydos.NagadaPiece;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
 * The town of the placed Nagada piece: the seed-derived {@link NagadaLayout} turned into the town model, with layout
 * cells mapped onto the positions the generator turned them to. Derived from the placed piece, not stored.
 */
public final class NagadaTown implements Town {

    /** Found towns per level, so {@link #of} does not walk the start's pieces on every call. Weak-keyed so a level
     * can be collected; only found towns are kept, so an empty answer is never remembered. */
    private static final Map<ServerLevel, NagadaTown> BUILT =
            Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private final BlockPos origin;
    private final int turns;
    private final NagadaLayout plan;
    private final List<Settler> settlers = new ArrayList<>();
    private final Map<Integer, Day> days = new java.util.HashMap<>();   // keyed by work post
    private final Set<BlockPos> barrels = new HashSet<>();

    private NagadaTown(NagadaPiece piece) {
        this.origin = piece.origin();
        this.turns = piece.turns();
        // The plan and the residents both come from the piece's seed, so the same placed piece
        // always yields the same town.
        this.plan = NagadaPiece.plan(piece.seed());
        List<NagadaResidents.Resident> residents = NagadaResidents.of(plan, piece.seed());
        for (NagadaResidents.Resident resident : residents) {
            // world() reads origin and turns, which are assigned above before any cell is mapped.
            settlers.add(new Settler(resident.slot(), resident.role(), resident.variant(), resident.seed(), world(resident.spot())));
        }
        NagadaRounds.of(plan, residents).forEach((post, rounds) -> days.put(post, day(rounds)));
        plan.blocks().forEach((cell, block) -> {
            // Only BARREL cells are recorded. ownBarrel matches exact world positions, so a barrel
            // moved to another block no longer counts.
            if (block.kind() == NagadaLayout.Kind.BARREL) {
                barrels.add(world(cell));
            }
        });
    }

    /** The town of this Abydos, if the structure start's chunk is loaded and holds a Nagada piece.
     * Found answers are kept: a town is built once per level. */
    public static Optional<NagadaTown> of(ServerLevel level) {
        // The cache is checked before the dimension. Only Abydos levels are ever cached, so a hit
        // implies Abydos.
        NagadaTown known = BUILT.get(level);
        if (known != null) {
            return Optional.of(known);
        }
        if (!level.dimension().equals(AbydosSites.ABYDOS)) {
            return Optional.empty();
        }
        // Only an already loaded chunk is read; nothing is loaded here.
        Optional<Planet.Column> centre = AbydosSites.nagada(level.getServer());
        if (centre.isEmpty()) {
            return Optional.empty();
        }
        // getChunkNow gives null for an unloaded chunk. The empty answer is not cached, so a later
        // call tries again.
        LevelChunk chunk = level.getChunkSource().getChunkNow(SectionPos.blockToSectionCoord(centre.get().x()),
                SectionPos.blockToSectionCoord(centre.get().z()));
        // The registry lookup can give null when the structure is not registered; this is handled
        // as not found.
        Structure nagada = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(LanteaStructures.NAGADA_KEY);
        if (chunk == null || nagada == null) {
            return Optional.empty();
        }
        StructureStart start = chunk.getStartForStructure(nagada);
        if (start == null || !start.isValid()) {
            return Optional.empty();
        }
        // The first Nagada piece in the start is the one used. A start with none gives empty and
        // is not cached.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof NagadaPiece built) {
                NagadaTown town = new NagadaTown(built);
                BUILT.put(level, town);
                return Optional.of(town);
            }
        }
        return Optional.empty();
    }

    @Override
    public List<Settler> settlers() {
        return settlers;
    }

    @Override
    public Optional<Day> day(int workPost) {
        return Optional.ofNullable(days.get(workPost));
    }

    @Override
    public BlockPos centre() {
        return origin;
    }

    /** Whether this is one of the town's own barrels. */
    public boolean ownBarrel(BlockPos pos) {
        return barrels.contains(pos);
    }

    /** A layout cell, in the world the generator put it. */
    public BlockPos world(NagadaLayout.Cell cell) {
        // Rotates the layout offset by the piece's quarter turns before adding the origin; y is
        // not rotated.
        int[] turned = NagadaTurn.turn(cell.x(), cell.z(), turns);
        return origin.offset(turned[0], cell.y(), turned[1]);
    }

    /** A layout facing, in the world compass. */
    public Direction direction(NagadaLayout.Facing facing) {
        // Any facing other than NORTH, EAST or WEST becomes SOUTH.
        Direction direction = facing == NagadaLayout.Facing.NORTH ? Direction.NORTH
                : facing == NagadaLayout.Facing.EAST ? Direction.EAST
                : facing == NagadaLayout.Facing.WEST ? Direction.WEST : Direction.SOUTH;
        // One clockwise step per quarter turn: with turns 3, NORTH becomes WEST.
        for (int i = 0; i < turns; i++) {
            direction = direction.getClockWise();
        }
        return direction;
    }

    @Override
    public boolean onTownGround(BlockPos pos) {
        // Within one block of the origin's height, and inside the plan once turned back into layout coordinates.
        if (Math.abs(pos.getY() - origin.getY()) > 1) {
            return false;
        }
        // Turning by -turns undoes the generator's turn, so the offset is checked in layout
        // coordinates.
        int[] unturned = NagadaTurn.turn(pos.getX() - origin.getX(), pos.getZ() - origin.getZ(), -turns);
        return this.plan.inTown(unturned[0], unturned[1]);
    }

    private Day day(NagadaRounds.Rounds rounds) {
        return new Day(post(rounds.work()), world(rounds.shade()), post(rounds.dusk()), world(rounds.bed()),
                direction(rounds.bedHead()), rounds.offset());
    }

    /** A stop: where to stand, and the ground-level cell to look at; null without a spot. */
    @Nullable
    private Post post(NagadaRounds.Spot spot) {
        // A missing spot gives a null post, so a Day may hold a null work or dusk stop.
        if (spot == null) {
            return null;
        }
        NagadaLayout.Cell look = spot.look();
        // The look target is forced to layout height 0 and aimed at the block's centre, whatever
        // height the spot's look cell has.
        return new Post(world(spot.stand()), Vec3.atCenterOf(world(new NagadaLayout.Cell(look.x(), 0, look.z()))));
    }
}
