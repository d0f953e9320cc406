package io.github.branelia.lantea.core.energy;

/**
 * The naquadah reactor: burns fuel at a rate that rises with heat and banks what it makes in a
 * buffer. It rests once the buffer is full and warms again when the buffer drops below the
 * restart threshold.
 */
public final class NaquadahReactor {
    /** Output per tick at full heat. */
    public static final long GENERATION = 65_536L;

    /** The buffer's size. */
    public static final long BUFFER = 131_072_000L;

    /** Vials the tank holds. */
    public static final int TANK_VIALS = 2_000;

    /** Fuel one vial gives. */
    public static final long EU_PER_VIAL = 12_288_000L;

    /** The whole tank: {@value #TANK_VIALS} vials. */
    public static final long TANK = TANK_VIALS * EU_PER_VIAL;

    /** Ticks from cold to full heat. */
    public static final int WARM_TICKS = 600;

    /** The lowest restart threshold, in percent. */
    public static final int RESTART_MIN = 50;

    /** The highest restart threshold, in percent. */
    public static final int RESTART_MAX = 100;

    /** The initial restart threshold, in percent. */
    public static final int RESTART_FIRST = 90;

    /** The step the restart threshold moves in. */
    public static final int RESTART_STEP = 5;

    public enum State { STOPPED, WARMING, RUNNING, COOLING, OFF, WAITING, NO_FUEL }

    private boolean on = true;
    private boolean started;
    private int heat;
    private long fuel;
    /** What it has made and not yet given out. */
    private long buffer;
    /** Idle because the buffer filled. */
    private boolean resting;
    /** The restart threshold, as a percent of a full buffer. */
    private int restartBelow = RESTART_FIRST;
    private long lastMade;

    /**
     * One server tick: warm up or cool down, burn fuel, bank what it makes. Returns what was made.
     */
    public long tick() {
        // Hysteresis: it rests once the buffer is full and resumes only below warmAgainBelow(). In
        // between, resting keeps its value. At 90%, resting lasts until the buffer is under
        // 117,964,800.
        if (buffer >= BUFFER) resting = true;
        else if (buffer < warmAgainBelow()) resting = false;
        boolean burning = on && started && fuel > 0L && !resting;
        // Heat moves one step per tick, so going from cold to full and from full to cold both take
        // 600 ticks. Heat is updated before the burn.
        heat = burning ? Math.min(WARM_TICKS, heat + 1) : Math.max(0, heat - 1);
        long burnt = Math.min(Math.min(rate(), fuel), BUFFER - buffer);
        fuel -= burnt;
        long made = Math.min(burnt, BUFFER - buffer);
        buffer += made;
        lastMade = made;
        return made;
    }

    /**
     * Multiplying first keeps precision. Example: heat 300 gives 65,536 × 300 / 600 = 32,768.
     */
    public long rate() {
        return GENERATION * heat / WARM_TICKS;
    }

    /** Add one vial of fuel. Returns false when the tank has no room for it. */
    public boolean pourVial() {
        // Only a whole vial is accepted. Any gap smaller than 12,288,000 refuses it.
        if (TANK - fuel < EU_PER_VIAL) return false;
        fuel += EU_PER_VIAL;
        return true;
    }

    public long draw(long amount) {
        // While off, nothing is given and the buffer is kept.
        if (!on) return 0L;
        long taken = Math.max(0L, Math.min(amount, buffer));
        buffer -= taken;
        return taken;
    }

    public State state() {
        if (!on) return heat > 0 ? State.COOLING : State.OFF;
        // Checked before resting and heat, so an empty started reactor reports NO_FUEL even while
        // cooling.
        if (started && fuel == 0L) return State.NO_FUEL;
        boolean burning = started && !resting;
        if (burning) return heat < WARM_TICKS ? State.WARMING : State.RUNNING;
        if (heat > 0) return State.COOLING;
        return started ? State.WAITING : State.STOPPED;
    }

    /** Vials in the tank; a part-used one counts whole. */
    public int vials() {
        // Rounds up. At most 2,000 vials, so the int cast fits.
        return (int) ((fuel + EU_PER_VIAL - 1) / EU_PER_VIAL);
    }

    public int heatPercent() {
        return heat * 100 / WARM_TICKS;
    }

    public boolean started() { return started; }

    /** Start the reactor; it rests straight away if the buffer is already above the threshold. */
    public void start() { started = true; resting = buffer >= warmAgainBelow(); }

    // --- snapshot seam -----------------------------------------------------------------------

    public boolean on() { return on; }

    /**
     * Turning off leaves started set; state() reports COOLING or OFF until it is on again.
     */
    public void setOn(boolean on) { this.on = on; }

    public void setStarted(boolean started) { this.started = started; }

    public int heat() { return heat; }

    /**
     * The setters clamp to the same ranges tick() keeps, so a restored snapshot cannot exceed
     * them.
     */
    public void setHeat(int heat) { this.heat = Math.max(0, Math.min(WARM_TICKS, heat)); }

    public long fuel() { return fuel; }

    public void setFuel(long fuel) { this.fuel = Math.max(0L, Math.min(TANK, fuel)); }

    public long buffer() { return buffer; }

    public void setBuffer(long buffer) { this.buffer = Math.max(0L, Math.min(BUFFER, buffer)); }

    public boolean resting() { return resting; }

    public void setResting(boolean resting) { this.resting = resting; }

    /** The buffer level below which the reactor warms again. */
    public long warmAgainBelow() { return BUFFER / 100 * restartBelow; }

    public int restartBelow() { return restartBelow; }

    /** Set the restart threshold, clamped to its range and rounded down to a step. */
    public void setRestartBelow(int percent) {
        int kept = Math.max(RESTART_MIN, Math.min(RESTART_MAX, percent));
        // Rounds down to a multiple of the step above RESTART_MIN. Example: 73 gives 73 - 23 % 5 =
        // 70, and 120 clamps to 100.
        restartBelow = kept - (kept - RESTART_MIN) % RESTART_STEP;
    }

    /** What the last tick made. */
    public long lastMade() { return lastMade; }
}
