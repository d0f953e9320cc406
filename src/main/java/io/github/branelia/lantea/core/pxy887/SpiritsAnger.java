package io.github.branelia.lantea.core.pxy887;

import java.util.Optional;

/**
 * What the valley's spirits hold against you.
 *
 * <p>A single accumulating grudge, kept in {@link Standing}: it grows with
 * ore and stone dug and with blows struck, and cools a little each day.
 * As it climbs the spirits send omens, and {@link #after} decides whether
 * one is sent and which.
 *
 * <p>Pure rules and arithmetic: no game state, no clock, no randomness of
 * its own. Callers keep the {@link Standing} and bring the rolls.
 */
public final class SpiritsAnger {

    /** Anger from one ore dug. */
    public static final int PER_ORE = 3;

    /** Stone dug per point of anger. */
    public static final int STONE_PER_ANGER = 4;

    /** Anger from one living thing struck. */
    public static final int PER_BLOW = 10;
    /** Anger from one wolf struck. */
    public static final int PER_WOLF_BLOW = 5;

    /** Anger shed per day. */
    public static final int CALMS_PER_DAY = 5;

    /**
     * Divisor turning anger into the nightly chance of an omen, before it
     * is held between {@link #LEAST_CHANCE} and {@link #MOST_CHANCE}.
     */
    public static final double CHANCE_OVER = 150.0;

    /** The lowest nightly chance once omens can come at all. */
    public static final double LEAST_CHANCE = 0.25;

    /** The highest nightly chance, however angry. */
    public static final double MOST_CHANCE = 0.6;

    /** Anger from which the valley refuses you. */
    public static final int REFUSED_FROM = 40;

    /** The most anger left standing after an expulsion. */
    public static final int EXPELLED_TO = 40;

    /** Whether {@link #after} may draw TAKEN and EXPELLED; off. */
    public static final boolean SENDS_AWAY = false;

    /** Switched off. */
    public static final boolean AWAKE = false;

    /** Game ticks in a day. */
    public static final long DAY = 24000L;

    /** The omens, each with the anger from which it can come. */
    public enum Omen {
        /**
         * Thresholds rise in declaration order. worst and the draw in after walk values() in this
         * order, and after indexes its weights by ordinal, so reordering changes which omen is
         * picked.
         */
        RAVEN(6),
        WOLF(15),
        MIST(30),
        TAKEN(40),
        EXPELLED(70);

        private final int from;

        Omen(int from) {
            this.from = from;
        }

        public int from() {
            return from;
        }
    }

    /**
     * One valley's standing: the {@link #anger} the spirits hold, the game
     * day it was last settled on, the ore {@link #dug}, when a bar ends,
     * the {@link #rock} dug toward the next point, how many of each omen
     * were sent for the current grudge, whether one was taken, and how
     * many expulsions there have been.
     */
    public record Standing(
            int anger,
            long day,
            int dug,
            long barredUntil,
            int rock,
            int ravens,
            int wolves,
            int mists,
            boolean wasTaken,
            int expulsions) {

        /**
         * A day of -1 marks a standing never settled; on() gives it the first day it sees, without
         * cooling.
         */
        public static final Standing NONE = new Standing(0, -1, 0, 0L, 0, 0, 0, 0, false, 0);

        /** A standing with no rock, omens, taking or expulsions counted. */
        public Standing(int anger, long day, int dug, long barredUntil) {
            this(anger, day, dug, barredUntil, 0, 0, 0, 0, false, 0);
        }

            /**
             * The standing as of {@code today}: the anger cools by
             * {@link #CALMS_PER_DAY} for each day passed. A standing with no
             * day yet simply takes {@code today}.
             */
            public Standing on(long today) {
                // Cools only when time has moved forward; a today at or before day returns this
                // unchanged, so anger never warms back. Example: 23 anger three days on is 23 - 15
                // = 8, and five days on is 0.
                if (day >= 0 && today > day) {
                    // Clamped at zero the result is at most anger, so the cast back to int keeps
                    // its value.
                    int calmed = (int) Math.max(0,
                            anger - (today - day) * CALMS_PER_DAY);
                    /* Fully calmed: the omens sent for this grudge are forgotten. */
                    if (calmed == 0) {
                        return new Standing(0, today, dug, barredUntil, rock,
                                0, 0, 0, false, expulsions);
                    }
                    return new Standing(calmed, today, dug, barredUntil, rock,
                            ravens, wolves, mists, wasTaken, expulsions);
                }
                return day < 0
                        ? new Standing(anger, today, dug, barredUntil, rock,
                                ravens, wolves, mists, wasTaken, expulsions)
                        : this;
            }

            /** This with only the anger changed. */
            public Standing withAnger(int anger) {
                return new Standing(anger, day, dug, barredUntil, rock,
                        ravens, wolves, mists, wasTaken, expulsions);
            }

            /** One ore dug. */
            public Standing dugOre() {
                return new Standing(anger + PER_ORE, day, dug + 1, barredUntil, rock,
                        ravens, wolves, mists, wasTaken, expulsions);
            }

            /** One stone dug: every {@link #STONE_PER_ANGER} stones add a point of anger. */
            public Standing dugRock() {
                // rock runs 0 to 3: the fourth stone adds one anger and resets it to 0, so 8
                // stones add 2.
                if (rock + 1 >= STONE_PER_ANGER) {
                    return new Standing(anger + 1, day, dug, barredUntil, 0,
                            ravens, wolves, mists, wasTaken, expulsions);
                }
                return new Standing(anger, day, dug, barredUntil, rock + 1,
                        ravens, wolves, mists, wasTaken, expulsions);
            }

            /** A living thing struck. */
            public Standing struckOne() {
                return withAnger(anger + PER_BLOW);
            }

            /** A wolf struck. */
            public Standing struckWolf() {
                return withAnger(anger + PER_WOLF_BLOW);
            }

            /** The grudge with one more of {@code omen} counted. */
            public Standing sent(Omen omen) {
                return switch (omen) {
                    case RAVEN -> new Standing(anger, day, dug, barredUntil, rock,
                            ravens + 1, wolves, mists, wasTaken, expulsions);
                    case WOLF -> new Standing(anger, day, dug, barredUntil, rock,
                            ravens, wolves + 1, mists, wasTaken, expulsions);
                    case MIST -> new Standing(anger, day, dug, barredUntil, rock,
                            ravens, wolves, mists + 1, wasTaken, expulsions);
                    // TAKEN and EXPELLED are not counted here; taken() and expelled() record
                    // those.
                    case TAKEN, EXPELLED -> this;
                };
            }

            /** How often {@code omen} has already been sent for this grudge. */
            public int times(Omen omen) {
                return switch (omen) {
                    case RAVEN -> ravens;
                    case WOLF -> wolves;
                    case MIST -> mists;
                    case TAKEN -> wasTaken ? 1 : 0;
                    case EXPELLED -> expulsions;
                };
            }

            /** The grudge once one has been taken: ore count cleared. */
            public Standing taken() {
                return new Standing(anger, day, 0, barredUntil, rock,
                        ravens, wolves, mists, true, expulsions);
            }

            /**
             * The grudge once you have been expelled at {@code now}: anger
             * held to at most {@link #EXPELLED_TO}, ore count cleared, and
             * barred for {@link #barDays} days of this expulsion.
             */
            public Standing expelled(long now) {
                // 1-based count of this expulsion, choosing 1, 3 or 7 barred days. Example: the
                // second, at tick 100000, is barred until 100000 + 24000 * 3 = 172000.
                int times = expulsions + 1;
                // The day stays, and wasTaken is cleared so TAKEN may come again. Anger at or
                // above 40 lands exactly on REFUSED_FROM, so refused() still holds afterward.
                return new Standing(Math.min(anger, EXPELLED_TO), day, 0,
                        now + DAY * barDays(times), rock, ravens, wolves, mists,
                        false, times);
            }

            public boolean barred(long now) {
                // Strict: at barredUntil itself the bar has ended.
                return now < barredUntil;
            }

            public boolean refused() {
                return anger >= REFUSED_FROM;
            }
        }

    private SpiritsAnger() {
    }

    /** Weariness for an anger: 0.4 when calm, growing with anger up to 2. */
    public static float weariness(int anger) {
        // Negative anger counts as calm. Example: 40 gives 0.4 + 0.5 = 0.9; 2 is reached at 128.
        return (float) Math.min(2.0, 0.4 + Math.max(0, anger) / 80.0);
    }

    /**
     * Ticks between howls: {@code -1} below {@link Omen#WOLF} (none), then
     * falling from 2400 to 500 as anger nears {@link Omen#EXPELLED}.
     */
    public static int howlGap(int anger) {
        if (anger < Omen.WOLF.from()) {
            return -1;
        }
        // t runs from 0 at WOLF (15) to 1 at EXPELLED (70). Example: 42.5 gives t of 0.5, a gap of
        // 1450 ticks.
        double t = Math.min(1.0,
                (anger - (double) Omen.WOLF.from()) / (Omen.EXPELLED.from() - (double) Omen.WOLF.from()));
        return (int) Math.round(2400 + (500 - 2400) * t);
    }

    /** How far, in blocks, a howl carries: 60 up to {@link Omen#WOLF}, down to 18 at {@link Omen#EXPELLED}. */
    public static double howlFar(int anger) {
        // Clamped both ways, so anger below 15 keeps the full 60. Example: 42.5 carries 39 blocks.
        double t = Math.max(0, Math.min(1.0,
                (anger - (double) Omen.WOLF.from()) / (Omen.EXPELLED.from() - (double) Omen.WOLF.from())));
        return 60 + (18 - 60) * t;
    }

    /** Days barred after the (1-based) {@code n}th expulsion: 1, then 3, then 7. */
    public static int barDays(int n) {
        // n of zero or below also gives 1; every expulsion from the third on gives 7.
        return n <= 1 ? 1 : (n == 2 ? 3 : 7);
    }

    /**
     * The nightly chance of an omen: none below {@link Omen#RAVEN}, then
     * anger over {@link #CHANCE_OVER}, held between {@link #LEAST_CHANCE}
     * and {@link #MOST_CHANCE}.
     */
    public static double chance(int anger) {
        if (anger < Omen.RAVEN.from()) {
            return 0.0;
        }
        // Example: 6 gives 0.04, raised to 0.25; 60 gives 0.4; 90 and above give 0.6.
        return Math.min(MOST_CHANCE, Math.max(LEAST_CHANCE, anger / CHANCE_OVER));
    }

    /** The most severe omen whose threshold {@code anger} has reached, if any. */
    public static Optional<Omen> worst(int anger) {
        Omen worst = null;
        for (Omen omen : Omen.values()) {
            if (anger >= omen.from()) {
                worst = omen;
            }
        }
        return Optional.ofNullable(worst);
    }

    /**
     * What, if anything, the spirits send this night. {@code roll} decides
     * whether anything comes at all (against {@link #chance});
     * {@code pick} decides which, by weights that shift with the anger:
     * RAVEN falls 4 to 2, WOLF rises 2 to 3, MIST rises 1 to 3.
     */
    public static Optional<Omen> after(Standing standing, double roll, double pick) {
        return after(standing, roll, pick, SENDS_AWAY);
    }

        /**
         * As {@link #after(Standing, double, double)}, but with TAKEN and
         * EXPELLED weighed in as well when {@code sendsAway} is set.
         */
        static Optional<Omen> after(Standing standing, double roll, double pick, boolean sendsAway) {
        int anger = standing.anger();
        // The roll is tested first: a roll at or above the chance sends nothing, whatever the
        // pick.
        if (anger < Omen.RAVEN.from() || roll >= chance(anger)) {
            return Optional.empty();
        }
        // grown runs from 0 at RAVEN (6) to 1 at TAKEN (40) and stays at 1 above that.
        double grown = Math.min(1.0,
                (anger - (double) Omen.RAVEN.from()) / (Omen.TAKEN.from() - (double) Omen.RAVEN.from()));
        /* Per omen, indexed by ordinal: RAVEN, WOLF, MIST, TAKEN, EXPELLED. */
        double[] weight = new double[Omen.values().length];
        weight[Omen.RAVEN.ordinal()] = 4.0 - 2.0 * grown;
        weight[Omen.WOLF.ordinal()]  = 2.0 + grown;
        weight[Omen.MIST.ordinal()]  = 1.0 + 2.0 * grown;
        /* TAKEN only once per grudge. */
        weight[Omen.TAKEN.ordinal()]    = sendsAway && anger >= Omen.TAKEN.from() && !standing.wasTaken()
                ? 1.0 + 5.0 * Math.min(1.0, (anger - Omen.TAKEN.from()) / 30.0) : 0.0;
        // EXPELLED weighs 1 at 70 up to 8 at 100 and may come again; TAKEN, above, weighs 1 at 40
        // up to 6 at 70.
        weight[Omen.EXPELLED.ordinal()] = sendsAway && anger >= Omen.EXPELLED.from()
                ? 1.0 + 7.0 * Math.min(1.0, (anger - Omen.EXPELLED.from()) / 30.0) : 0.0;

        double sum = 0;
        for (double w : weight) {
            sum += w;
        }
        // Example: anger 23 gives grown 0.5 and weights 3, 2.5 and 2 over a sum of 7.5. A pick of
        // 0.5 sets at to 3.75; RAVEN leaves 0.75 and WOLF takes it below zero, so WOLF is sent.
        double at = pick * sum;
        for (Omen omen : Omen.values()) {
            at -= weight[omen.ordinal()];
            if (at < 0) {
                return Optional.of(omen);
            }
        }
        // Reached only when pick * sum is not below the total, as for a pick of 1.0 or more.
        return Optional.of(Omen.MIST);
    }
}
