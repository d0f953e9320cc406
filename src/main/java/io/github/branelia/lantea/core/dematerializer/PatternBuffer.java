package io.github.branelia.lantea.core.dematerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * The dematerializer's pattern buffer: at most {@link #CAPACITY} patterns, kept in the order they
 * were taken. Each pattern carries a selected flag; only selected patterns are given back, the
 * oldest first.
 *
 * @param <T> what one pattern holds
 */
public final class PatternBuffer<T> {

    /** How many patterns the buffer holds. */
    public static final int CAPACITY = 8;

    /** The saved format written now; {@link #stillHeld} judges older ones. */
    public static final int VERSION = 2;

    /** Working ticks between two patterns given back. */
    public static final int GIVE_EVERY = 20;

    /**
     * One held pattern.
     *
     * @param player   whether it holds a player
     * @param selected whether it is given back when the beam gives
     */
    public record Pattern<T>(T data, boolean player, boolean selected) {
    }

    private final List<Pattern<T>> patterns = new ArrayList<>();

    /** Takes a pattern in, selected; refused ({@code false}) when the buffer is full. */
    public boolean add(T data, boolean isPlayer) {
        if (!hasRoom()) {
            return false;
        }
        patterns.add(new Pattern<>(data, isPlayer, true));
        return true;
    }

    /** Puts back a saved pattern as it was saved, unless the buffer is full. */
    public void restore(T data, boolean isPlayer, boolean selected) {
        if (hasRoom()) {
            patterns.add(new Pattern<>(data, isPlayer, selected));
        }
    }

    public boolean hasRoom() {
        return patterns.size() < CAPACITY;
    }

    public int size() {
        return patterns.size();
    }

    /** The patterns, oldest first; a read-only view that follows the buffer. */
    public List<Pattern<T>> patterns() {
        return Collections.unmodifiableList(patterns);
    }

    /** Empties the buffer, returning what it held, oldest first. */
    public List<Pattern<T>> drain() {
        List<Pattern<T>> all = new ArrayList<>(patterns);
        patterns.clear();
        return all;
    }

    /**
     * Takes out and returns the oldest selected pattern whose data is {@code eligible}; {@code
     * null} when there is none, and then nothing changes.
     */
    @Nullable
    public Pattern<T> giveNext(Predicate<T> eligible) {
        for (Iterator<Pattern<T>> it = patterns.iterator(); it.hasNext(); ) {
            Pattern<T> pattern = it.next();
            if (pattern.selected() && eligible.test(pattern.data())) {
                it.remove();
                return pattern;
            }
        }
        return null;
    }

    /** Removes every pattern that matches and returns them, oldest first. */
    public List<Pattern<T>> remove(Predicate<Pattern<T>> which) {
        List<Pattern<T>> removed = new ArrayList<>();
        for (Iterator<Pattern<T>> it = patterns.iterator(); it.hasNext(); ) {
            Pattern<T> pattern = it.next();
            if (which.test(pattern)) {
                it.remove();
                removed.add(pattern);
            }
        }
        return removed;
    }

    /** Sets the selected flag of the pattern at {@code index}; an index out of range is ignored. */
    public void select(int index, boolean selected) {
        // The index may come from a client, so a stale or forged one changes nothing.
        if (index < 0 || index >= patterns.size()) {
            return;
        }
        Pattern<T> pattern = patterns.get(index);
        patterns.set(index, new Pattern<>(pattern.data(), pattern.player(), selected));
    }

    /** Whether a pattern is due to be given back after this many unbroken working ticks. */
    public static boolean giveDue(int workingTicks) {
        return workingTicks > 0 && workingTicks % GIVE_EVERY == 0;
    }

    /**
     * Whether a pattern saved in format {@code savedVersion} is still held on loading. Things keep
     * their saved entity and always are; players are held through a record that only formats from
     * {@link #VERSION} on match, so a player saved before is let go.
     */
    public static boolean stillHeld(int savedVersion, boolean isPlayer) {
        return !isPlayer || savedVersion >= VERSION;
    }
}
