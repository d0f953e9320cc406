/*
 * Builds an immutable table of the 118 elements and answers lookups on it. At class load the
 * static fields initialize in declaration order: first the exception map and the filling table,
 * then SHOWN. SHOWN's builder all() calls add() once per element, and add() derives the neutron
 * count from the nucleon count, the shell list through shells() and the origin through origin().
 * Each Element then derives its group from its number through natural() and block(), and its
 * linear share from the logarithmic abundance. byNumber() and of() read SHOWN, and the enums
 * supply lang-keys built from their constant names.
 */
package io.github.branelia.lantea.core.chair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The periodic table as Lantea's elements: shells come from a table of the exceptions to the filling
 * order, with the Madelung filling as fallback; names and data are kept offline.
 */
public final class Elements {
    /** Marks an abundance the table does not give. */
    public static final double TRACE = -99.0;

    /** The book's grouping of where an element is found. */
    public enum Group {
        /** H, He. */
        FIRST_SHELL,
        /** Natural s- and p-block elements. */
        OUTER_SHELLS,
        /** Natural d-block elements. */
        METALS_BETWEEN,
        /** Natural f-block elements. */
        BURIED_SHELL,
        /** Technetium, promethium and everything above uranium. */
        MADE;

        /**
         * Lowercases the constant name with Locale.ROOT so the key does not change with the
         * default locale; METALS_BETWEEN gives "lantea.atoms.group.metals_between".
         */
        public String key() {
            return "lantea.atoms.group." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Chemical category; unlike Group it is not derived but given per element in all(), so
     * rutherfordium has TRANSITION_METAL as its kind while its group is MADE.
     */
    public enum Kind {
        NONMETAL,
        NOBLE_GAS,
        ALKALI_METAL,
        ALKALINE_EARTH_METAL,
        METALLOID,
        HALOGEN,
        TRANSITION_METAL,
        POST_TRANSITION_METAL,
        LANTHANIDE,
        ACTINIDE;

        /**
         * Same pattern as Group.key(): LANTHANIDE gives "lantea.atoms.kind.lanthanide".
         */
        public String key() {
            return "lantea.atoms.kind." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** At room temperature. */
    public enum State {
        SOLID,
        LIQUID,
        GAS;

        /**
         * Unlike the other keys there is no segment naming the enum: GAS gives "lantea.atoms.gas".
         */
        public String key() {
            return "lantea.atoms." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Where it is made. */
    public enum Origin {
        /**
         * Picked from the atomic number alone by origin(), not given per element in all().
         */
        BEGINNING,
        SPALLATION,
        STARS,
        DYING_STARS,
        MADE;

        public String key() {
            return "lantea.atoms.origin." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Element shown in the book. {@code neutrons} is for the main isotope; {@code shells} counts electrons
     * from the nucleus outward: H [1], He [2], Ne [2, 8]. {@code mass} is the atomic mass in u.
     * {@code abundance} is on a logarithmic scale where hydrogen is 12, {@link #TRACE} when the table does
     * not give one.
     */
    public record Element(
            int number,
            String symbol,
            String name,
            int neutrons,
            List<Integer> shells,
            double mass,
            Kind kind,
            State state,
            Origin origin,
            double abundance
    ) {
        /** Protons + neutrons. */
        public int nucleons() {
            // Gives back the nucleon count passed to add(), because neutrons was stored there as
            // nucleons minus number; uranium gives 92 + 146 = 238.
            return number + neutrons;
        }

        /** Lang-key of the element's name. */
        public String key() {
            // Uses the lowercase English name as written in all(), so hydrogen gives
            // "lantea.element.hydrogen".
            return "lantea.element." + name;
        }

        public boolean gas() {
            return state == State.GAS;
        }

        /** Occurs in nature (not above uranium, no Tc/Pm). */
        public boolean natural() {
            // Technetium (43) and promethium (61) are excluded by number; polonium through
            // protactinium still count as natural even though their abundance is TRACE.
            return number <= 92 && number != 43 && number != 61;
        }

        /** Currently the same as {@link #natural()}. */
        public boolean named() {
            return natural();
        }

        /** Abundance relative to hydrogen, 10^(abundance − 12); 0.0 for {@link #TRACE}. */
        public double share() {
            // The test is <= rather than ==, so any value at or below the marker yields 0.0.
            // Hydrogen (12) gives 10^0 = 1.0, helium (10.93) gives 10^-1.07, about 0.085, and
            // technetium gives 0.0.
            return abundance <= TRACE ? 0.0 : Math.pow(10.0, abundance - 12.0);
        }

        /** Z ≤ 2 first shell, synthetics MADE, otherwise by block: d, f, or outer shells for s/p. */
        public Group group() {
            // Checked before natural() so that H and He never reach the block switch, where
            // block() would put them in OUTER_SHELLS as s-block.
            if (number <= 2) return Group.FIRST_SHELL;
            // Must come before the block switch: technetium is d-block and promethium f-block, yet
            // both land in MADE. Iron (26) passes both checks, and its block 'd' gives
            // METALS_BETWEEN.
            if (!natural()) return Group.MADE;
            return switch (block(number)) {
                case 'd' -> Group.METALS_BETWEEN;
                case 'f' -> Group.BURIED_SHELL;
                // Reached for 's' and 'p'; lanthanum and actinium go to BURIED_SHELL instead,
                // because block() counts them as f.
                default -> Group.OUTER_SHELLS;
            };
        }
    }

    /** Shell counts for the elements where the filling order has exceptions. */
    private static final Map<Integer, List<Integer>> UNRULY = Map.ofEntries(
            Map.entry(24, List.of(2, 8, 13, 1)),
            Map.entry(29, List.of(2, 8, 18, 1)),
            Map.entry(41, List.of(2, 8, 18, 12, 1)),
            Map.entry(42, List.of(2, 8, 18, 13, 1)),
            Map.entry(44, List.of(2, 8, 18, 15, 1)),
            Map.entry(45, List.of(2, 8, 18, 16, 1)),
            Map.entry(46, List.of(2, 8, 18, 18)),
            Map.entry(47, List.of(2, 8, 18, 18, 1)),
            Map.entry(57, List.of(2, 8, 18, 18, 9, 2)),
            Map.entry(58, List.of(2, 8, 18, 19, 9, 2)),
            Map.entry(64, List.of(2, 8, 18, 25, 9, 2)),
            Map.entry(78, List.of(2, 8, 18, 32, 17, 1)),
            Map.entry(79, List.of(2, 8, 18, 32, 18, 1)),
            Map.entry(89, List.of(2, 8, 18, 32, 18, 9, 2)),
            Map.entry(90, List.of(2, 8, 18, 32, 18, 10, 2)),
            Map.entry(91, List.of(2, 8, 18, 32, 20, 9, 2)),
            Map.entry(92, List.of(2, 8, 18, 32, 21, 9, 2)),
            Map.entry(93, List.of(2, 8, 18, 32, 22, 9, 2)),
            Map.entry(96, List.of(2, 8, 18, 32, 25, 9, 2)),
            Map.entry(103, List.of(2, 8, 18, 32, 32, 8, 3))
    );

    /** Fallback filling: subshells in Madelung order as {shell, capacity}, up to 7p. */
    private static final int[][] FILLING = {{1, 2}, {2, 2}, {2, 6}, {3, 2}, {3, 6}, {4, 2}, {3, 10}, {4, 6},
            {5, 2}, {4, 10}, {5, 6}, {6, 2}, {4, 14}, {5, 10}, {6, 6}, {7, 2}, {5, 14}, {6, 10}, {7, 6}};

    /** All elements, indexed by number − 1. */
    public static final List<Element> SHOWN = all();

    /**
     * Holder of static data and helpers only; the private constructor keeps it from being
     * instantiated.
     */
    private Elements() {
    }

    /** The element with this number, clamped to the table. */
    public static Element byNumber(int number) {
        // Clamps to 1..118 before subtracting one, so 0 or a negative number yields hydrogen and
        // 200 yields oganesson rather than an exception. Relies on SHOWN holding element n at
        // index n − 1.
        return SHOWN.get(Math.max(1, Math.min(SHOWN.size(), number)) - 1);
    }

    /** The elements of one {@link Group}. */
    public static List<Element> of(Group group) {
        // Walks SHOWN in number order and calls group() on each element, so the result keeps table
        // order; toList() gives an unmodifiable list, which is empty if nothing matches.
        return SHOWN.stream().filter(element -> element.group() == group).toList();
    }

    /** The block (s, p, d or f) of an element: La–Lu and Ac–Lr count as f. */
    public static char block(int number) {
        // La–Lu and Ac–Lr are 15 numbers each and count as f, so the d ranges of periods 6 and 7
        // begin after them, at 72 and 104.
        if ((number >= 57 && number <= 71) || (number >= 89 && number <= 103)) return 'f';
        // Each d range is ten numbers wide: Sc–Zn, Y–Cd, Hf–Hg and Rf–Cn.
        if ((number >= 21 && number <= 30) || (number >= 39 && number <= 48) || (number >= 72 && number <= 80) || (number >= 104 && number <= 112)) {
            return 'd';
        }
        // Hydrogen and helium count as s, followed by the first two columns of each later period,
        // e.g. 11–12 and 87–88.
        if (number == 1 || number == 2 || (number >= 3 && number <= 4) || (number >= 11 && number <= 12)
                || (number >= 19 && number <= 20) || (number >= 37 && number <= 38)
                || (number >= 55 && number <= 56) || (number >= 87 && number <= 88)) {
            return 's';
        }
        // Every other number is p, including 113–118; a number below 1 or above 118 also falls
        // through to 'p'.
        return 'p';
    }

    /**
     * Origin for the journal: H/He from the beginning, Li–B from spallation, up to nickel from stars,
     * heavier natural ones from dying stars; Tc, Pm and everything above uranium are made.
     */
    public static Origin origin(int number) {
        // Tested first so that technetium and promethium are not classed by size; 43 and 61 would
        // otherwise reach DYING_STARS.
        if (number == 43 || number == 61 || number > 92) return Origin.MADE;
        // Each later test relies on the ones before it: 3–5 give SPALLATION, 6–28 give STARS, and
        // the remaining natural numbers up to 92 give DYING_STARS. A number below 1 also ends in
        // BEGINNING.
        if (number <= 2) return Origin.BEGINNING;
        if (number <= 5) return Origin.SPALLATION;
        if (number <= 28) return Origin.STARS;
        return Origin.DYING_STARS;
    }

    /** Electrons per shell from the nucleus outward: the exception table first, else the fallback filling. */
    public static List<Integer> shells(int number) {
        // Looked up first because the Madelung filling below splits these numbers differently.
        // Chromium would come out [2, 8, 12, 2] instead of the listed [2, 8, 13, 1].
        List<Integer> unruly = UNRULY.get(number);
        if (unruly != null) return unruly;
        // Indexed directly by shell number 1 to 7, so index 0 stays unused.
        int[] onShell = new int[8];
        int left = number;
        // Fills subshells in the table's order, each up to its capacity, adding to the shell it
        // belongs to. Iron (26) gets 1s 2, 2s 2, 2p 6, 3s 2, 3p 6, 4s 2, and then 3d takes the
        // remaining 6, giving [2, 8, 14, 2].
        for (int[] subshell : FILLING) {
            // Stops once every electron is placed. The capacities add up to 118, so any electrons
            // beyond that are not counted, and a number of zero or less gives an empty list.
            if (left <= 0) break;
            // Only the last subshell reached is filled partly, with whatever is left.
            int took = Math.min(left, subshell[1]);
            onShell[subshell[0]] += took;
            left -= took;
        }
        List<Integer> shells = new ArrayList<>();
        for (int shell = 1; shell <= 7; shell++) {
            if (onShell[shell] > 0) shells.add(onShell[shell]);
        }
        // List.copyOf makes the result unmodifiable, like the List.of lists returned from the
        // exception map.
        return List.copyOf(shells);
    }

    /**
     * Runs once, from the initializer of SHOWN. That field is declared after UNRULY and FILLING,
     * and the order matters because add() calls shells(), which reads both.
     */
    private static List<Element> all() {
        List<Element> elements = new ArrayList<>();
        // The fifth argument is the nucleon count of the main isotope, not the neutron count.
        // Hydrogen's abundance is 12 by the scale's definition, so its share() is exactly 1.0.
        add(elements, 1, "H", "hydrogen", 1, 1.008, Kind.NONMETAL, State.GAS, 12);
        add(elements, 2, "He", "helium", 4, 4.0026, Kind.NOBLE_GAS, State.GAS, 10.93);
        add(elements, 3, "Li", "lithium", 7, 6.94, Kind.ALKALI_METAL, State.SOLID, 3.26);
        add(elements, 4, "Be", "beryllium", 9, 9.0122, Kind.ALKALINE_EARTH_METAL, State.SOLID, 1.38);
        add(elements, 5, "B", "boron", 11, 10.81, Kind.METALLOID, State.SOLID, 2.79);
        add(elements, 6, "C", "carbon", 12, 12.011, Kind.NONMETAL, State.SOLID, 8.43);
        add(elements, 7, "N", "nitrogen", 14, 14.007, Kind.NONMETAL, State.GAS, 7.83);
        add(elements, 8, "O", "oxygen", 16, 15.999, Kind.NONMETAL, State.GAS, 8.69);
        add(elements, 9, "F", "fluorine", 19, 18.998, Kind.HALOGEN, State.GAS, 4.56);
        add(elements, 10, "Ne", "neon", 20, 20.18, Kind.NOBLE_GAS, State.GAS, 7.93);
        add(elements, 11, "Na", "sodium", 23, 22.99, Kind.ALKALI_METAL, State.SOLID, 6.24);
        add(elements, 12, "Mg", "magnesium", 24, 24.305, Kind.ALKALINE_EARTH_METAL, State.SOLID, 7.6);
        add(elements, 13, "Al", "aluminium", 27, 26.982, Kind.POST_TRANSITION_METAL, State.SOLID, 6.45);
        add(elements, 14, "Si", "silicon", 28, 28.085, Kind.METALLOID, State.SOLID, 7.51);
        add(elements, 15, "P", "phosphorus", 31, 30.974, Kind.NONMETAL, State.SOLID, 5.41);
        add(elements, 16, "S", "sulfur", 32, 32.06, Kind.NONMETAL, State.SOLID, 7.12);
        add(elements, 17, "Cl", "chlorine", 35, 35.45, Kind.HALOGEN, State.GAS, 5.5);
        add(elements, 18, "Ar", "argon", 40, 39.95, Kind.NOBLE_GAS, State.GAS, 6.4);

        add(elements, 19, "K", "potassium", 39, 39.098, Kind.ALKALI_METAL, State.SOLID, 5.03);
        add(elements, 20, "Ca", "calcium", 40, 40.078, Kind.ALKALINE_EARTH_METAL, State.SOLID, 6.34);
        add(elements, 21, "Sc", "scandium", 45, 44.956, Kind.TRANSITION_METAL, State.SOLID, 3.15);
        add(elements, 22, "Ti", "titanium", 48, 47.867, Kind.TRANSITION_METAL, State.SOLID, 4.95);
        add(elements, 23, "V", "vanadium", 51, 50.942, Kind.TRANSITION_METAL, State.SOLID, 3.93);
        add(elements, 24, "Cr", "chromium", 52, 51.996, Kind.TRANSITION_METAL, State.SOLID, 5.64);
        add(elements, 25, "Mn", "manganese", 55, 54.938, Kind.TRANSITION_METAL, State.SOLID, 5.43);
        add(elements, 26, "Fe", "iron", 56, 55.845, Kind.TRANSITION_METAL, State.SOLID, 7.5);
        add(elements, 27, "Co", "cobalt", 59, 58.933, Kind.TRANSITION_METAL, State.SOLID, 4.99);
        // Nickel's 58 nucleons give 30 neutrons; 28 is the last number that origin() classes as
        // STARS.
        add(elements, 28, "Ni", "nickel", 58, 58.693, Kind.TRANSITION_METAL, State.SOLID, 6.22);
        add(elements, 29, "Cu", "copper", 63, 63.546, Kind.TRANSITION_METAL, State.SOLID, 4.19);
        add(elements, 30, "Zn", "zinc", 64, 65.38, Kind.TRANSITION_METAL, State.SOLID, 4.56);
        add(elements, 31, "Ga", "gallium", 69, 69.723, Kind.POST_TRANSITION_METAL, State.SOLID, 3.04);
        add(elements, 32, "Ge", "germanium", 74, 72.63, Kind.METALLOID, State.SOLID, 3.65);
        add(elements, 33, "As", "arsenic", 75, 74.922, Kind.METALLOID, State.SOLID, 2.3);
        add(elements, 34, "Se", "selenium", 80, 78.971, Kind.NONMETAL, State.SOLID, 3.34);
        add(elements, 35, "Br", "bromine", 79, 79.904, Kind.HALOGEN, State.LIQUID, 2.54);
        add(elements, 36, "Kr", "krypton", 84, 83.798, Kind.NOBLE_GAS, State.GAS, 3.25);
        add(elements, 37, "Rb", "rubidium", 85, 85.468, Kind.ALKALI_METAL, State.SOLID, 2.52);
        add(elements, 38, "Sr", "strontium", 88, 87.62, Kind.ALKALINE_EARTH_METAL, State.SOLID, 2.87);
        add(elements, 39, "Y", "yttrium", 89, 88.906, Kind.TRANSITION_METAL, State.SOLID, 2.21);
        add(elements, 40, "Zr", "zirconium", 90, 91.224, Kind.TRANSITION_METAL, State.SOLID, 2.58);
        add(elements, 41, "Nb", "niobium", 93, 92.906, Kind.TRANSITION_METAL, State.SOLID, 1.46);
        add(elements, 42, "Mo", "molybdenum", 98, 95.95, Kind.TRANSITION_METAL, State.SOLID, 1.88);
        // The mass is given as the isotope number, as for the synthetic elements below; with TRACE
        // abundance, group() and origin() both give MADE.
        add(elements, 43, "Tc", "technetium", 98, 98, Kind.TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 44, "Ru", "ruthenium", 102, 101.07, Kind.TRANSITION_METAL, State.SOLID, 1.75);
        add(elements, 45, "Rh", "rhodium", 103, 102.91, Kind.TRANSITION_METAL, State.SOLID, 0.91);
        add(elements, 46, "Pd", "palladium", 106, 106.42, Kind.TRANSITION_METAL, State.SOLID, 1.57);
        add(elements, 47, "Ag", "silver", 107, 107.87, Kind.TRANSITION_METAL, State.SOLID, 0.94);
        add(elements, 48, "Cd", "cadmium", 114, 112.41, Kind.TRANSITION_METAL, State.SOLID, 1.71);
        add(elements, 49, "In", "indium", 115, 114.82, Kind.POST_TRANSITION_METAL, State.SOLID, 0.8);
        add(elements, 50, "Sn", "tin", 120, 118.71, Kind.POST_TRANSITION_METAL, State.SOLID, 2.04);
        add(elements, 51, "Sb", "antimony", 121, 121.76, Kind.METALLOID, State.SOLID, 1.01);
        add(elements, 52, "Te", "tellurium", 130, 127.6, Kind.METALLOID, State.SOLID, 2.18);
        add(elements, 53, "I", "iodine", 127, 126.9, Kind.HALOGEN, State.SOLID, 1.55);
        add(elements, 54, "Xe", "xenon", 132, 131.29, Kind.NOBLE_GAS, State.GAS, 2.24);
        add(elements, 55, "Cs", "caesium", 133, 132.91, Kind.ALKALI_METAL, State.SOLID, 1.08);
        add(elements, 56, "Ba", "barium", 138, 137.33, Kind.ALKALINE_EARTH_METAL, State.SOLID, 2.18);
        add(elements, 57, "La", "lanthanum", 139, 138.91, Kind.LANTHANIDE, State.SOLID, 1.1);
        add(elements, 58, "Ce", "cerium", 140, 140.12, Kind.LANTHANIDE, State.SOLID, 1.58);
        add(elements, 59, "Pr", "praseodymium", 141, 140.91, Kind.LANTHANIDE, State.SOLID, 0.72);
        add(elements, 60, "Nd", "neodymium", 142, 144.24, Kind.LANTHANIDE, State.SOLID, 1.42);
        // Promethium is the other number that natural() excludes below uranium.
        add(elements, 61, "Pm", "promethium", 145, 145, Kind.LANTHANIDE, State.SOLID, TRACE);
        add(elements, 62, "Sm", "samarium", 152, 150.36, Kind.LANTHANIDE, State.SOLID, 0.96);
        add(elements, 63, "Eu", "europium", 153, 151.96, Kind.LANTHANIDE, State.SOLID, 0.52);
        add(elements, 64, "Gd", "gadolinium", 158, 157.25, Kind.LANTHANIDE, State.SOLID, 1.07);
        add(elements, 65, "Tb", "terbium", 159, 158.93, Kind.LANTHANIDE, State.SOLID, 0.3);
        add(elements, 66, "Dy", "dysprosium", 164, 162.5, Kind.LANTHANIDE, State.SOLID, 1.1);
        add(elements, 67, "Ho", "holmium", 165, 164.93, Kind.LANTHANIDE, State.SOLID, 0.48);
        add(elements, 68, "Er", "erbium", 166, 167.26, Kind.LANTHANIDE, State.SOLID, 0.92);
        add(elements, 69, "Tm", "thulium", 169, 168.93, Kind.LANTHANIDE, State.SOLID, 0.1);
        add(elements, 70, "Yb", "ytterbium", 174, 173.05, Kind.LANTHANIDE, State.SOLID, 0.84);
        add(elements, 71, "Lu", "lutetium", 175, 174.97, Kind.LANTHANIDE, State.SOLID, 0.1);
        add(elements, 72, "Hf", "hafnium", 180, 178.49, Kind.TRANSITION_METAL, State.SOLID, 0.85);
        add(elements, 73, "Ta", "tantalum", 181, 180.95, Kind.TRANSITION_METAL, State.SOLID, -0.12);
        add(elements, 74, "W", "tungsten", 184, 183.84, Kind.TRANSITION_METAL, State.SOLID, 0.85);
        add(elements, 75, "Re", "rhenium", 187, 186.21, Kind.TRANSITION_METAL, State.SOLID, 0.26);
        add(elements, 76, "Os", "osmium", 192, 190.23, Kind.TRANSITION_METAL, State.SOLID, 1.4);
        add(elements, 77, "Ir", "iridium", 193, 192.22, Kind.TRANSITION_METAL, State.SOLID, 1.38);
        add(elements, 78, "Pt", "platinum", 195, 195.08, Kind.TRANSITION_METAL, State.SOLID, 1.62);
        add(elements, 79, "Au", "gold", 197, 196.97, Kind.TRANSITION_METAL, State.SOLID, 0.92);
        add(elements, 80, "Hg", "mercury", 202, 200.59, Kind.TRANSITION_METAL, State.LIQUID, 1.17);
        add(elements, 81, "Tl", "thallium", 205, 204.38, Kind.POST_TRANSITION_METAL, State.SOLID, 0.9);
        add(elements, 82, "Pb", "lead", 208, 207.2, Kind.POST_TRANSITION_METAL, State.SOLID, 1.75);
        add(elements, 83, "Bi", "bismuth", 209, 208.98, Kind.POST_TRANSITION_METAL, State.SOLID, 0.65);
        // From polonium through actinium, and for protactinium, the abundance is TRACE although
        // natural() holds, so share() is 0.0 while group() still sorts them by block.
        add(elements, 84, "Po", "polonium", 209, 209, Kind.POST_TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 85, "At", "astatine", 210, 210, Kind.HALOGEN, State.SOLID, TRACE);
        add(elements, 86, "Rn", "radon", 222, 222, Kind.NOBLE_GAS, State.GAS, TRACE);
        add(elements, 87, "Fr", "francium", 223, 223, Kind.ALKALI_METAL, State.SOLID, TRACE);
        add(elements, 88, "Ra", "radium", 226, 226, Kind.ALKALINE_EARTH_METAL, State.SOLID, TRACE);
        add(elements, 89, "Ac", "actinium", 227, 227, Kind.ACTINIDE, State.SOLID, TRACE);
        add(elements, 90, "Th", "thorium", 232, 232.04, Kind.ACTINIDE, State.SOLID, 0.06);
        add(elements, 91, "Pa", "protactinium", 231, 231.04, Kind.ACTINIDE, State.SOLID, TRACE);
        // Uranium, 92, is the last number natural() accepts; its abundance of −0.52 gives a share
        // of 10^-12.52.
        add(elements, 92, "U", "uranium", 238, 238.03, Kind.ACTINIDE, State.SOLID, -0.52);

        // Above uranium: synthetic elements; the mass is the isotope number.
        add(elements, 93, "Np", "neptunium", 237, 237, Kind.ACTINIDE, State.SOLID, TRACE);
        add(elements, 94, "Pu", "plutonium", 244, 244, Kind.ACTINIDE, State.SOLID, TRACE);
        add(elements, 95, "Am", "americium", 243, 243, Kind.ACTINIDE, State.SOLID, TRACE);
        add(elements, 96, "Cm", "curium", 247, 247, Kind.ACTINIDE, State.SOLID, TRACE);
        add(elements, 97, "Bk", "berkelium", 247, 247, Kind.ACTINIDE, State.SOLID, TRACE);
        add(elements, 98, "Cf", "californium", 251, 251, Kind.ACTINIDE, State.SOLID, TRACE);
        add(elements, 99, "Es", "einsteinium", 252, 252, Kind.ACTINIDE, State.SOLID, TRACE);
        add(elements, 100, "Fm", "fermium", 257, 257, Kind.ACTINIDE, State.SOLID, TRACE);
        add(elements, 101, "Md", "mendelevium", 258, 258, Kind.ACTINIDE, State.SOLID, TRACE);
        add(elements, 102, "No", "nobelium", 259, 259, Kind.ACTINIDE, State.SOLID, TRACE);
        add(elements, 103, "Lr", "lawrencium", 266, 266, Kind.ACTINIDE, State.SOLID, TRACE);
        add(elements, 104, "Rf", "rutherfordium", 267, 267, Kind.TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 105, "Db", "dubnium", 268, 268, Kind.TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 106, "Sg", "seaborgium", 269, 269, Kind.TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 107, "Bh", "bohrium", 270, 270, Kind.TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 108, "Hs", "hassium", 269, 269, Kind.TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 109, "Mt", "meitnerium", 278, 278, Kind.TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 110, "Ds", "darmstadtium", 281, 281, Kind.TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 111, "Rg", "roentgenium", 282, 282, Kind.TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 112, "Cn", "copernicium", 285, 285, Kind.TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 113, "Nh", "nihonium", 286, 286, Kind.POST_TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 114, "Fl", "flerovium", 289, 289, Kind.POST_TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 115, "Mc", "moscovium", 290, 290, Kind.POST_TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 116, "Lv", "livermorium", 293, 293, Kind.POST_TRANSITION_METAL, State.SOLID, TRACE);
        add(elements, 117, "Ts", "tennessine", 294, 294, Kind.HALOGEN, State.SOLID, TRACE);
        // Oganesson is the only element after uranium given as GAS.
        add(elements, 118, "Og", "oganesson", 294, 294, Kind.NOBLE_GAS, State.GAS, TRACE);
        // Returns an unmodifiable list. Index n − 1 holds element n only because the calls above
        // run in number order with no gap, and byNumber() depends on that.
        return List.copyOf(elements);
    }

    private static void add(List<Element> into, int number, String symbol, String name,
                            int nucleons, double mass, Kind kind, State state, double abundance) {
        // The stored neutron count is nucleons minus number, so helium gives 4 − 2 = 2. Shells and
        // origin are derived here from the number rather than passed in.
        into.add(new Element(number, symbol, name, nucleons - number, shells(number), mass, kind, state,
                origin(number), abundance));
    }
}
