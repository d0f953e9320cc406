package io.github.branelia.lantea.core.abydos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The population of Nagada: who lives in each house and where inside it they stand.
 * Pure arithmetic over the town's houses, seeded by the given seed.
 *
 * <p>The elder's house keeps the Kasuf and a woman; the bakery and the store each a townsman, the
 * potter's house a potter and the weaver's house a woman. The ordinary homes fill up household by
 * household until the town has its number.</p>
 */
public final class NagadaResidents {

    /** The lower end of the town's size range. */
    public static final int FEWEST = 32;

    /**
     * The upper end of the town's size range. The actual number of people varies between
     * {@link #FEWEST} and this with the seed, so two Nagadas do not have identical populations.
     */
    public static final int MOST = 40;

    public static final int ROSTER = 1;

    /** One resident: slot, role, look variant, house index, floor cell inside the house and own seed. */
    public record Resident(int slot, AbydonianRole role, int variant, int house, NagadaLayout.Cell spot,
                           long seed) {
    }

    private NagadaResidents() {
    }

    /** The town's residents, in slot order: the fixed cast first, then the households. */
    public static List<Resident> of(NagadaLayout town, long seed) {
        // XOR-ing a fixed mask into the seed gives draws unlike those of a Random built on the
        // bare seed. Every later choice comes from this one stream, so adding, removing or
        // reordering a draw reshapes the whole town.
        Random random = new Random(seed ^ 0x5eed_f01cL);
        List<NagadaLayout.House> houses = town.houses();

        // The fixed cast: households that always live where their posts are.
        List<int[]> places = new ArrayList<>(); // {house, role ordinal}
        List<Integer> homes = new ArrayList<>();
        for (int i = 0; i < houses.size(); i++) {
            switch (houses.get(i).use()) {
                case ELDER -> {
                    places.add(new int[]{i, AbydonianRole.KASUF.ordinal()});
                    places.add(new int[]{i, AbydonianRole.WOMAN.ordinal()}); // the Kasuf's wife
                }
                case BAKERY, STORE -> places.add(new int[]{i, AbydonianRole.TOWNSMAN.ordinal()});
                case POTTER -> places.add(new int[]{i, AbydonianRole.POTTER.ordinal()});
                case WEAVER -> places.add(new int[]{i, AbydonianRole.WOMAN.ordinal()});
                case HOME -> homes.add(i);
                default -> {
                }
            }
        }

        // The town's size is part of the seed: the roster runs from FEWEST to MOST.
        int roster = FEWEST + random.nextInt(9);
        // nextInt(9) gives 0 to 8, so the roster runs 32 to 40 inclusive. room is what is left
        // once the fixed cast is counted.
        int room = roster - places.size();
        // This shuffle decides which homes are lived in. Heads take about eleven twentieths of the
        // room, rounded up. With room 30, (330 + 19) / 20 = 17 homes, which leaves 13 for the
        // rounds below. The number of homes caps it.
        Collections.shuffle(homes, random);
        // About eleven in twenty of the remaining room opens an ordinary house, one head each.
        List<Integer> lived = homes.subList(0, Math.min(homes.size(), (room * 11 + 19) / 20));
        Map<Integer, Integer> living = new HashMap<>();
        for (int home : lived) {
            places.add(new int[]{home, household(0, random).ordinal()});
            living.put(home, 1);
            room--;
        }
        // The remainder fall in by rounds, at most three to a house, until the town is full.
        for (int pass = 0; room > 0 && pass < 8; pass++) {
            // There are at most eight passes, always in the same shuffled order, so early homes
            // get the first chances and the town can end short of its roster. A home's count is
            // its next household round: 1 a second member, 2 a child.
            for (int home : lived) {
                int already = living.get(home);
                // room and the cap of three are tested before the one-in-three skip. The skip draw
                // is therefore taken only for homes that could grow, and moving it changes every
                // later draw.
                if (room == 0 || already == 3 || random.nextInt(3) == 0) {
                    continue;
                }
                places.add(new int[]{home, household(already, random).ordinal()});
                living.put(home, already + 1);
                room--;
            }
        }

        // Faces: shuffled decks per role, so every look appears before any repeats.
        Map<AbydonianRole, List<Integer>> looks = new EnumMap<>(AbydonianRole.class);
        List<Resident> residents = new ArrayList<>();
        Map<Integer, Set<NagadaLayout.Cell>> taken = new HashMap<>();
        for (int[] place : places) {
            NagadaLayout.House house = houses.get(place[0]);
            AbydonianRole role = AbydonianRole.values()[place[1]];
            List<Integer> deck = looks.computeIfAbsent(role, key -> new ArrayList<>());
            // A deck refills only when empty, so every look of a role is handed out before any
            // repeats. role.variants() must be at least one, or the remove below fails on an empty
            // deck.
            if (deck.isEmpty()) {
                for (int v = 0; v < role.variants(); v++) {
                    deck.add(v);
                }
                Collections.shuffle(deck, random);
            }
            int variant = deck.remove(deck.size() - 1);
            NagadaLayout.Cell spot = spot(town, house, taken.computeIfAbsent(place[0], k -> new HashSet<>()),
                    random);
            // A resident with no free cell is dropped. The look and the draws already spent stay
            // spent.
            if (spot == null) {
                continue;
            }
            // slot is the count kept so far, so slots run without gaps even after drops.
            residents.add(new Resident(residents.size(), role, variant, place[0], spot, random.nextLong()));
        }
        return residents;
    }

    /** Rounds: 0 the head of the household, 1 the second member, 2 a child (half of them girls). */
    private static AbydonianRole household(int round, Random random) {
        // Each call makes one draw from 0 to 19. Heads are townsman 8, miner 5, woman 5 and water
        // carrier 2 in twenty. Second members are woman 7, water carrier 3, townsman 2, boy 4 and
        // girl 4.
        int roll = random.nextInt(20);
        if (round == 0) {
            return roll < 8 ? AbydonianRole.TOWNSMAN : roll < 13 ? AbydonianRole.MINER
                    : roll < 18 ? AbydonianRole.WOMAN : AbydonianRole.WATER_CARRIER;
        }
        if (round == 1) {
            return roll < 7 ? AbydonianRole.WOMAN : roll < 10 ? AbydonianRole.WATER_CARRIER
                    : roll < 12 ? AbydonianRole.TOWNSMAN : roll < 16 ? AbydonianRole.BOY : AbydonianRole.GIRL;
        }
        return roll < 10 ? AbydonianRole.BOY : AbydonianRole.GIRL;
    }

    /** A free floor cell inside the house, away from the door, granted to one resident alone. */
    private static NagadaLayout.Cell spot(NagadaLayout town, NagadaLayout.House house,
                                          Set<NagadaLayout.Cell> taken, Random random) {
        List<NagadaLayout.Cell> free = new ArrayList<>();
        // Only the interior is searched, leaving out the house's outer ring. A cell needs air at
        // its own level and the one above, and a floor below that is not water.
        for (int x = house.minX() + 1; x <= house.maxX() - 1; x++) {
            for (int z = house.minZ() + 1; z <= house.maxZ() - 1; z++) {
                NagadaLayout.Cell cell = new NagadaLayout.Cell(x, 0, z);
                boolean open = !town.blocks().containsKey(cell) && !town.blocks().containsKey(new NagadaLayout.Cell(x, 1, z));
                boolean floor = town.blocks().containsKey(new NagadaLayout.Cell(x, -1, z))
                        && town.blocks().get(new NagadaLayout.Cell(x, -1, z)).kind() != NagadaLayout.Kind.WATER;
                // The door cell and its four neighbours stay clear.
                boolean byDoor = Math.abs(x - house.door().x()) + Math.abs(z - house.door().z()) <= 1;
                if (open && floor && !byDoor && !taken.contains(cell)) {
                    free.add(cell);
                }
            }
        }
        if (free.isEmpty()) {
            return null;
        }
        NagadaLayout.Cell spot = free.get(random.nextInt(free.size()));
        // taken is per house, so two residents of one house never share a cell.
        taken.add(spot);
        return spot;
    }
}
