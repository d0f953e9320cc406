package io.github.branelia.lantea.core.abydos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The daily rounds: where every resident is at each part of the day. A pure plan, deterministic over
 * the layout and the resident (see {@link AbydonianDay} for the clock offset).
 *
 * <p>Each resident gets a work post (children none), a shade cell (their own spot in the house), a
 * dusk spot beside a brazier, a bed and the direction of its head.</p>
 *
 * <p>Each spot is a stand-and-look pair: a free cell to stand on beside the place, plus the cell
 * being looked at. Spots are granted one to a person, so nobody stands on another.</p>
 */
public final class NagadaRounds {

    /** Where a resident stands and the cell they face. */
    public record Spot(NagadaLayout.Cell stand, NagadaLayout.Cell look) {
    }

    /**
     * One resident's whole day: the work post (children have none), the shade, the dusk gathering,
     * the bed and its head, and the clock offset.
     */
    public record Rounds(Spot work, NagadaLayout.Cell shade, Spot dusk, NagadaLayout.Cell bed,
                         NagadaLayout.Facing bedHead, int offset) {
    }

    private static final NagadaLayout.Kind[] MATS = {NagadaLayout.Kind.BROWN_CARPET, NagadaLayout.Kind.WHITE_CARPET,
            NagadaLayout.Kind.RED_CARPET};
    private final NagadaLayout town;
    private final Set<NagadaLayout.Cell> takenAtWork = new HashSet<>();
    private final Set<NagadaLayout.Cell> takenAtDusk = new HashSet<>();
    private final Set<NagadaLayout.Cell> takenBeds = new HashSet<>();

    private NagadaRounds(NagadaLayout town) {
        this.town = town;
    }

    /** The rounds of every resident, by slot. */
    public static Map<Integer, Rounds> of(NagadaLayout town, List<NagadaResidents.Resident> residents) {
        // Each call gets a new planner, so the taken sets start empty. Residents are served in
        // list order, and earlier ones get first pick of work, dusk and bed cells.
        NagadaRounds rounds = new NagadaRounds(town);
        Map<Integer, Rounds> days = new HashMap<>();
        for (NagadaResidents.Resident resident : residents) {
            days.put(resident.slot(), rounds.day(resident));
        }
        return days;
    }

    private Rounds day(NagadaResidents.Resident resident) {
        // Each resident has its own stream, but the taken sets are shared, so the results still
        // depend on who came before.
        Random random = new Random(resident.seed() ^ 0xda11L);
        NagadaLayout.House house = town.houses().get(resident.house());
        // Work draws from the same stream before dusk does, and children draw nothing here.
        // Swapping the two calls changes every dusk spot.
        Spot work = resident.role().child() ? null : work(resident, house, random);
        Spot dusk = dusk(house, random);
        NagadaLayout.Cell bed = bed(house, resident.spot());
        return new Rounds(work, resident.spot(), dusk, bed, bedHead(house, bed), AbydonianDay.offset(resident.seed()));
    }

    /** The place of business, as the trade suggests and the house affords. */
    private Spot work(NagadaResidents.Resident resident, NagadaLayout.House house, Random random) {
        // Any branch may yield null when nothing is free. Only the woman and the stall townsman
        // fall back to the well.
        return switch (resident.role()) {
            case KASUF -> atWell(random);
            case POTTER -> inHouse(house, random, NagadaLayout.Kind.DECORATED_POT, NagadaLayout.Kind.TERRACOTTA,
                    NagadaLayout.Kind.CAULDRON);
            case MINER -> atGate(random);
            case WATER_CARRIER -> atWell(random);
            case WOMAN -> {
                if (house.use() == NagadaLayout.Use.WEAVER || house.use() == NagadaLayout.Use.ELDER) {
                    Spot loom = inHouse(house, random, NagadaLayout.Kind.LOOM);
                    if (loom != null) {
                        yield loom;
                    }
                }
                // The coin is tossed only for a woman of an ordinary home.
                if (house.use() == NagadaLayout.Use.HOME && random.nextBoolean()) {
                    Spot home = inHouse(house, random, NagadaLayout.Kind.CAULDRON, NagadaLayout.Kind.DECORATED_POT,
                            NagadaLayout.Kind.BARREL);
                    if (home != null) {
                        yield home;
                    }
                }
                yield atWell(random); // a woman at the village well.
            }
            default -> { // the townsmen
                if (house.use() == NagadaLayout.Use.BAKERY) {
                    yield inHouse(house, random, NagadaLayout.Kind.SMOKER);
                }
                if (house.use() == NagadaLayout.Use.STORE) {
                    yield inHouse(house, random, NagadaLayout.Kind.BARREL, NagadaLayout.Kind.HAY);
                }
                Spot stall = atStall(random);
                yield stall != null ? stall : atWell(random); // no free stall: the well.
            }
        };
    }

    /** A spot beside one of the given trade blocks inside the house. */
    private Spot inHouse(NagadaLayout.House house, Random random, NagadaLayout.Kind... kinds) {
        List<NagadaLayout.Cell> things = new ArrayList<>();
        for (var entry : town.blocks().entrySet()) {
            NagadaLayout.Cell cell = entry.getKey();
            if (cell.y() == 0 && inside(house, cell) && is(entry.getValue().kind(), kinds)) {
                things.add(cell);
            }
        }
        return besideOneOf(things, 1, random, takenAtWork);
    }

    /** A free spot near the well, facing it. */
    private Spot atWell(Random random) {
        return beside(NagadaLayout.WELL, 3, random, takenAtWork, NagadaLayout.WELL);
    }

    /** The gate: the hands gather around a point three blocks off it towards lower z, facing the gate. */
    private Spot atGate(Random random) {
        NagadaLayout.Cell gate = town.gate();
        // The stand area is centred three blocks towards lower z of the gate, while the look stays
        // on the gate itself.
        return beside(new NagadaLayout.Cell(gate.x(), 0, gate.z() - 3), 3, random, takenAtWork, gate);
    }

    /** A market counter: a barrel or a hay bale under a decorated pot on the walkway. */
    private Spot atStall(Random random) {
        List<NagadaLayout.Cell> counters = new ArrayList<>();
        for (var entry : town.blocks().entrySet()) {
            NagadaLayout.Cell cell = entry.getKey();
            NagadaLayout.Block above = town.blocks().get(new NagadaLayout.Cell(cell.x(), 1, cell.z()));
            // A counter is a barrel or hay at ground level with a decorated pot directly above it,
            // on a walkway cell.
            if (cell.y() == 0 && is(entry.getValue().kind(), NagadaLayout.Kind.BARREL, NagadaLayout.Kind.HAY)
                    && above != null && above.kind() == NagadaLayout.Kind.DECORATED_POT
                    && town.walkway(cell.x(), cell.z())) {
                counters.add(cell);
            }
        }
        return besideOneOf(counters, 1, random, takenAtWork);
    }

    /** A brazier inside the house, else the street brazier nearest the door. */
    private Spot dusk(NagadaLayout.House house, Random random) {
        List<NagadaLayout.Cell> own = new ArrayList<>();
        List<NagadaLayout.Cell> streets = new ArrayList<>();
        // Braziers inside other houses count neither as this house's own nor as street braziers.
        for (NagadaLayout.Cell fire : town.braziers()) {
            if (inside(house, fire)) {
                own.add(fire);
            } else if (!inAnyHouse(fire)) {
                streets.add(fire);
            }
        }
        if (!own.isEmpty()) {
            // The reach is two inside the house and three on the street.
            Spot hearth = besideOneOf(own, 2, random, takenAtDusk);
            if (hearth != null) {
                return hearth;
            }
        }
        NagadaLayout.Cell door = house.door();
        // Ties in distance from the door break by x and then z, so the order does not depend on
        // the order the braziers are listed in.
        streets.sort(Comparator.comparingInt((NagadaLayout.Cell fire) ->
                        Math.abs(fire.x() - door.x()) + Math.abs(fire.z() - door.z()))
                .thenComparingInt(NagadaLayout.Cell::x).thenComparingInt(NagadaLayout.Cell::z));
        for (NagadaLayout.Cell fire : streets) {
            Spot spot = beside(fire, 3, random, takenAtDusk, fire);
            if (spot != null) {
                return spot;
            }
        }
        return null;
    }

    /**
     * The bed: the house's free carpet with nothing above it, lowest x then lowest z first, each taken
     * by one person only. Without a free carpet the resident's own spot serves.
     */
    private NagadaLayout.Cell bed(NagadaLayout.House house, NagadaLayout.Cell fallback) {
        List<NagadaLayout.Cell> mats = new ArrayList<>();
        for (var entry : town.blocks().entrySet()) {
            NagadaLayout.Cell cell = entry.getKey();
            if (cell.y() == 0 && inside(house, cell) && is(entry.getValue().kind(), MATS)
                    && !town.blocks().containsKey(new NagadaLayout.Cell(cell.x(), 1, cell.z()))
                    && !takenBeds.contains(cell)) {
                mats.add(cell);
            }
        }
        mats.sort(Comparator.comparingInt(NagadaLayout.Cell::x).thenComparingInt(NagadaLayout.Cell::z));
        NagadaLayout.Cell bed = mats.isEmpty() ? fallback : mats.get(0);
        // The fallback is marked taken as well. It is the resident's own spot, which only that
        // resident holds.
        takenBeds.add(bed);
        return bed;
    }

    /** The head of the bed: towards the room's farther side. */
    private NagadaLayout.Facing bedHead(NagadaLayout.House house, NagadaLayout.Cell bed) {
        // A bed by the west or east inner wall points its head along z, otherwise along x, towards
        // the farther end. With minZ 0, maxZ 10 and the bed at z 2, 2 > 8 fails, so the head faces
        // SOUTH. Ties give SOUTH or EAST.
        boolean byWestOrEast = bed.x() == house.minX() + 1 || bed.x() == house.maxX() - 1;
        if (byWestOrEast) {
            return bed.z() - house.minZ() > house.maxZ() - bed.z() ? NagadaLayout.Facing.NORTH
                    : NagadaLayout.Facing.SOUTH;
        }
        return bed.x() - house.minX() > house.maxX() - bed.x() ? NagadaLayout.Facing.WEST : NagadaLayout.Facing.EAST;
    }

    /** A free spot beside one of the candidate cells, tried in a seeded random order. */
    private Spot besideOneOf(List<NagadaLayout.Cell> things, int reach, Random random, Set<NagadaLayout.Cell> taken) {
        List<NagadaLayout.Cell> order = new ArrayList<>(things);
        // The candidates come from a map walk. Sorting them before the shuffle makes the pick
        // independent of arrival order, so the same seed gives the same spot.
        order.sort(Comparator.comparingInt(NagadaLayout.Cell::x).thenComparingInt(NagadaLayout.Cell::z));
        Collections.shuffle(order, random);
        for (NagadaLayout.Cell thing : order) {
            Spot spot = beside(thing, reach, random, taken, thing);
            if (spot != null) {
                return spot;
            }
        }
        return null;
    }

    /**
     * A free standable cell inside the square around the thing, the nearest ring first.
     */
    private Spot beside(NagadaLayout.Cell at, int reach, Random random, Set<NagadaLayout.Cell> taken,
                        NagadaLayout.Cell look) {
        List<NagadaLayout.Cell> free = new ArrayList<>();
        // The square holds (2 * reach + 1)² cells less the centre, which is 48 for reach 3.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                NagadaLayout.Cell cell = new NagadaLayout.Cell(at.x() + dx, 0, at.z() + dz);
                if ((dx != 0 || dz != 0) && standable(cell) && !taken.contains(cell)) {
                    free.add(cell);
                }
            }
        }
        if (free.isEmpty()) {
            return null;
        }
        Collections.shuffle(free, random);
        // List.sort is stable, so cells stay shuffled within each ring and the nearest ring wins,
        // Chebyshev distance 1 before 2 before 3.
        free.sort(Comparator.comparingInt(c -> Math.max(Math.abs(c.x() - at.x()), Math.abs(c.z() - at.z()))));
        NagadaLayout.Cell stand = free.get(0);
        // The work, dusk and bed sets are separate, so one cell can hold one person at work and
        // another at dusk.
        taken.add(stand);
        return new Spot(stand, look);
    }

    /** A cell in town with air to stand in and a floor that is not water underneath. */
    boolean standable(NagadaLayout.Cell cell) {
        NagadaLayout.Block floor = town.blocks().get(new NagadaLayout.Cell(cell.x(), -1, cell.z()));
        Predicate<NagadaLayout.Cell> open = c -> !town.blocks().containsKey(c);
        return town.inTown(cell.x(), cell.z()) && floor != null && floor.kind() != NagadaLayout.Kind.WATER
                && open.test(cell) && open.test(new NagadaLayout.Cell(cell.x(), 1, cell.z()));
    }

    /**
     * The bounds are strict, so the house's outer ring counts as outside.
     */
    private static boolean inside(NagadaLayout.House house, NagadaLayout.Cell cell) {
        return cell.x() > house.minX() && cell.x() < house.maxX()
                && cell.z() > house.minZ() && cell.z() < house.maxZ();
    }

    private boolean inAnyHouse(NagadaLayout.Cell cell) {
        for (NagadaLayout.House house : town.houses()) {
            if (inside(house, cell)) {
                return true;
            }
        }
        return false;
    }

    private static boolean is(NagadaLayout.Kind kind, NagadaLayout.Kind... kinds) {
        for (NagadaLayout.Kind k : kinds) {
            if (k == kind) {
                return true;
            }
        }
        return false;
    }
}
