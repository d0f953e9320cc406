package io.github.branelia.lantea.core.pxy887;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

/**
 * What the Salish sell, and how many times a day they will sell it.
 *
 * Each trading role has a pool of offers; each day a few are drawn from it,
 * and on some days a rare offer takes the place of the last one.
 */
public final class SalishTrades {

    /** A sale: hand over {@code costCount} of {@code cost}, receive
     *  {@code resultCount} of {@code result}. A {@code once} offer has a single
     *  use per day. */
    public record Offer(String cost, int costCount, String result, int resultCount, boolean once) {}

    /** One line of the sheet: the offer, and its uses today. */
    public record Deal(Offer offer, int uses) {}

    /** The rare offer some Salish keep off the sheet. */
    private static final Map<SalishRole, Offer> RARE = new EnumMap<>(SalishRole.class);

    private static final String NUGGET = "lantea:trinium_nugget";

    /** Each Salish's pool, written as cost -> result; today's hand assigns the uses. */
    private static final Map<SalishRole, List<Offer>> POOLS = new EnumMap<>(SalishRole.class);
    static {
        // Pool order matters, because the seeded shuffle in today() works on this order.
        // Reordering or adding an offer changes every sheet for that role.
        POOLS.put(SalishRole.TRINIUM_GATHERER, List.of(
                offer("minecraft:iron_ingot", 1, NUGGET, 2),
                offer("minecraft:bread", 3, NUGGET, 1),
                offer("minecraft:copper_ingot", 2, NUGGET, 1),
                offer("minecraft:string", 4, NUGGET, 1),
                offer("minecraft:glass_bottle", 2, NUGGET, 1),
                once("minecraft:bucket", 1, NUGGET, 3)));
        POOLS.put(SalishRole.FLETCHER, List.of(
                offer("minecraft:iron_ingot", 1, "minecraft:arrow", 16),
                once("minecraft:string", 3, "minecraft:bow", 1),
                offer("minecraft:bread", 2, "minecraft:arrow", 8),
                offer("minecraft:feather", 4, "minecraft:arrow", 12),
                offer("minecraft:copper_ingot", 2, "minecraft:arrow", 10)));
        POOLS.put(SalishRole.FISHER, List.of(
                offer("minecraft:string", 3, "minecraft:cooked_salmon", 4),
                offer("minecraft:bread", 2, "minecraft:cooked_cod", 6),
                offer("minecraft:iron_ingot", 1, "minecraft:cooked_salmon", 8),
                once("minecraft:bucket", 1, "minecraft:salmon_bucket", 1),
                offer("minecraft:copper_ingot", 2, "minecraft:cooked_cod", 6)));
        POOLS.put(SalishRole.CARVER, List.of(
                once("minecraft:iron_ingot", 1, "minecraft:spruce_boat", 1),
                offer("minecraft:string", 2, "minecraft:bowl", 4),
                offer("minecraft:bread", 2, "minecraft:barrel", 1),
                once("minecraft:iron_ingot", 2, "minecraft:spruce_chest_boat", 1),
                offer("minecraft:copper_ingot", 2, "minecraft:bowl", 6)));
        POOLS.put(SalishRole.WEAVER, List.of(
                offer("minecraft:string", 4, "minecraft:red_carpet", 3),
                offer("minecraft:bread", 2, "minecraft:white_wool", 2),
                offer("minecraft:string", 3, "minecraft:brown_wool", 2),
                offer("minecraft:iron_ingot", 1, "minecraft:white_carpet", 6),
                once("minecraft:copper_ingot", 3, "minecraft:red_bed", 1)));
        // Only the fletcher and the hunter have a rare offer.
        RARE.put(SalishRole.FLETCHER, once("minecraft:copper_ingot", 3, NUGGET, 1));
        RARE.put(SalishRole.HUNTER, once("minecraft:iron_ingot", 2, NUGGET, 1));

        POOLS.put(SalishRole.HUNTER, List.of(
                offer("minecraft:iron_ingot", 1, "minecraft:leather", 4),
                offer("minecraft:bread", 3, "minecraft:cooked_rabbit", 2),
                offer("minecraft:string", 2, "minecraft:rabbit_hide", 3),
                offer("minecraft:bread", 2, "minecraft:rabbit_stew", 1),
                offer("minecraft:copper_ingot", 2, "minecraft:leather", 2)));
    }

    /** How many offers are drawn from the pool each day. */
    public static final int DRAWN = 3;

    /** The fewest uses a repeatable offer gets in a day, and the most. */
    public static final int FEWEST = 2;
    public static final int MOST = 4;

    /** One day in this many, the rare offer replaces the last deal. */
    public static final int RARE_DAYS = 6;

    private SalishTrades() {
    }

    private static Offer offer(String cost, int costCount, String result, int resultCount) {
        return new Offer(cost, costCount, result, resultCount, false);
    }

    private static Offer once(String cost, int costCount, String result, int resultCount) {
        return new Offer(cost, costCount, result, resultCount, true);
    }

    public static Optional<Offer> rare(SalishRole role) {
        return Optional.ofNullable(RARE.get(role));
    }

    public static List<Offer> pool(SalishRole role) {
        // Roles with no pool, such as the tonane, elder and herbalist, get an empty list and so an
        // empty sheet.
        return POOLS.getOrDefault(role, List.of());
    }

    /** Today's sheet for one Salish: a few from their pool with uses, plus,
     *  some days, the rare offer. Deterministic in the seed, the day, and the role. */
    public static List<Deal> today(SalishRole role, long day, long seed) {
        // Copied because List.of is immutable and shuffle would throw on it.
        List<Offer> pool = new ArrayList<>(pool(role));

        // Returning here also keeps the rare offer from replacing a deal that does not exist.
        if (pool.isEmpty()) return List.of();

        // The seed and the day are scattered by multipliers that wrap on overflow. The ordinal
        // makes roles differ on the same day, so reordering SalishRole changes every sheet.
        Random rng = new Random(seed * 0x2545F4914F6CDD1DL + day * 0x9E3779B97F4A7C15L + role.ordinal());
        // The draws come in a fixed order: the shuffle, then one uses draw per repeatable deal,
        // then the rare roll. Changing that order shifts every later value.
        Collections.shuffle(pool, rng);

        List<Deal> deals = new ArrayList<>();
        for (Offer offer : pool.subList(0, Math.min(DRAWN, pool.size()))) {
            // nextInt(3) gives 0 to 2, so a repeatable deal gets 2 to 4 uses.
            int uses = offer.once() ? 1 : FEWEST + rng.nextInt(MOST - FEWEST + 1);
            deals.add(new Deal(offer, uses));
        }

        Offer rare = RARE.get(role);
        if (rare != null && rng.nextInt(RARE_DAYS) == 0) {
            // The pool holds at least one offer here, so there is always a last deal. The rare
            // offer always gets one use.
            deals.set(deals.size() - 1, new Deal(rare, 1));
        }
        return deals;
    }
}
