/*
 * Builds the resident roster for a village plan, giving each resident a role, a home house and a
 * set of daily rounds: a work post, an indoor shade spot, a dusk spot by a fire, and a bed. `of`
 * walks `HOMES` house by house and calls `resident` for each entry, seeding a `Random` per slot.
 * One instance serves a whole `of` call, and its taken-spot sets are shared by every resident in
 * it, so the order of `HOMES` decides who claims contested spots first. A cell counts as walkable
 * by checking plan blocks, falling back to the plan's ground height where no block is set.
 */
package io.github.branelia.lantea.core.pxy887;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class VillageResidents {

    public static final int ROSTER = 1;

    public record Spot(int x, int y, int z) {}

    public record Post(Spot stand, Spot look) {}

    /**
     * `work` is null for children or when no chore spot is free, and `dusk` is null when no ring
     * spot is free. `bedHead` is one of 'n', 's', 'w' or 'e' from `head`.
     */
    public record Rounds(
            Post work,
            Spot shade,
            Post dusk,
            Spot bed,
            char bedHead,
            int offset) {}

    /**
     * `slot` is the global creation index across all houses, `house` is the row index into `HOMES`
     * and `VillagePlan.HOUSES`, and `at` is the shade spot.
     */
    public record Resident(
            int slot,
            SalishRole role,
            int variant,
            int house,
            Spot at,
            long seed,
            Rounds rounds) {}

    /**
     * One row per house index, read alongside `VillagePlan.HOUSES.get(home)`. Each entry becomes
     * one resident, so an empty row produces none but still uses up its house index.
     */
    private static final SalishRole[][] HOMES = {
        {
            SalishRole.ELDER,
            SalishRole.TONANE,
            SalishRole.WOMAN,
            SalishRole.WOMAN,
            SalishRole.OLD_WOMAN,
            SalishRole.BOY,
            SalishRole.MAN
        },
        {
            SalishRole.WEAVER,
            SalishRole.MAN,
            SalishRole.WOMAN,
            SalishRole.OLD_MAN,
            SalishRole.BOY,
            SalishRole.GIRL,
            SalishRole.MAN
        },
        {
            SalishRole.HERBALIST,
            SalishRole.MAN,
            SalishRole.WOMAN,
            SalishRole.OLD_MAN,
            SalishRole.GIRL,
            SalishRole.BOY
        },
        {SalishRole.HUNTER, SalishRole.WOMAN},
        {SalishRole.FISHER, SalishRole.WOMAN, SalishRole.BOY},
        {SalishRole.TRINIUM_GATHERER, SalishRole.MAN},
        {SalishRole.CARVER, SalishRole.WOMAN, SalishRole.GIRL},
        {SalishRole.FLETCHER, SalishRole.WOMAN},
        {SalishRole.MAN, SalishRole.WOMAN},
        {SalishRole.OLD_WOMAN, SalishRole.MAN},
        {SalishRole.MAN, SalishRole.WOMAN, SalishRole.BOY},
        {SalishRole.WOMAN, SalishRole.OLD_MAN},
        {},
        {SalishRole.MAN, SalishRole.WOMAN}
    };

    /**
     * Fixed posts for trade roles. The constructor reserves their stand spots, so the chore search
     * never hands one of them to another resident.
     */
    private static final Map<SalishRole, Post> TRADES = new EnumMap<>(SalishRole.class);

    static {
        // Shared y for most posts. `post` copies the stand y onto the look spot, so each look
        // point sits level with its stand.
        final int g = 75;
        TRADES.put(SalishRole.TRINIUM_GATHERER, post(85, 73, -94, 91, -94));
        TRADES.put(SalishRole.FISHER, post(79, g, -116, 77, -116));
        TRADES.put(SalishRole.CARVER, post(69, g, -104, 69, -102));
        TRADES.put(SalishRole.FLETCHER, post(65, g, -102, 66, -103));
        TRADES.put(SalishRole.WEAVER, post(32, 76, -101, 36, -101));
        TRADES.put(SalishRole.HUNTER, post(17, g, -110, 15, -110));
        TRADES.put(SalishRole.HERBALIST, post(78, g, -68, 82, -68));
        TRADES.put(SalishRole.TONANE, post(17, g, -88, 8, -82));
        TRADES.put(SalishRole.ELDER, post(47, g, -93, 50, -95));
    }

    /**
     * Chore targets as {x, z}. `work` tries cells around each target at y 75 and faces the target
     * itself.
     */
    private static final int[][] CHORES = {
        {14, -76},
        {38, -56},
        {62, -136},
        {63, -88},
        {15, -110},
        {81, -103},
        {81, -84},
        {81, -110},
        {16, -124},
        {62, -66},
        {38, -136},
        {82, -68},
        {-1, -118},
        {46, -59},
        {30, -59},
        {63, -141},
        {14, -64},
        {52, -62},
        {83, -91},
        {83, -99},
        {58, -85},
        {42, -105},
        {57, -104},
        {42, -86}
    };

    /**
     * Fires as {x, z}. In `dusk` the first fire gets a 25-block distance bonus.
     */
    private static final int[][] FIRES = {{50, -95}, {8, -107}, {60, -60}};

    private final VillagePlan plan;

    /**
     * These sets belong to one instance, so spots are unique only within a single `of` call.
     */
    private final Set<Spot> takenAtWork = new HashSet<>();
    private final Set<Spot> takenAtShade = new HashSet<>();
    private final Set<Spot> takenAtDusk = new HashSet<>();
    private final Set<Spot> takenBeds = new HashSet<>();

    private VillageResidents(VillagePlan plan) {
        this.plan = plan;
        for (var trade : TRADES.values()) takenAtWork.add(trade.stand());
    }

    /**
     * For example, post(47, 75, -93, 50, -95) stands at (47, 75, -93) and faces (50, 75, -95).
     */
    private static Post post(int x, int y, int z, int lx, int lz) {
        return new Post(new Spot(x, y, z), new Spot(lx, y, lz));
    }

    public static List<Resident> of(VillagePlan plan) {
        var art = new VillageResidents(plan);
        var out = new ArrayList<Resident>();
        var dealt = new EnumMap<SalishRole, Integer>(SalishRole.class);
        int slot = 0;
        for (int home = 0; home < HOMES.length; home++) {
            for (var role : HOMES[home]) {
                // `merge` returns the updated count, so subtracting one gives a 0-based index per
                // role across the whole village. The second WOMAN anywhere gets 1.
                int variant = dealt.merge(role, 1, Integer::sum) - 1;
                // Slot 0 gets the base value. Each later slot adds a fixed stride, and long
                // overflow wraps silently.
                long seed = 182983142L + slot * 0x9E3779B97F4A7C15L;
                out.add(art.resident(slot, role, variant, home, seed));
                slot++;
            }
        }
        return out;
    }

    /**
     * Only `free` draws from `r`, so the shade pick is the sole random choice. The bed, work and
     * dusk picks depend only on the house and on what earlier residents have already reserved.
     */
    private Resident resident(int slot, SalishRole role, int variant, int home, long seed) {
        var r = new Random(seed);
        var house = VillagePlan.HOUSES.get(home);
        var shade = free(inside(house), takenAtShade, r);
        var bed = bed(house);
        var work = role.child() ? null : work(role, house);
        var dusk = dusk(house);
        var rounds = new Rounds(work, shade, dusk, bed, head(house, bed), SalishDay.offset(seed));
        return new Resident(slot, role, role.variant(variant), home, shade, seed, rounds);
    }

    /**
     * Needs open feet and head cells over a solid cell. At y 76 that means cells 76 and 77 are
     * open and cell 75 is solid.
     */
    boolean standable(int x, int y, int z) {
        return !solid(x, y, z) && !solid(x, y + 1, z) && solid(x, y - 1, z);
    }

    private boolean solid(int x, int y, int z) {
        var block = plan.at(x, y, z);
        // A plan block takes precedence. Where the plan has no block, anything at or below the
        // plan's ground height counts as solid.
        return block != null ? !open(block) : y <= plan.ground(x, z);
    }

    /**
     * The null case matters for `bed`, which passes `plan.at` for the cell above a carpet
     * directly.
     */
    private static boolean open(String block) {
        return block == null
                || block.equals("minecraft:air")
                || block.endsWith("_carpet")
                || plant(block);
    }

    /**
     * Matching is by substring, so any id containing "fern" also counts as open.
     */
    private static boolean plant(String block) {
        return block.contains("short_grass")
                || block.contains("fern")
                || block.contains("poppy")
                || block.contains("dandelion")
                || block.contains("cornflower")
                || block.contains("allium")
                || block.contains("oxeye_daisy")
                || block.contains("azure_bluet");
    }

    /**
     * Scans an inset floor at y 76. With x0 = 10 and x1 = 20 the scan covers x 12..17, and a small
     * house can return an empty list.
     */
    private List<Spot> inside(VillagePlan.House h) {
        var out = new ArrayList<Spot>();
        for (int x = h.x0() + 2; x <= h.x1() - 3; x++) {
            for (int z = h.z0() + 2; z <= h.z1() - 3; z++) {
                if (standable(x, 76, z)) out.add(new Spot(x, 76, z));
            }
        }
        return out;
    }

    /**
     * Picks uniformly among untaken cells, and falls back to the full list when all are taken, so
     * two residents can share a spot. `cells` must be non-empty because `nextInt(0)` throws.
     */
    private static Spot free(List<Spot> cells, Set<Spot> taken, Random r) {
        List<Spot> pick = new ArrayList<>(cells);
        pick.removeAll(taken);
        if (pick.isEmpty()) pick = cells;
        var spot = pick.get(r.nextInt(pick.size()));
        taken.add(spot);
        return spot;
    }

    /**
     * Candidates are carpets at y 76 or 77 with an open cell above. If none is free, any free
     * standable interior cell is used instead, and at least one candidate must remain because
     * `get(0)` is called.
     */
    private Spot bed(VillagePlan.House h) {
        List<Spot> mats = new ArrayList<>();
        for (int x = h.x0() + 1; x <= h.x1() - 2; x++) {
            for (int z = h.z0() + 1; z <= h.z1() - 2; z++) {
                for (int y = 76; y <= 77; y++) {
                    var c = plan.at(x, y, z);
                    if (c != null && c.endsWith("_carpet") && open(plan.at(x, y + 1, z))) {
                        mats.add(new Spot(x, y, z));
                    }
                }
            }
        }
        mats.removeAll(takenBeds);
        if (mats.isEmpty()) {
            mats = inside(h);
            mats.removeAll(takenBeds);
        }
        // Closest to a long wall first, then by position.
        mats.sort(
                (a, b) -> Integer.compare(wallDistance(h, a), wallDistance(h, b)) != 0
                        ? Integer.compare(wallDistance(h, a), wallDistance(h, b))
                        : Integer.compare(a.x() * 1000 + a.z(), b.x() * 1000 + b.z()));
        var mat = mats.get(0);
        takenBeds.add(mat);
        // Reserves the cells on either side of the chosen bed along the wall, so the next bed in
        // the same house is never directly beside it.
        for (int d = -1; d <= 1; d += 2) takenBeds.add(alongWall(h, mat, d));
        return mat;
    }

    /**
     * A tie in extent counts as along x. When true, the long walls lie at z0 and z1.
     */
    private static boolean alongX(VillagePlan.House h) {
        return h.x1() - h.x0() >= h.z1() - h.z0();
    }

    /**
     * With z0 = 0, z1 = 9 and s.z = 2, the result is min(2, 6) = 2.
     */
    private static int wallDistance(VillagePlan.House h, Spot s) {
        return alongX(h)
                ? Math.min(s.z() - h.z0(), h.z1() - 1 - s.z())
                : Math.min(s.x() - h.x0(), h.x1() - 1 - s.x());
    }

    private static Spot alongWall(VillagePlan.House h, Spot s, int d) {
        return alongX(h) ? new Spot(s.x() + d, s.y(), s.z()) : new Spot(s.x(), s.y(), s.z() + d);
    }

    /**
     * Points toward the nearer long wall, using the same measure as `wallDistance`. A tie goes to
     * 'n' or 'w'.
     */
    private static char head(VillagePlan.House h, Spot s) {
        if (alongX(h)) return s.z() - h.z0() <= h.z1() - 1 - s.z() ? 'n' : 's';
        return s.x() - h.x0() <= h.x1() - 1 - s.x() ? 'w' : 'e';
    }

    /**
     * North and west spots sit two cells out, while east and south sit one cell out. Any `door()`
     * value other than 'e', 'n' or 's' takes the west branch.
     */
    static Spot door(VillagePlan.House h) {
        return switch (h.door()) {
            case 'e' -> new Spot(h.x1() + 1, 76, h.longHouse() ? h.at() : h.z0() + 3);
            case 'n' -> new Spot(h.longHouse() ? h.at() : h.x0() + 3, 76, h.z0() - 2);
            case 's' -> new Spot(h.longHouse() ? h.at() : h.x0() + 3, 76, h.z1() + 1);
            default -> new Spot(h.x0() - 2, 76, h.longHouse() ? h.at() : h.z0() + 3);
        };
    }

    /**
     * A trade role returns its shared fixed post. Any other role gets the free standable cell
     * nearest the door, and ties keep the first one found in CHORES and offset order because of
     * the strict `<`.
     */
    private Post work(SalishRole role, VillagePlan.House house) {
        var trade = TRADES.get(role);
        if (trade != null) return trade;
        var door = door(house);
        Spot best = null;
        Spot bestLook = null;
        double bestDist = Double.MAX_VALUE;

        for (int[] chore : CHORES) {
            // Four adjacent cells, four cells two away, and two diagonals.
            int[][] offs = {
                {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {1, 1}, {-1, -1}
            };
            for (int[] off : offs) {
                int x = chore[0] + off[0], z = chore[1] + off[1], y = 75;
                var spot = new Spot(x, y, z);
                if (takenAtWork.contains(spot) || !standable(x, y, z)) continue;
                double d = Math.hypot(x - door.x(), z - door.z());
                if (d < bestDist) {
                    bestDist = d;
                    best = spot;
                    bestLook = new Spot(chore[0], y, chore[1]);
                }
            }
        }

        if (best == null) return null;
        takenAtWork.add(best);
        return new Post(best, bestLook);
    }

    /**
     * Picks the fire closest to the door after the bonus. A door 40 from FIRES[0] and 20 from
     * FIRES[1] scores 15 against 20, so FIRES[0] wins. It then samples rings of radius 2 to 6 and
     * reserves the first free standable cell.
     */
    private Post dusk(VillagePlan.House h) {
        var door = door(h);
        int[] fire = FIRES[0];
        double bestDist = Double.MAX_VALUE;
        for (int[] f : FIRES) {
            double d = Math.hypot(f[0] - door.x(), f[1] - door.z());
            // Reference equality identifies the first row.
            if (f == FIRES[0]) d -= 25;
            if (d < bestDist) {
                bestDist = d;
                fire = f;
            }
        }
        final int y = 75;
        for (int ring = 2; ring <= 6; ring++) {
            for (int k = 0; k < 8 * ring; k++) {
                // Shifts the starting angle by 0 to 7 times 0.13 of a step, so houses with
                // different doors start on different points of the ring. A door sum of -5 gives -5
                // & 7 = 3, a 0.39-step shift.
                double a = 2 * Math.PI * (k + ((door.x() + door.z()) & 7) * 0.13) / (8 * ring);
                int x = (int) Math.round(fire[0] + ring * Math.cos(a));
                int z = (int) Math.round(fire[1] + ring * Math.sin(a));
                var spot = new Spot(x, y, z);
                if (takenAtDusk.contains(spot) || !standable(x, y, z)) continue;
                takenAtDusk.add(spot);
                return new Post(spot, new Spot(fire[0], y, fire[1]));
            }
        }
        return null;
    }
}
