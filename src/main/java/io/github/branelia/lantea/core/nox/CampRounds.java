package io.github.branelia.lantea.core.nox;

import java.util.List;

/**
 * Where each of the camp's people stands: a post by day, the hut they shelter at, a post by the
 * fire at dusk, and where they sleep. Kept as data, not as calls to the world.
 */
public final class CampRounds {

    private CampRounds() {
    }

    /** Where someone stands, and the cell they look at. */
    public record Post(CampLayout.Cell stand, CampLayout.Cell look) {}

    /**
     * One person's rounds: the work post (or none), the hut they shelter at, the dusk post by the
     * fire, and which hut and which sleeping place in it is theirs.
     */
    public record Rounds(Post work, CampLayout.Cell shade, Post dusk, int hut, int sleep) {
        /** Where they sleep. */
        public CampLayout.Cell bed() {
            // hut indexes HUTS (0 to 2), and sleep picks one of that hut's two places. An
            // out-of-range index throws here, not when the Rounds is built. LYA and NAFRAYU share
            // hut 1 on places 0 and 1.
            return CampLayout.sleepingPlaces(CampLayout.HUTS.get(hut)).get(sleep);
        }
    }

    private static CampLayout.Cell at(int x, int z) {
        return new CampLayout.Cell(x, 1, z);
    }

    /** A post standing at (x, z) and looking at (lookX, lookZ). */
    private static Post post(int x, int z, int lookX, int lookZ) {
        return new Post(at(x, z), at(lookX, lookZ));
    }

    private static CampLayout.Cell hut(int index) {
        var hut = CampLayout.HUTS.get(index);
        return at(hut.x(), hut.z());
    }

    /**
     * Must stay above the Rounds below: static fields initialise in order, so a Rounds built
     * before this line would read null.
     */
    private static final CampLayout.Cell FIRE = CampLayout.FIRE;

    /**
     * The work post stands three cells off the table, one past the log seat at z - 2, facing the
     * table. The dusk posts ring the fire two cells out.
     */
    public static final Rounds ANTEAUS = new Rounds(
            post(CampLayout.TABLE.x(), CampLayout.TABLE.z() - 3, CampLayout.TABLE.x(), CampLayout.TABLE.z()),
            hut(0),
            post(FIRE.x(), FIRE.z() - 2, FIRE.x(), FIRE.z()),
            0, 0);

    public static final Rounds LYA = new Rounds(
            post(CampLayout.BED.x(), CampLayout.BED.z() + 3, CampLayout.BED.x(), CampLayout.BED.z()),
            hut(1),
            post(FIRE.x() + 2, FIRE.z(), FIRE.x(), FIRE.z()),
            1, 0);

    public static final Rounds OHPER = new Rounds(
            post(-11, 3, -13, 2),
            hut(2),
            post(FIRE.x() - 2, FIRE.z(), FIRE.x(), FIRE.z()),
            2, 0);

    /**
     * work may be null, as here, so callers must check it before use; KEPT leaves it out.
     */
    public static final Rounds NAFRAYU = new Rounds(
            null, // no work post
            hut(1),
            post(FIRE.x(), FIRE.z() + 2, FIRE.x(), FIRE.z()),
            1, 1);

    public static final List<Rounds> ALL = List.of(ANTEAUS, LYA, OHPER, NAFRAYU);

    // the places where people stand, kept free of growing things
    static final List<CampLayout.Cell> KEPT = List.of(ANTEAUS.work().stand(), ANTEAUS.dusk().stand(),
            LYA.work().stand(), LYA.dusk().stand(),
            OHPER.work().stand(), OHPER.dusk().stand(),
            NAFRAYU.dusk().stand());
}
