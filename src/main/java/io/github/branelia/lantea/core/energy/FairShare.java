package io.github.branelia.lantea.core.energy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Divides one tick's delivery budget between consumers by fair share,
 * instead of paying whoever polled first.
 *
 * <p>A claim lives while its consumer keeps asking within its window; claims not
 * refreshed within their window are forgotten.
 */
public final class FairShare {

    /** A live claim: when it was last refreshed, its window and its per-tick want. */
    private static final class Claim {
        long tick;
        int ticks;
        long perTick;
        /** Drawn under this claim during its refresh tick. */
        long taken;
    }

    private final Map<Object, Claim> claims = new HashMap<>();
    private final Map<Object, Long> shares = new HashMap<>();
    private long sharedBudget = -1;
    private boolean stale = true;

    /**
     * How much a consumer that wants {@code amount} spread over the next
     * {@code ticks} ticks may take this tick, given this tick's budget.
     * Registers and refreshes the claim.
     */
    public long allowed(Object who, long amount, int ticks, long budget, long tick) {
        // This returns without touching the claim, so a consumer asking only at zero budget is
        // forgotten once its window lapses.
        if (amount <= 0 || budget <= 0) {
            return 0;
        }
        int window = Math.max(1, ticks);
        forget(tick);
        // The claim's want is the amount averaged over its window, rounded up.
        long perTick = (amount + window - 1) / window;
        var claim = claims.get(who);
        if (claim == null) {
            claim = new Claim();
            claims.put(who, claim);
            claim.tick = Long.MIN_VALUE;
        }
        // The first call in a tick refreshes the claim and resets what it took. Later calls in
        // that tick can only raise the want.
        if (claim.tick != tick) {
            claim.tick = tick;
            claim.ticks = window;
            claim.taken = 0;
            // Unchanged claims keep the cached split (the common steady state).
            if (claim.perTick != perTick) {
                claim.perTick = perTick;
                stale = true;
            }
        } else if (perTick > claim.perTick) {
            claim.perTick = perTick;
            stale = true;
        }
        // Shares are recomputed only when a want changed, a claim was forgotten, or the budget
        // differs from the last split.
        if (stale || budget != sharedBudget) {
            share(budget);
        }
        long share = shares.getOrDefault(who, 0L);
        // The share over the whole window, saturating, less what was already taken this tick.
        long forWindow = share > Long.MAX_VALUE / claim.ticks ? Long.MAX_VALUE : share * claim.ticks;
        // Example: a share of 34 over 3 ticks allows 102, which is capped at the amount of 100,
        // less what was taken.
        return Math.max(0, Math.min(amount, forWindow - claim.taken));
    }

    /** Records an actual take against the consumer's claim. */
    public void took(Object who, long amount) {
        var claim = claims.get(who);
        // Takes of zero, or by a consumer with no claim, are ignored.
        if (claim != null && amount > 0) {
            claim.taken += amount;
        }
    }

    /** The number of live claims. */
    public int takers() {
        return claims.size();
    }

    private void forget(long tick) {
        // A claim lapses once more than its window has passed since its last refresh. The
        // MIN_VALUE test keeps the subtraction from overflowing.
        if (claims.values().removeIf(claim -> claim.tick != Long.MIN_VALUE
            && tick - claim.tick > claim.ticks)) {
            stale = true;
        }
    }

    /** Splits the budget between the claims' per-tick wants. */
    private void share(long budget) {
        var who = new ArrayList<Object>(claims.keySet());
        var wants = new long[who.size()];
        for (int i = 0; i < wants.length; i++) {
            wants[i] = claims.get(who.get(i)).perTick;
        }
        var given = EvenSplit.share(budget, wants);
        shares.clear();
        for (int i = 0; i < given.length; i++) {
            shares.put(who.get(i), given[i]);
        }
        sharedBudget = budget;
        stale = false;
    }
}
