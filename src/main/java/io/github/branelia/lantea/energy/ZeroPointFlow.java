package io.github.branelia.lantea.energy;

/**
 * Marks a stretch of code as a push of energy. Callers wrap a push in
 * {@link #during}; receivers ask {@link #active} whether they are being fed
 * from inside such a push.
 */
public final class ZeroPointFlow {

    /**
     * A counter rather than a flag, so nested pushes keep active true until the outermost one
     * ends.
     */
    private static int pushing;

    private ZeroPointFlow() {
    }

    /** Whether a {@link #during} push is currently running. */
    public static boolean active() {
        return pushing > 0;
    }

    /** Runs {@code push} with {@link #active} reporting true; calls may nest. */
    public static void during(Runnable push) {
        pushing++;
        try {
            push.run();
        } finally {
            // Decremented in finally so a throwing push cannot leave active stuck true.
            pushing--;
        }
    }
}
