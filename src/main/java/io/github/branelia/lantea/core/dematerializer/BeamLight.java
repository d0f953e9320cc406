package io.github.branelia.lantea.core.dematerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The light running down the beam. Each time the beam lights a run starts at the lens and its head
 * travels out at {@link #SPEED}; when the beam goes dark the run is let go and its tail follows at
 * the same speed, until it has caught up with the head. Distances are in blocks along the beam,
 * capped at the beam's farthest reach; times are game ticks.
 */
public final class BeamLight {

    /** Blocks the light travels per tick. */
    public static final double SPEED = 2.0;

    /** One run of light. */
    public static final class Run {
        private final long lit;
        private long letGo = -1;
        private int reach;

        Run(long lit, int reach) {
            this.lit = lit;
            this.reach = reach;
        }

        /** When the run was lit. */
        public long lit() {
            return lit;
        }

        /** When it was let go; negative while it is held. */
        public long letGo() {
            return letGo;
        }

        /** How far its head has travelled at {@code time}. */
        public double head(double time) {
            return travelled(time - lit);
        }

        /** How far its tail has travelled at {@code time}; 0 while it is held. */
        public double tail(double time) {
            return letGo < 0 ? 0.0 : travelled(time - letGo);
        }

        private double travelled(double ticks) {
            return Math.max(0.0, Math.min(reach, ticks * SPEED));
        }
    }

    private final List<Run> runs = new ArrayList<>();

    /** Whether any light is on the beam, held or still draining away. */
    public boolean lit() {
        return !runs.isEmpty();
    }

    /** The runs, oldest first; a read-only view. */
    public List<Run> runs() {
        return Collections.unmodifiableList(runs);
    }

    /** Ticks the light takes to travel {@code middle} blocks. */
    public static double takes(int middle) {
        return middle / SPEED;
    }

    /**
     * One tick: a run starts when the beam lights and is let go when it goes dark; a run whose tail
     * has caught up with its head is gone.
     */
    public void tick(boolean on, long gameTime, int farthest) {
        int reach = Math.max(0, farthest);
        Run last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
        boolean held = last != null && last.letGo < 0;
        if (on && !held) {
            runs.add(new Run(gameTime, reach));
        } else if (!on && held) {
            last.letGo = gameTime;
        }
        for (Run run : runs) {
            run.reach = reach;
        }
        runs.removeIf(run -> run.letGo >= 0 && run.tail(gameTime) >= run.head(gameTime));
    }

    /** Whether the light stands at {@code middle} blocks: a run's head got there and its tail not yet. */
    public boolean joins(int middle, long now) {
        for (Run run : runs) {
            if (run.head(now) >= middle && (run.letGo < 0 || run.tail(now) < middle)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a point {@code along} blocks down the beam lies in the light. */
    public boolean reaches(double along, long now) {
        for (Run run : runs) {
            if (along >= run.tail(now) && along <= run.head(now)) {
                return true;
            }
        }
        return false;
    }
}
