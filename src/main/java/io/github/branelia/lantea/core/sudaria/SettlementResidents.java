/*
 * Builds the settlement's people once, in a static block, from a fixed table of house index, role
 * and farmer flag, reading positions from SettlementPlan.pieces(). Each entry gets a job chosen
 * first by the flag and then by role, a per-role variant count, a seed from its house index (which
 * is also its slot), and the nearest well. Farmers also get the nearest field with room and a spot
 * counted on that field. A keeper with no house is appended last, and all() and house() read the
 * finished list.
 */
package io.github.branelia.lantea.core.sudaria;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// The people of the settlement, dealt out over its houses, each with a
/// job, and farmers with a field and a spot on it.
public final class SettlementResidents {

    /**
     * A slot number above every house index in the table, which stops at 35, so the keeper's seed
     * differs from every resident's.
     */
    public static final int ALLINA_SLOT = 1000;
    /**
     * How many farmers may share one field; nearest skips a field once its count reaches this.
     */
    public static final int PER_FIELD = 2;

    public enum Job {
        FARM,
        DOOR,
        PLAY,
        SIT,
        BAKE,
        WRITE,
        KEEP
    }

    public record Resident(int slot, DaganRole role, int variant, long seed,
                           int house, Job job, int field, int spot, int well) {
    }

    // house indices follow SettlementPlan.pieces() order.
    private static final List<Resident> ALL = new ArrayList<>();

    static {
        // house, role, farmer
        Object[][] afterSquare = {
                {10, DaganRole.MAN, false},
                {11, DaganRole.LIRRA, false},
                {12, DaganRole.WOMAN, false},
                {13, DaganRole.OLD_WOMAN, false},
                {14, DaganRole.GIRL, false},
                {1, DaganRole.SANNA, false},
                {2, DaganRole.OLD_MAN, false},
                {3, DaganRole.WOMAN, false},
                {16, DaganRole.MAN, false},
                {17, DaganRole.MAN, true},
                {18, DaganRole.WOMAN, false},
                {19, DaganRole.WOMAN, true},
                {20, DaganRole.OLD_WOMAN, false},
                {21, DaganRole.MAN, true},
                {22, DaganRole.WOMAN, false},
                {23, DaganRole.BOY, false},
                {24, DaganRole.OLD_MAN, false},
                {25, DaganRole.MAN, true},
                {26, DaganRole.WOMAN, true},
                {27, DaganRole.BOY, false},
                {28, DaganRole.MAN, true},
                {30, DaganRole.WOMAN, true},
                {31, DaganRole.OLD_WOMAN, false},
                {32, DaganRole.MAN, true},
                {33, DaganRole.BOY, false},
                {34, DaganRole.OLD_MAN, false},
                {35, DaganRole.GIRL, false},
        };
        Map<DaganRole, Integer> byRole = new EnumMap<>(DaganRole.class);
        Map<Integer, Integer> stewards = new HashMap<>();
        for (Object[] entry : afterSquare) {
            int house = (Integer) entry[0];
            DaganRole role = (DaganRole) entry[1];
            // The index must exist in the plan's list, and because the plan drops pieces that
            // collide, which piece sits at an index depends on what was accepted before it.
            SettlementPlan.Piece place = SettlementPlan.pieces().get(house);
            int field = -1, spot = -1;
            Job job;
            // The farmer flag is tested before any role, so a farmer's role never picks its job.
            if ((Boolean) entry[2]) {
                job = Job.FARM;
                field = nearest(place, SettlementPlan.Kind.FIELD, stewards);
                // merge returns the new count, so the first farmer on a field gets spot 0 and the
                // second gets spot 1.
                spot = stewards.merge(field, 1, Integer::sum) - 1;
            } else if (role == DaganRole.LIRRA) {
                job = Job.BAKE;
            } else if (role == DaganRole.SANNA) {
                job = Job.WRITE;
            } else if (role.child()) {
                job = Job.PLAY;
            } else if (role == DaganRole.OLD_MAN || role == DaganRole.OLD_WOMAN) {
                job = Job.SIT;
            } else {
                job = Job.DOOR;
            }
            // A count kept per role starting at 0; for example, the third MAN in the table gets 2
            // before role.variant is applied.
            int variant = byRole.merge(role, 1, Integer::sum) - 1;
            ALL.add(new Resident(house, role, role.variant(variant), seed(house), house, job,
                    field, spot, nearest(place, SettlementPlan.Kind.WELL, null)));
        }
        // Allina has no house; she keeps by the square's well.
        SettlementPlan.Piece square = SettlementPlan.pieces().get(0);
        // Uses the id of the first piece, which the plan adds as the square's well.
        ALL.add(new Resident(ALLINA_SLOT, DaganRole.ALLINA, 0, seed(ALLINA_SLOT), -1, Job.KEEP,
                -1, -1, square.id()));
    }

    private SettlementResidents() { }

    public static List<Resident> all() {
        return ALL;
    }

    /// House index of the first resident with a role, or -1.
    public static int house(DaganRole role) {
        // Searches in list order, so the earliest table entry with the role wins, and the keeper
        // comes last.
        for (Resident resident : ALL) {
            if (resident.role() == role) {
                return resident.house();
            }
        }
        return -1;
    }

    private static long seed(int slot) {
        // Multiplying the slot by the 64-bit golden-ratio constant wraps on overflow, spreading
        // neighbouring slots far apart before the XOR.
        return 0xDA6A11AL ^ ((long) slot * 0x9E3779B97F4A7C15L);
    }

    /// Nearest piece of a kind; with `taken`, fields already held by two
    /// are skipped.
    private static int nearest(SettlementPlan.Piece house, SettlementPlan.Kind kind,
                               Map<Integer, Integer> taken) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (SettlementPlan.Piece place : SettlementPlan.pieces()) {
            if (place.kind() != kind) {
                continue;
            }
            // Only the field search passes a map; the well search passes null, so wells have no
            // cap.
            if (taken != null && taken.getOrDefault(place.id(), 0) >= PER_FIELD) {
                continue;
            }
            double d = Math.hypot(place.x() - house.x(), place.z() - house.z());
            // The strict comparison lets ties keep the earlier piece, and the result stays -1 when
            // no piece of the kind is found.
            if (d < bestDistance) {
                bestDistance = d;
                best = place.id();
            }
        }
        return best;
    }
}
