package io.github.branelia.lantea.core.dial;

import java.util.Collection;

/**
 * The pure rules for a DHD's crystals. Fitting is explicit: each slot has
 * its own pure predicate, which answers "may this crystal go in this slot, given what
 * is already there?" with no notion of how crystals are physically moved.
 * Installed crystals are described by plain collections.
 */
public final class DhdCrystals {

    /** The number of auxiliary crystal slots on a DHD. */
    public static final int AUXILIARY_SLOTS = 4;

    private DhdCrystals() {
    }

    /** Whether {@code crystal} may be fitted to the master slot: only a master qualifies. */
    public static boolean fitsMaster(DhdCrystal crystal) {
        // Enum constants compare exactly by identity, and a null crystal answers false here.
        return crystal == DhdCrystal.MASTER;
    }

    /** Whether {@code crystal} is the power crystal — the sole candidate for the power slot. */
    public static boolean fitsPower(DhdCrystal crystal) {
        return crystal == DhdCrystal.POWER;
    }

    /** Whether {@code crystal} is the shield crystal — the sole candidate for the shield slot. */
    public static boolean fitsShield(DhdCrystal crystal) {
        return crystal == DhdCrystal.SHIELD;
    }

    /**
     * Whether {@code crystal} may be fitted to an auxiliary slot, given the auxiliary
     * crystals {@code alreadyFitted}: it must be a genuine auxiliary crystal, and the
     * DHD holds each auxiliary role at most once.
     */
    public static boolean fitsAuxiliary(DhdCrystal crystal, Collection<DhdCrystal> alreadyFitted) {
        // Only the kind and duplicates are checked here. Keeping the count within AUXILIARY_SLOTS
        // is left to the caller. An empty collection accepts any auxiliary crystal.
        return crystal.auxiliary() && !alreadyFitted.contains(crystal);
    }

    /** Whether a DHD with these auxiliary crystals can dial another galaxy (needs the range crystal). */
    public static boolean reachesOtherGalaxies(Collection<DhdCrystal> auxiliary) {
        // These capability checks look only at membership, so repeated or non-auxiliary entries in
        // the collection change nothing.
        return auxiliary.contains(DhdCrystal.RANGE);
    }

    /** Whether these auxiliary crystals stabilise wormholes (needs the stabiliser crystal). */
    public static boolean stabilisesWormholes(Collection<DhdCrystal> auxiliary) {
        return auxiliary.contains(DhdCrystal.STABILIZER);
    }

    /** Whether these auxiliary crystals hold wormholes open (needs the hold crystal). */
    public static boolean holdsWormholesOpen(Collection<DhdCrystal> auxiliary) {
        return auxiliary.contains(DhdCrystal.HOLD);
    }
}
