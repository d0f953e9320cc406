package io.github.branelia.lantea.core.state;

import io.github.branelia.lantea.core.dial.DialPlan;
import io.github.branelia.lantea.core.structure.GateKind;

/**
 * The ring's motion over time: start and stop ticks of the turn, the end of the lock hold, the
 * angles it turns between, and the chevron index and symbol it is heading for.
 *
 * <p>A new motion simply starts from wherever the ring currently is, so commands that arrive
 * before the old motion is over stay smooth.
 */
public record GateMotion(
        long start,
        long stop,
        long lockEnd,
        double from,
        double to,
        int index,
        int symbol
) {

    /** at rest */
    public static final GateMotion REST = new GateMotion(0, 0, 0, 0, 0, -1, -1);

    /** The symbol id that marks a glyph sweep. */
    public static final int SWEEP = -2;

    /** The longest a sweep takes, in ticks (see {@link GlyphLights#sweptTiles}). */
    public static final int SWEEP_TICKS = 18;

    /** The ticks the sweep needs to cross one tile of the ring. */
    public static final int SWEEP_TILE_TICKS = 3;

    /**
     * The ring's current angle (smoothstep ease).
     *
     * @param tick absolute game time
     */
    public double angle(double tick) {
        double t = fraction(tick, start, stop);
        // This is the smoothstep curve 3t² - 2t³, which starts and stops at zero speed. At t =
        // 0.25 the ring has covered 0.15625 of the turn; at t = 0.5 it has covered half.
        return from + (to - from) * t * t * (3.0 - 2.0 * t);
    }

    /** The lock's depth: rises from 0 and falls back to 0 over the lock hold. */
    public double latch(double tick) {
        // Zero at and before stop and from lockEnd on, peaking at 1 halfway through the hold. If
        // lockEnd is not after stop, it is always zero.
        if (tick <= stop || tick >= lockEnd) {
            return 0.0;
        }
        double t = fraction(tick, stop, lockEnd);
        return Math.sin(Math.PI * t);
    }

    /** The progress through the current motion, 0 to 1. */
    public double progress(double tick) {
        return fraction(tick, start, stop);
    }

    /**
     * The motion for the phase that has just become active, for a Milky Way gate.
     */
    public GateMotion advance(GatePhase phase, long now) {
        return advance(phase, now, GateKind.MILKY_WAY);
    }

    /** Like {@link #advance(GatePhase, long)}, for the given kind of gate. */
    public GateMotion advance(GatePhase phase, long now, GateKind kind) {
        int symbols = kind.glyphSet().size();
        if (phase instanceof GatePhase.Encoding encoding
                && encoding.chevronsLocked() < encoding.target()) {
            int nextIndex = encoding.chevronsLocked();
            // Symbols already entered take precedence over the plan. With no plan and the index
            // past them, orElseThrow throws NoSuchElementException.
            int nextSymbol = nextIndex < encoding.symbols().size()
                    ? encoding.symbols().get(nextIndex)
                    : encoding.plan().orElseThrow().symbolAt(nextIndex);
            long deadline = encoding.nextLockAt();
            // Only a Pegasus ring moves while encoding; any other ring stands still.
            if (kind != GateKind.PEGASUS) {
                return still(now);
            }
            // same chevron, symbol and deadline: keep the running motion
            if (index == nextIndex && symbol == nextSymbol && lockEnd == deadline) {
                return this;
            }
            int length = encoding.plan().map(DialPlan::chevrons).orElse(0);
            long run = PegasusRun.PACE.ticks(nextIndex, length, encoding.lockTicks(), 0);
            double angle = angle(now);
            // from equals to, so this only carries timing and does not rotate. The start is never
            // before now: with a deadline of 100, a run of 30 and now 80, the motion starts at 80.
            return new GateMotion(Math.max(now, deadline - run), deadline, deadline, angle, angle, nextIndex, nextSymbol);
        }
        if (phase instanceof GatePhase.Manual manualPhase) {
            return manual(manualPhase, now, symbols, kind);
        }
        if (phase instanceof GatePhase.Dialing dialing) {
            int nextIndex = dialing.chevronsLocked();
            int nextSymbol = dialing.plan().symbolAt(nextIndex);
            long deadline = dialing.nextSymbolAt();
            if (index == nextIndex && symbol == nextSymbol && stop == deadline) {
                return this;
            }
            double initial = angle(now);
            double target = nextSymbol * 360.0 / symbols;
            // Java's % keeps the sign of the dividend, so adding 360 and taking % again brings
            // delta into [0, 360).
            double delta = ((target - initial) % 360.0 + 360.0) % 360.0;
            // Odd indexes turn clockwise (negative) and even ones counterclockwise, always by a
            // nonzero amount of up to one revolution. For example, with 39 symbols, symbol 13 sits
            // at 120°; from 100° an even index turns +20 and an odd one turns -340. A symbol
            // already on top gets a full revolution.
            if ((nextIndex & 1) != 0) {
                delta = delta == 0.0 ? -360.0 : delta - 360.0;
            } else if (delta == 0.0) {
                delta = 360.0;
            }
            return new GateMotion(now, deadline, deadline, initial, initial + delta, nextIndex, nextSymbol);
        }
        if (phase instanceof GatePhase.Locking locking) {
            // Locking keeps the turn as it is and only moves lockEnd, which is where latch() takes
            // its timing from.
            return new GateMotion(start, stop, locking.lockCompleteAt(), from, to, index, symbol);
        }
        // an incoming call on a pegasus gate sweeps its glyphs up to the share of chevrons locked
        if (phase instanceof GatePhase.Incoming incoming && kind == GateKind.PEGASUS) {
            // The target is the share of SYMBOLS matching the chevrons locked, using integer
            // division and capped at SYMBOLS. A length of zero or less gives 0.
            int target = incoming.length() <= 0 ? 0
                    : Math.min(GlyphLights.SYMBOLS,
                            GlyphLights.SYMBOLS * incoming.chevrons() / incoming.length());
            // a running sweep continues from the tiles it has already lit
            int lit = symbol == SWEEP ? GlyphLights.sweptTiles(this, now) : 0;
            // In a sweep, from and to hold tile counts, not angles, which is why to is compared to
            // the target as an int.
            if (symbol == SWEEP && (int) to == target) {
                return this;
            }
            // Each tile takes 3 ticks, clamped to between 1 and 18: 4 tiles take 12 ticks, 10
            // tiles take 18, and no tiles or a smaller target take 1.
            long ticks = Math.max(1L, Math.min(SWEEP_TICKS,
                    Math.max(0, target - lit) * SWEEP_TILE_TICKS));
            return new GateMotion(now, now + ticks, now + ticks, lit, target, -1, SWEEP);
        }
        return still(now);
    }

    /**
     * The motion for a state of the manual dialing session: turning the ring, or holding for a
     * pending lock.
     */
    private GateMotion manual(GatePhase.Manual m, long now, int symbols, GateKind kind) {
        // The next chevron index is the number of symbols entered so far.
        int nextIndex = m.symbols().size();
        if (kind == GateKind.PEGASUS) {
            return still(now);
        }
        if (m.turning()) {
            if (index == nextIndex && symbol == m.top() && stop == m.turnStop()) {
                return this;
            }
            double initial = angle(now);
            return new GateMotion(now, m.turnStop(), m.turnStop(),
                    initial, initial + turn(initial, m.top(), symbols, m.clockwise()),
                    nextIndex, m.top());
        }
        // A pending symbol of 0 or more means a lock is waiting. The ring stands still (stop is
        // now) while the latch runs until lockAt.
        if (m.pending() >= 0) {
            if (index == nextIndex && symbol == m.pending() && lockEnd == m.lockAt()) {
                return this;
            }
            double angle = angle(now);
            return new GateMotion(now, now, m.lockAt(), angle, angle, nextIndex, m.pending());
        }
        return still(now);
    }

    /**
     * The symbol nearest the top at the ring's given angle.
     */
    public static int symbolAtTop(double angle, int symbols) {
        // Math.round gives a long, and floorMod keeps negative angles in [0, symbols). For
        // example, with 39 symbols, -9.23° rounds to -1, which becomes 38.
        return (int) Math.floorMod(Math.round(angle * symbols / 360.0), (long) symbols);
    }

    /**
     * The turn from an angle onto a target symbol: negative for clockwise, positive for
     * counterclockwise, at most one revolution, and zero when the symbol is already on top.
     */
    public static double turn(double angle, int symbol, int symbols, boolean clockwise) {
        // Within 1e-6 of a full turn counts as already on top. Otherwise, for example, up = 20
        // gives 20 counterclockwise or -340 clockwise.
        double up = ((symbol * 360.0 / symbols - angle) % 360.0 + 360.0) % 360.0;
        if (up < 1e-6 || up > 359.999999) {
            return 0.0;
        }
        return clockwise ? up - 360.0 : up;
    }

    private GateMotion still(long now) {
        // The ring is only reset to a standstill at its current angle if it is doing something. A
        // motion already at rest is returned unchanged.
        if (index >= 0 || symbol == SWEEP || stop > now || lockEnd > now) {
            double angle = angle(now);
            return new GateMotion(now, now, now, angle, angle, -1, -1);
        }
        return this;
    }

    /**
     * Normalized progress from start to stop.
     *
     * <p>When {@code stop <= start} this returns progress {@code 1.0} so the interpolation does
     * not divide by zero.
     */
    private static double fraction(double tick, long begin, long end) {
        double t;
        if (end <= begin) {
            t = 1.0;
        } else {
            // Clamped, so ticks before begin read as 0 and ticks after end read as 1.
            t = Math.max(0.0, Math.min(1.0, (tick - begin) / (end - begin)));
        }
        return t;
    }
}
