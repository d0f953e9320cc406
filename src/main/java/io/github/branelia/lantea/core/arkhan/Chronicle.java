package io.github.branelia.lantea.core.arkhan;

/**
 * The texts of the ruins' stelae: their translation keys, and the distance
 * and bearing from each stela to the ship.
 */
public final class Chronicle {

    private Chronicle() {}

    /** Index of the stela that names the ship. */
    public static final int SHIP = 7;

    /** The line on it that names the ship. */
    public static final int SHIP_LINE = 0;

    /** Index of the wide stela. */
    public static final int WIDE = 8;

    /** The wide stela's line whose text depends on the reader. */
    public static final int READER_LINE = 1;

    /** Lines of the nine stelae, in RuinsLayout.STELAE order. */
    private static final int[] LINES = {3, 2, 3, 3, 2, 2, 2, 2, 2};

    /** The eight compass points, clockwise from north. */
    private static final String[] POINTS =
            {"n", "ne", "e", "se", "s", "sw", "w", "nw"};

    /** Number of stelae in the ruins. */
    public static int stelae() {
        return LINES.length;
    }

    /** Number of written lines on a stela. */
    public static int lines(int stela) {
        // Throws for an index outside 0 to 8.
        return LINES[stela];
    }

    /**
     * The translation key of a written line. The wide stela's reader line has
     * a blood and a stranger variant.
     */
    public static String key(int stela, int line, boolean blood) {
        // Stela 3, line 1 gives lantea.stela.3.1. The wide stela's line 1 also gains .blood or
        // .stranger.
        String base = "lantea.stela." + stela + "." + line;
        if (stela == WIDE && line == READER_LINE) {
            return base + (blood ? ".blood" : ".stranger");
        }
        return base;
    }

    /** The offset from a stela to the ship. */
    public static SiteLayout.Offset toShip(int stela) {
        // Stela positions are relative to the ruins, so the ruins' offset is taken off too. Stela
        // 7 at (3, 5) gives (34-14-3, 168-100-5) = (17, 63). LINES must keep this list's order and
        // size.
        RuinsLayout.Stela at = RuinsLayout.STELAE.get(stela);
        return new SiteLayout.Offset(
                SiteLayout.JUMPER.x() - SiteLayout.RUINS.x() - at.x(),
                SiteLayout.JUMPER.z() - SiteLayout.RUINS.z() - at.z());
    }

    /** The distance, rounded to the nearest ten. */
    public static int paces(SiteLayout.Offset way) {
        // (17, 63) is about 65.3 away, so 6.53 rounds to 7, giving 70.
        return (int) Math.round(Math.hypot(way.x(), way.z()) / 10.0) * 10;
    }

    /** The eight-point bearing, with north towards negative z. */
    public static String point(SiteLayout.Offset way) {
        // atan2 of x against -z measures clockwise from north, and adding 360 brings negatives
        // into 0 to 360. For example, (17, 63) gives about 165 degrees.
        double degrees = (Math.toDegrees(Math.atan2(way.x(), -way.z())) + 360.0) % 360.0;
        // 165 / 45 rounds to 4, which is south. Anything from 337.5 rounds to 8, which floorMod
        // wraps to north.
        return POINTS[Math.floorMod((int) Math.round(degrees / 45.0), POINTS.length)];
    }
}
