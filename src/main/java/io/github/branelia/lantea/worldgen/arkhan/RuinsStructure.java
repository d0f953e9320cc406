/*
 * Places the ruins in the one chunk that holds the ruins column that RuinsSites reports for this
 * chunk generator, and nowhere else. The ruins are anchored on that column at a floor fitted to
 * the ruins footing. The gate position is worked back from the anchor by subtracting the ruins
 * offset, and the jumper clearing is placed relative to that gate. One stub then adds four pieces
 * that share these positions: the ruins, the path, the road and the clearing.
 */
package io.github.branelia.lantea.worldgen.arkhan;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.arkhan.RuinsLayout;
import io.github.branelia.lantea.core.arkhan.SiteLayout;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.planet.PlanetGateStructure;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Ark'han ruins with the path and road from the gate and the jumper clearing.
 * Generates only in the chunk that holds the ruins site; {@link SitePlacement}
 * keeps the settlement out of the clearing.
 */
public final class RuinsStructure extends Structure {

    /**
     * The structure keeps no fields of its own, so the codec carries only the common structure
     * settings.
     */
    public static final MapCodec<RuinsStructure> CODEC = simpleCodec(RuinsStructure::new);

    public RuinsStructure(final StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(final GenerationContext context) {
        final var site = RuinsSites.of(context.chunkGenerator());

        // With no ruins column for this generator, no chunk ever starts the ruins.
        if (site.isEmpty()) {
            return Optional.empty();
        }

        final Planet.Column column = site.get();

        // A block coordinate maps to its chunk by a floor shift of four (x 37 goes to chunk 2, x
        // -1 to chunk -1), so exactly one chunk passes both tests and the structure is started
        // once.
        if (SectionPos.blockToSectionCoord(column.x()) != context.chunkPos().x
                || SectionPos.blockToSectionCoord(column.z()) != context.chunkPos().z) {
            return Optional.empty();
        }

        final int y = PlanetGateStructure.floor(
                context.chunkGenerator(), context.heightAccessor(), context.randomState(),
                RuinsLayout.FOOTING, column.x(), column.z());

        final BlockPos anchor = new BlockPos(column.x(), y, column.z());
        // The gate takes the anchor's floor height rather than a height of its own; both way
        // pieces measure their offsets from it.
        final BlockPos gate = new BlockPos(
                column.x() - SiteLayout.RUINS.x(), y, column.z() - SiteLayout.RUINS.z());
        // The clearing's middle, height included, is fitted to its own ground at the gate plus the
        // jumper offset, independent of the ruins floor.
        final BlockPos clearing = JumperClearingPiece.middle(
                context.chunkGenerator(), context.heightAccessor(), context.randomState(),
                gate.getX() + SiteLayout.JUMPER.x(), gate.getZ() + SiteLayout.JUMPER.z());

        // The stub sits at the anchor, and the builder adds the pieces in this order.
        return Optional.of(new GenerationStub(anchor, builder -> {
            builder.addPiece(new RuinsPiece(anchor));
            builder.addPiece(new WayPiece(gate, WayPiece.Way.PATH));
            builder.addPiece(new WayPiece(gate, WayPiece.Way.ROAD));
            builder.addPiece(new JumperClearingPiece(clearing));
        }));
    }

    @Override
    public StructureType<?> type() {
        return LanteaStructures.ARKHAN_RUINS.get();
    }
}
