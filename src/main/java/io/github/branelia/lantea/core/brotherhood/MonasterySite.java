package io.github.branelia.lantea.core.brotherhood;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the mural hall can be cut.
 */
public final class MonasterySite {

    /** Centre of the search area. */
    public static final CryptSite.Column MIDDLE = new CryptSite.Column(150, -130);

    /** How far the samples reach from the middle on each axis. */
    public static final int REACH = 36;

    private MonasterySite() {}

    /** A 5×5 grid across the reach. */
    public static List<CryptSite.Column> samples(CryptSite.Column middle) {
        List<CryptSite.Column> out = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                // i * REACH / 2 multiplies before dividing, giving offsets -36, -18, 0, 18, 36.
                // Around MIDDLE, x runs 114 to 186 and z runs -166 to -94, with x varying in the
                // outer loop.
                out.add(new CryptSite.Column(
                        middle.x() - REACH + i * REACH / 2, middle.z() - REACH + j * REACH / 2));
            }
        }
        return out;
    }
}
