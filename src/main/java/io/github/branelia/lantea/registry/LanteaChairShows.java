/*
 * Defines the resource locations, all in the "lantea" namespace, that name the control chair's
 * shows, and registers each one with ChairShows. Static views are registered with FOCUSED power
 * and no length. Timed shows are registered with a tick length and a power cost, and some also get
 * a gate or a draw function. atomGroup maps a show id to its position among the finer atom views.
 * register also attaches a server-stop listener that clears BranchStrain.
 */
package io.github.branelia.lantea.registry;

import io.github.branelia.lantea.api.chair.ChairShows;
import io.github.branelia.lantea.core.chair.AlteransRecord;
import io.github.branelia.lantea.core.chair.BridgeShow;
import io.github.branelia.lantea.core.chair.ChairPower;
import io.github.branelia.lantea.core.chair.FirstHeatShow;
import io.github.branelia.lantea.core.chair.FirstLightShow;
import io.github.branelia.lantea.core.chair.GravitationalWaveShow;
import io.github.branelia.lantea.core.chair.HigherDimensionsShow;
import io.github.branelia.lantea.core.chair.IntergalacticBridgeShow;
import io.github.branelia.lantea.core.chair.MeltingPointShow;
import io.github.branelia.lantea.core.chair.NaquadahShow;
import io.github.branelia.lantea.core.chair.OriginShow;
import io.github.branelia.lantea.core.chair.ParallelRealitiesShow;
import io.github.branelia.lantea.core.chair.VacuumDecayShow;
import io.github.branelia.lantea.core.chair.ZpmShow;
import io.github.branelia.lantea.server.chair.BranchStrain;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** The chair's shows, and them alone. */
public final class LanteaChairShows {
    public static final ResourceLocation STAR_MAP = id("star_map");
    public static final ResourceLocation PEGASUS = id("pegasus");
    public static final ResourceLocation ATOMS = id("atoms");

    /** The finer views of the atoms; {@link #atomGroup} gives a show's index among them. */
    public static final ResourceLocation[] ATOM_GROUPS = {id("atoms_first_shell"), id("atoms_outer_shells"),
            id("atoms_metals_between"), id("atoms_buried_shell"), id("atoms_made")
    };
    public static final ResourceLocation IDA = id("ida");

    public static final ResourceLocation BRIDGE = id("bridge");
    public static final ResourceLocation INTERGALACTIC_BRIDGE = id("intergalactic_bridge");

    public static final ResourceLocation ZPM = id("zpm");

    public static final ResourceLocation NAQUADAH = id("naquadah");

    public static final ResourceLocation MELTING_POINT = id("melting_point");

    public static final ResourceLocation VACUUM_DECAY = id("vacuum_decay");

    public static final ResourceLocation FIRST_LIGHT = id("first_light");

    public static final ResourceLocation GRAVITATIONAL_WAVES = id("gravitational_waves");

    public static final ResourceLocation HIGHER_DIMENSIONS = id("higher_dimensions");

    public static final ResourceLocation PARALLEL_REALITIES = id("parallel_realities");
    public static final ResourceLocation PARALLEL_REALITIES_TORN = id("parallel_realities_torn");

    public static final ResourceLocation ORIGIN = id("before_the_beginning");

    public static final ResourceLocation ALTERANS = id("alterans");

    public static final ResourceLocation FIRST_HEAT = id("first_heat");

    private LanteaChairShows() {
    }

    /**
     * The index of the given show in {@link #ATOM_GROUPS}, or -1 if it is none of them.
     */
    public static int atomGroup(final ResourceLocation show) {
        // This is a linear scan using equals. atoms_metals_between gives 2, while ATOMS itself
        // gives -1 because it is not in the array. A null argument also gives -1, since
        // equals(null) is false.
        for (var group = 0; group < ATOM_GROUPS.length; group++) {
            if (ATOM_GROUPS[group].equals(show)) {
                return group;
            }
        }
        return -1;
    }

    private static ResourceLocation id(final String path) {
        // tryBuild returns null for a path that is not a valid resource path. requireNonNull turns
        // that into an exception while the class is being initialized, so a bad constant fails at
        // once instead of registering a null id.
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", path));
    }

    /**
     * Views and timed shows go through different ChairShows methods: registerView takes only a
     * power level, while register also takes the show's length in ticks.
     */
    public static void register() {
        ChairShows.registerView(STAR_MAP, ChairPower.FOCUSED);
        ChairShows.registerView(PEGASUS, ChairPower.FOCUSED);
        ChairShows.registerView(ATOMS, ChairPower.FOCUSED);
        // Each finer atom view is registered as a view of its own, alongside the main ATOMS view.
        for (final var group : ATOM_GROUPS) {
            ChairShows.registerView(group, ChairPower.FOCUSED);
        }
        ChairShows.registerView(IDA, ChairPower.FOCUSED);
        ChairShows.register(BRIDGE, BridgeShow.TICKS, ChairPower.SHOW);
        ChairShows.register(INTERGALACTIC_BRIDGE, IntergalacticBridgeShow.TICKS, ChairPower.SHOW);
        ChairShows.register(ZPM, ZpmShow.TICKS, ChairPower.SHOW);
        ChairShows.register(NAQUADAH, NaquadahShow.TICKS, ChairPower.SHOW);
        ChairShows.register(MELTING_POINT, MeltingPointShow.TICKS, ChairPower.SHOW);
        ChairShows.register(VACUUM_DECAY, VacuumDecayShow.TICKS, ChairPower.SHOW);
        ChairShows.register(FIRST_LIGHT, FirstLightShow.TICKS, ChairPower.SHOW);
        ChairShows.register(GRAVITATIONAL_WAVES, GravitationalWaveShow.TICKS, ChairPower.SHOW);
        ChairShows.register(HIGHER_DIMENSIONS, HigherDimensionsShow.TICKS, ChairPower.SHOW);
        // Both parallel-reality variants are charged ParallelRealitiesShow.EU_PER_TICK instead of
        // ChairPower.SHOW, but each has its own length (TICKS and TORN_TICKS).
        ChairShows.register(PARALLEL_REALITIES, ParallelRealitiesShow.TICKS, ParallelRealitiesShow.EU_PER_TICK);
        ChairShows.register(PARALLEL_REALITIES_TORN, ParallelRealitiesShow.TORN_TICKS, ParallelRealitiesShow.EU_PER_TICK);
        // The BranchStrain gate is attached only to the untorn show, and the torn variant gets a
        // draw function instead.
        ChairShows.gate(PARALLEL_REALITIES, new BranchStrain());
        // Dividing by 20.0 converts game ticks to seconds at Minecraft's 20 ticks per second, in
        // floating point so fractions survive; tick 30 becomes 1.5.
        ChairShows.draw(PARALLEL_REALITIES_TORN, tick -> ParallelRealitiesShow.tornDraw(tick / 20.0));
        ChairShows.register(ORIGIN, OriginShow.TICKS, ChairPower.SHOW);
        // ORIGIN uses the same tick-to-seconds conversion for its draw function.
        ChairShows.draw(ORIGIN, tick -> OriginShow.draw(tick / 20.0));
        ChairShows.register(FIRST_HEAT, FirstHeatShow.TICKS, ChairPower.SHOW);
        ChairShows.register(ALTERANS, AlteransRecord.TICKS, 4096);
        // Branch strain is forgotten once the server stops.
        NeoForge.EVENT_BUS.addListener((final ServerStoppedEvent server) -> BranchStrain.forget());
    }
}
