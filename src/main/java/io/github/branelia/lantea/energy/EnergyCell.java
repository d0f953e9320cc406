package io.github.branelia.lantea.energy;

/**
 * The one thing a machine may ask of any power source: how much it holds, and to give some of it
 * back.
 *
 * <p>{@link #extract} takes EU and answers in whole EU. It returns what was actually given and
 * draws nothing when {@code simulate} is set, so a craft can be budgeted, and then paid, against
 * the same call.
 */
public interface EnergyCell {

    /** The EU held. */
    long stored();

    /**
     * The most EU the cell can hold. The tooltip treats zero or less as an empty cell.
     */
    long capacity();

    /** Give up to {@code requested} EU, returning how much was given. */
    long extract(long requested, boolean simulate);
}
