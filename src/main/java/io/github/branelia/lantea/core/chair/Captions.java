package io.github.branelia.lantea.core.chair;

import java.util.List;

/**
 * A timed sequence of caption lines, each fading in when it starts and out
 * before the next one.
 */
public final class Captions {

    private final List<Stage> stages;
    private final double end;

    /** One line of the sequence. */
    public record Stage(double at, String name, String prefix) {

        public String titleKey() {
            return prefix + "." + name + ".title";
        }

        public String textKey() {
            return prefix + "." + name + ".text";
        }
    }

    /**
     * Arguments alternate a Number time and a String name. A trailing odd one is dropped, and any
     * other type fails the cast. Times are expected in rising order.
     */
    public Captions(String prefix, double end, Object... timesAndNames) {
        Stage[] built = new Stage[timesAndNames.length / 2];
        for (int i = 0; i < built.length; i++) {
            built[i] = new Stage(((Number) timesAndNames[i * 2]).doubleValue(),
                    (String) timesAndNames[i * 2 + 1], prefix);
        }
        this.stages = List.of(built);
        this.end = end;
    }

    public List<Stage> stages() {
        return stages;
    }

    /** The line showing at this point, or null if none or an unnamed one. */
    public Stage at(double seconds) {
        Stage chosen = null;
        for (Stage stage : stages) {
            // The last stage listed at or before this time wins, so the order of the list decides.
            if (seconds >= stage.at()) {
                chosen = stage;
            }
        }
        // An empty name works as a gap with nothing shown.
        if (chosen == null || chosen.name().isEmpty()) {
            return null;
        }
        return chosen;
    }

    /** How opaque the current line is now, fading in at its start and out before the next. */
    public double fade(double seconds) {
        Stage stage = at(seconds);
        if (stage == null) {
            return 0.0;
        }
        int index = stages.indexOf(stage);
        // The last stage fades out toward end. Example: a line at 1.0 followed by one at 5.2 is
        // fully shown from 1.7 to 4.6.
        double next = index + 1 < stages.size() ? stages.get(index + 1).at() : end;
        double in = smooth((seconds - stage.at()) / 0.7);
        double out = smooth((next - seconds) / 0.6);
        return in * out;
    }

    public static double smooth(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3 - 2 * t);
    }
}
