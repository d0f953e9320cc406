/*
 * A repeating tick timer. due returns true and reschedules one period later once tick reaches the
 * next firing, or when tick lies more than a period before it, as after the clock jumps back.
 * first is folded into 0..ticks-1.
 */
package io.github.branelia.lantea.core.people;

public final class Every {
    private final int ticks;
    private int next;

    public Every(int ticks, int first) {
        if (ticks < 1) {
            throw new IllegalArgumentException("ticks must be at least 1");
        }
        this.ticks = ticks;
        this.next = Math.floorMod(first, ticks);
    }

    public boolean due(int tick) {
        if (tick < next && next - tick <= ticks) {
            return false;
        }
        from(tick);
        return true;
    }

    public void from(int tick) {
        next = tick + ticks;
    }
}
