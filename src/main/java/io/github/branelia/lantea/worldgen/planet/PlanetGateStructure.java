package io.github.branelia.lantea.worldgen.planet;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.galaxy.GateHouse;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.galaxy.PlanetAddresses;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * The shared base of a planet's gate structure. The site comes from {@link GateSites}, the
 * footprint and the piece from the subclass; the structure starts only in the chunk that holds
 * the origin of the footprint.
 */
public abstract class PlanetGateStructure extends Structure {

    /**
     * Sample points under the footprint, as fractions of its half base, where the ground is read
     * to find the floor.
     */
    private static final double[][] UNDER_THE_BASE = {
        {0, 0}, {-0.9, -0.9}, {0.9, -0.9}, {-0.9, 0.9}, {0.9, 0.9},
        {0, -0.9}, {0, 0.9}, {-0.9, 0}, {0.9, 0},
        {-0.45, -0.45}, {0.45, -0.45}, {-0.45, 0.45}, {0.45, 0.45},
        {0, 1.2}, {-0.15, 1.35}, {0.15, 1.35}
    };

    private final String planet;

    protected PlanetGateStructure(StructureSettings settings, String planet) {
        super(settings);
        this.planet = planet;
    }

    /** The id of the planet this structure builds the gate of. */
    public String planet() {
        return this.planet;
    }

    /** The footprint of the build. */
    public abstract GateHouse house();

    /** The piece that is the structure, from the spot and address found for it. */
    protected abstract StructurePiece piece(BlockPos at, GateId planet, GateAddress address);

    @Override
    protected final Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        Optional<Planet> planet = PlanetLoader.current().byId(this.planet);
        Optional<Planet.Gate> gate = planet.flatMap(Planet::gate);
        Optional<Planet.Column> column = gate.flatMap(Planet.Gate::column);
        // The gate is present whenever the column is, since the column is read through it.
        if (planet.isEmpty() || column.isEmpty()) return Optional.empty();

        // The site is searched once and shared; only the chunk holding the footprint's origin starts it.
        GateHouse house = house();
        // The cache is shared with KeepClearPlacement under seed, planet and column. The footprint
        // passed here is used only if this call runs the search first.
        Planet.Column site = GateSites.gate(context.seed(), this.planet, column.get(), house,
            context.chunkGenerator(), context.heightAccessor(), context.randomState());
        int x = house.originX(site);
        int z = house.originZ(site);
        // Every candidate chunk reaches the same site, but only the one chunk holding the
        // footprint's origin goes on, so the gate starts once.
        if (SectionPos.blockToSectionCoord(x) != context.chunkPos().x
            || SectionPos.blockToSectionCoord(z) != context.chunkPos().z) return Optional.empty();

        // The floor is read around the footprint's origin, not around the site column.
        int floor = this.floorAt(context.chunkGenerator(), context.heightAccessor(), context.randomState(), x, z);
        BlockPos origin = new BlockPos(x, floor, z);
        Planet resolved = planet.get();
        // The address worked out for this seed, or else the one the planet gives its gate.
        GateAddress address = PlanetAddresses.of(resolved, context.seed(), LanteaConfig.planetAddressesRandom())
            .orElse(gate.get().address());
        // A planet with a gate column but no gate id throws here.
        GateId id = resolved.gateId().orElseThrow();
        return Optional.of(new GenerationStub(origin, builder -> builder.addPiece(piece(origin, id, address))));
    }

    /**
     * The height of the ground the foundations stand on, for this structure's footprint.
     */
    public int floorAt(ChunkGenerator generator, LevelHeightAccessor heights, RandomState random, int x, int z) {
        // Measured with the subclass's footprint.
        return floor(generator, heights, random, house(), x, z);
    }

    /**
     * The highest surface under the sample points of the footprint, at least one above the
     * bottom of the world.
     */
    public static int floor(ChunkGenerator generator, LevelHeightAccessor heights, RandomState random,
            GateHouse house, int x, int z) {
        int[] columns = new int[UNDER_THE_BASE.length];
        for (int i = 0; i < columns.length; i++) {
            // Example: a half base of 10 turns (0.9, -0.9) into offset (9, -9), and (0.15, 1.35)
            // into (2, 14). The last three points reach past the base on the +z side.
            int px = x + (int) Math.round(UNDER_THE_BASE[i][0] * house.halfBase());
            int pz = z + (int) Math.round(UNDER_THE_BASE[i][1] * house.halfBase());
            columns[i] = generator.getFirstOccupiedHeight(px, pz, Heightmap.Types.WORLD_SURFACE_WG, heights, random);
        }
        // The fallback of 0 never applies, since the array is never empty. With a bottom of -64
        // the floor is at least -63.
        return Math.max(Arrays.stream(columns).max().orElse(0), heights.getMinBuildHeight() + 1);
    }

    /** The registered gate structure of the given planet, if any. */
    public static Optional<PlanetGateStructure> of(RegistryAccess access, String planet) {
        // If several registered structures name the same planet, the first the registry yields is
        // returned.
        return access.registryOrThrow(Registries.STRUCTURE).stream()
            .filter(PlanetGateStructure.class::isInstance)
            .map(PlanetGateStructure.class::cast)
            .filter(structure -> structure.planet().equals(planet))
            .findFirst();
    }
}
