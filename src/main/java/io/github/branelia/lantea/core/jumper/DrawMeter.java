package io.github.branelia.lantea.core.jumper;

public final class DrawMeter {

    /** One second, the window the meter averages over. */
    public static final int TICKS = 20;

    /**
     * Ring of the last 20 closed ticks; spent[at] is always the oldest.
     */
    private final double[] spent = new double[TICKS];
    private int at;
    private double sum;
    private double thisTick;

    /** Take EU this tick. Non-positive and non-finite draws are ignored. */
    public void use(double eu) {
        if (eu > 0.0D && Double.isFinite(eu)) thisTick += eu;
    }

    /** Close the tick, slide the window on by one, and start the next. */
    public void tick() {
        // Add the new tick and drop the oldest in one step, then clear a near-zero residue.
        sum += thisTick - spent[at];
        spent[at] = thisTick;
        at = (at + 1) % TICKS;
        thisTick = 0.0D;
        // Float drift can leave the running sum slightly off; anything under 1e-9, negative values
        // included, becomes 0.
        if (sum < 1.0E-9D) sum = 0.0D;
    }

    /** EU per tick over the last second. */
    public double average() {
        // 100 EU drawn in one tick reads as 5 per tick for the next 20 ticks.
        return sum / TICKS;
    }
}
