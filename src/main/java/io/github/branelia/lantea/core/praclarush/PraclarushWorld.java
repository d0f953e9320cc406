/*
 * Fixed values for the praclarush dimension: its id, the seed mixed into the quake schedule, the
 * outpost coordinates and a ZPM entropy range.
 */
package io.github.branelia.lantea.core.praclarush;

public final class PraclarushWorld {
    public static final String DIMENSION = "lantea:praclarush";

    public static final long SEED = 7_221_774;

    public static final int OUTPOST_X = -140;
    public static final int OUTPOST_Z = 0;

    public static final double ZPM_LEAST_ENTROPY = 97.8;
    public static final double ZPM_MOST_ENTROPY = 98.2;

    private PraclarushWorld() {
    }
}
