package io.github.branelia.lantea.core.pxy887;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * A drawn valley read from a file, and the generated country around it.
 *
 * <p>Inside the drawn box each cell has a height, a {@link Surface} and
 * flags; outside it the land comes from noise, rising near the drawn box
 * and blending into its edge.
 *
 * <p>Format, gzipped: magic {@code 0x50585956} ("PXYV"), version, then
 * size, west and north as ints, then three {@code size^2} byte arrays —
 * heights, surface codes, flags. {@link #none} has no drawn cells.
 */
public final class Valley {

    /** Sea level. */
    public static final int WATER = 70;

    /** Blocks over which the drawn edge blends into the country beyond. */
    static final int BLEND = 64;

    /** Reach and height of the rise of the country around a drawn valley. */
    static final double SKIRT        = 280.0;
    static final double SKIRT_HEIGHT = 110.0;

    /** Heights above {@link #EASE_FROM} are eased to stay below EASE_FROM + EASE_ROOM. */
    static final double EASE_FROM = 190.0;
    static final double EASE_ROOM = 58.0;

    /** The highest top. */
    public static final int HIGHEST = 250;

    /** The centre from which the snow line falls off. */
    static final double MIDDLE_X = -5.0;
    static final double MIDDLE_Z = -15.0;

    /** The snow line near the middle. */
    static final double SNOW_NEAR = 150.0;

    /** The snow line far from the middle. */
    static final double SNOW_FAR = 88.0;

    /** Distance from the middle at which the snow line starts to fall. */
    static final double SNOW_FROM = 230.0;

    /** Distance over which it falls from {@link #SNOW_NEAR} to {@link #SNOW_FAR}. */
    static final double SNOW_OVER = 190.0;

    /** How far noise moves the snow line up or down. */
    static final double SNOW_WANDER = 7.0;

    /** First family of mountain chains: spacing, width, and how much is gaps. */
    static final double RANGES_A       = 900.0;
    static final double RANGES_A_WIDTH = 0.24;
    static final double RANGES_A_GAPS  = 0.20;

    /** Second family of mountain chains. */
    static final double RANGES_B        = 1250.0;
    static final double RANGES_B_WIDTH  = 0.22;
    static final double RANGES_B_GAPS   = 0.25;

    /** Spurs, only standing on the flanks of the chains. */
    static final double SPURS       = 420.0;
    static final double SPURS_WIDTH = 0.24;

    /** Heights added by a chain's foot and crest, and where two crests meet. */
    static final double RANGE_FOOT  = 70.0;
    static final double RANGE_CREST = 100.0;
    static final double RANGE_KNOT  = 25.0;

    /** Heights added by a spur's foot and crest. */
    static final double SPUR_FOOT  = 25.0;
    static final double SPUR_CREST = 45.0;

    /** Slope above which rock stays bare of snow. */
    static final double BARE_CLIFF = 2.0;

    /** Kinds of ground; a cell's surface code is the ordinal. */
    public enum Surface {
        /**
         * The order is the stored code: each surface byte is an ordinal, so reordering or
         * inserting changes what stored valleys mean.
         */
        CONIFER_FOREST, OLD_FOREST, MEADOW, FOREST_EDGE, GRANITE, SCREE, GRAVEL,
        WATER, SNOW, PATH;

        private static final Surface[] ALL = values();

        static Surface of(int code) {
            // Codes beyond the enum read as GRANITE rather than failing.
            return code >= 0 && code < ALL.length ? ALL[code] : GRANITE;
        }
    }

    private static final int MAGIC = 0x50585956;
    private static final int VERSION = 1;

    /* flags, one per cell */
    private static final int KEEP_CLEAR = 0x1;
    private static final int OUTCROP    = 0x2;

    private final int size;
    private final int west;
    private final int north;
    private final byte[] heights;
    private final byte[] surfaces;
    private final byte[] flags;

    /** Seed for the shift of the country around the drawn valley. */
    private final long seed;
    private final double shiftX;
    private final double shiftZ;

    /** Whether the country around is {@link #land} rather than {@link #hills}. */
    private final boolean ranges;

    private Valley(int size, int west, int north, byte[] heights, byte[] surfaces,
            byte[] flags, long seed, boolean ranges) {
        this.size = size;
        this.west = west;
        this.north = north;
        this.heights = heights;
        this.surfaces = surfaces;
        this.flags = flags;
        this.seed = seed;
        // Drawn cells are never shifted; only the noise country around them moves, separately in X
        // (way 1) and Z (way 2).
        this.shiftX = shift(seed, 1);
        this.shiftZ = shift(seed, 2);
        this.ranges = ranges;
    }

    /** No drawn land anywhere. */
    public static Valley none() {
        return new Valley(0, 0, 0, new byte[0], new byte[0], new byte[0], 0L, false);
    }

    /** This valley with the country around it shifted by {@code seed}. */
    public Valley withSeed(long seed) {
        return new Valley(size, west, north, heights, surfaces, flags, seed, ranges);
    }

    /** This valley with mountain ranges in the country around it. */
    public Valley withRanges() {
        return new Valley(size, west, north, heights, surfaces, flags, seed, true);
    }

    /** Reads a valley file. */
    public static Valley read(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
            if (data.readInt() != MAGIC) {
                throw new IOException("not a valley file");
            }
            int version = data.readInt();
            if (version != VERSION) {
                throw new IOException("valley file version " + version + ", this game reads 1");
            }
            int size = data.readInt();
            int west = data.readInt();
            int north = data.readInt();
            // Bounded so that size * size, at most 16,777,216, fits an int.
            if (size <= 0 || size > 4096) {
                throw new IOException("valley of size " + size);
            }
            byte[] heights = new byte[size * size];
            byte[] surfaces = new byte[size * size];
            byte[] flags = new byte[size * size];
            // readFully throws EOFException if the file ends before all three arrays are filled.
            data.readFully(heights);
            data.readFully(surfaces);
            data.readFully(flags);
            return new Valley(size, west, north, heights, surfaces, flags, 0L, false);
        }
    }

    /**
     * The height at a cell: the drawn height inside the valley, otherwise
     * the country beyond, blended over {@link #BLEND} blocks from the
     * nearest drawn cell.
     */
    public int top(int x, int z) {
        int i = index(x, z);
        if (i >= 0) {
            // Drawn heights are unsigned bytes, 0 to 255, and are returned without clampTop.
            return heights[i] & 0xff;
        }
        double outer = outer(x, z);
        if (size == 0) {
            return clampTop(outer);
        }
        /* Blend from the nearest drawn cell. */
        int ex = Math.max(west, Math.min(west + size - 1, x));
        int ez = Math.max(north, Math.min(north + size - 1, z));
        // t is 0 at the box and 1 from BLEND (64) blocks out; at 32 blocks out each side weighs
        // half.
        double t = smooth(Math.hypot(x - ex, z - ez) / BLEND);
        double edge = heights[index(ex, ez)] & 0xff;
        return clampTop(edge * (1 - t) + outer * t);
    }

    /** The ground at a cell: drawn inside the valley, otherwise judged from height and slope. */
    public Surface surface(int x, int z) {
        int i = index(x, z);
        if (i >= 0) {
            return Surface.of(surfaces[i] & 0xff);
        }
        int top = top(x, z);
        if (top < WATER) {
            return Surface.WATER;
        }
        if (top > 205) {
            return Surface.SNOW;
        }
        return slope(x, z) > 1.25 || top > 165 ? Surface.GRANITE : Surface.CONIFER_FOREST;
    }

    /** Whether the cell is flagged to be kept clear. */
    public boolean keepClear(int x, int z) {
        int i = index(x, z);
        return i >= 0 && (flags[i] & KEEP_CLEAR) != 0;
    }

    /** Whether the cell is flagged as an outcrop. */
    public boolean outcrop(int x, int z) {
        int i = index(x, z);
        return i >= 0 && (flags[i] & OUTCROP) != 0;
    }

    /**
     * Where the snow begins: {@link #SNOW_NEAR} near the middle, falling
     * to {@link #SNOW_FAR} farther out, moved up or down by noise.
     */
    public static double snowLine(int x, int z) {
        // Example: 325 blocks from the middle gives smooth(0.5) = 0.5, a line of 119 before noise.
        // Within 230 blocks it is 150, beyond 420 it is 88, each moved by up to 7.
        double out = smooth((Math.hypot(x - MIDDLE_X, z - MIDDLE_Z) - SNOW_FROM) / SNOW_OVER);
        return SNOW_NEAR - (SNOW_NEAR - SNOW_FAR) * out
                + SNOW_WANDER * fbm(x / 60.0, z / 60.0, 2, 77);
    }

    /** Whether snow lies at a cell. */
    public boolean snowy(int x, int z) {
        return snowy(x, z, top(x, z));
    }

    /** As {@link #snowy(int, int)}, with the height already known. */
    public static boolean snowy(int x, int z, int top) {
        // Cells below the water never count as snowy, whatever the line.
        return top >= WATER && top >= snowLine(x, z);
    }

    /**
     * Snow layers on a cell: none below the snow line or the water, then
     * two plus one per ten blocks above the line, at most five.
     */
    public static int snowCap(int x, int z, int top) {
        if (top < WATER) {
            return 0;
        }
        double over = top - snowLine(x, z);
        // Example: 25 above the line gives 2 + 2 = 4 layers; 30 or more gives 5.
        return over < 0 ? 0 : (int) Math.min(5, 2 + Math.floor(over / 10.0));
    }

    public boolean drawn(int x, int z) {
        return index(x, z) >= 0;
    }

    /** The height of the country outside the drawn valley, rising near it. */
    double outer(double x, double z) {
        double sx = x + shiftX;
        double sz = z + shiftZ;
        double beyond = ranges ? land(sx, sz) : hills(sx, sz);
        if (size == 0) {
            return ease(beyond);
        }

        /* Rise toward the drawn valley, over SKIRT blocks from its box. */
        double ex = Math.max(west, Math.min(west + size - 1, x));
        double ez = Math.max(north, Math.min(north + size - 1, z));
        // near is 1 at the box edge and 0 from SKIRT (280) blocks out. rise, held between 0 and 1,
        // scales the 110-block lift by noise.
        double near = 1 - smooth(Math.hypot(x - ex, z - ez) / SKIRT);
        double rise = Math.max(0, Math.min(1, 0.5 + 0.7 * fbm(sx / 110.0, sz / 110.0, 3, 31)));
        // Eased after the rise is added, so the skirt cannot lift the land past the eased bound
        // either.
        return ease(beyond + SKIRT_HEIGHT * near * rise);
    }

    /** Leaves heights up to {@link #EASE_FROM} alone and flattens those above. */
    static double ease(double height) {
        // Continuous at EASE_FROM and always below 248. Example: 248 eases to 190 + 58 * tanh(1),
        // about 234.
        return height <= EASE_FROM
                ? height
                : EASE_FROM + EASE_ROOM * Math.tanh((height - EASE_FROM) / EASE_ROOM);
    }

    /** Rolling hills with broad ridges. */
    static double hills(double x, double z) {
        double hills = 86 + 20 * fbm(x / 140.0, z / 140.0, 4, 11);
        // Squared, so only the higher ridges rise much: ridges of 0.5 add 120.
        double ridges = Math.max(0, fbm(x / 420.0, z / 420.0, 4, 23) + 0.08);
        return hills + 480 * ridges * ridges;
    }

    /** Mountain country: a base, two families of chains, and spurs on their flanks. */
    static double land(double x, double z) {
        double base = 84 + 12 * fbm(x / 180.0, z / 180.0, 4, 11);

        /* How rocky the crests are here. */
        double craggy = 1 - Math.abs(fbm(x / 150.0, z / 150.0, 4, 57));
        double broken = 0.75 + 0.25 * fbm(x / 70.0, z / 70.0, 3, 81);
        double rock = (0.45 + 0.55 * craggy) * broken;

        // Each range result is {foot, crest, strength}, read below by index.
        double[] a = range(x, z, RANGES_A, RANGES_A_WIDTH, 23, 0.30, RANGES_A_GAPS, true);

        double[] b = range(x, z, RANGES_B, RANGES_B_WIDTH, 123, 0.35, RANGES_B_GAPS, true);
        // Spurs pass stands as false and their strength is never read; the flank gate below
        // decides where they stand.
        double[] spur = range(x, z, SPURS, SPURS_WIDTH, 223, 0.40, 0, false);

        double ha = a[2] * (RANGE_FOOT * Math.pow(a[0], 1.5) + RANGE_CREST * Math.pow(a[1], 1.6) * rock);
        double hb = b[2] * (RANGE_FOOT * Math.pow(b[0], 1.5) + RANGE_CREST * Math.pow(b[1], 1.6) * rock);
        // smooth(flank * 1.4) lets spurs stand fully once flank reaches about 0.71.
        double flank = Math.max(a[2] * a[0], b[2] * b[0]);
        /* Spurs only stand where a chain's foot is. */
        double hs = smooth(flank * 1.4) * (SPUR_FOOT * Math.pow(spur[0], 1.5) + SPUR_CREST * Math.pow(spur[1], 1.6) * rock);
        double meet = Math.min(a[2] * a[1], b[2] * b[1]);
        double fine = 1 - Math.abs(fbm(x / 55.0, z / 55.0, 3, 71));
        double gully = 1 - Math.abs(fbm(x / 90.0, z / 90.0, 3, 73));
        /* Where two crests meet, the land rises further. */
        double body = Math.max(Math.max(ha, hb), hs) + RANGE_KNOT * Math.pow(meet, 1.5) * rock;
        /* On the flanks: fine ridges added, gullies cut. */
        return base + body
                + flank * (18 * fine * fine - 14 * (1 - gully * gully * gully));
    }

    /**
     * One family of chains: returns (foot, crest, strength), the strength
     * being how much of the chain stands here rather than a gap.
     */
    private static double[] range(double x, double z, double spacing, double width,
            int salt, double warp, double gaps, boolean stands) {
        /* Warped so the chains do not run straight. */
        double bend = spacing * 1.3;
        double wx = x + warp * spacing * fbm(x / bend, z / bend, 3, salt + 1);
        double wz = z + warp * spacing * fbm(x / bend + 7.3, z / bend - 2.1, 3, salt + 3);
        double n = Math.abs(fbm(wx / spacing, wz / spacing, 2, salt));
        // n near 0 traces the chain. The foot reaches out to n = 2 * width, the crest only to
        // width. With width 0.24 and n of 0.12, the crest is 0.5 and the foot about 0.84.
        double foot = smooth(1 - n / (2 * width));
        double ridge = smooth(1 - n / width);
        double strength = 0;
        if (stands) {
            double grow = fbm(x / (1.6 * spacing), z / (1.6 * spacing), 2, salt + 5) * 0.5 + 0.5;
            // grow lies between 0 and 1. Strength is 0 at or below gaps and 1 from gaps + 0.35, so
            // RANGES_A stands fully from 0.55.
            strength = smooth((grow - gaps) / 0.35);
        }
        return new double[] { foot, ridge, strength };
    }

    /** How steep the land is at a cell. */
    public double slope(int x, int z) {
        return Math.hypot(top(x + 1, z) - top(x - 1, z), top(x, z + 1) - top(x, z - 1)) / 2.0;
    }

    /** As {@link #snowCap}, but none where the slope is steeper than {@link #BARE_CLIFF}. */
    public int snowOnRock(int x, int z, int top) {
        int cap = snowCap(x, z, top);
        return cap > 0 && slope(x, z) > BARE_CLIFF ? 0 : cap;
    }

    /** A stable per-seed offset between -100000 and 100000. */
    static double shift(long seed, int way) {
        // The same seed and way always give the same offset. The top 53 bits become a double in
        // [0, 1), scaled to [-100000, 100000).
        long h = seed + way * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return ((h >>> 11) * 0x1.0p-53) * 200000 - 100000;
    }

    private static int clampTop(double height) {
        // Heights are held between 66 (WATER - 4) and HIGHEST.
        return (int) Math.round(Math.max(WATER - 4, Math.min(HIGHEST, height)));
    }

    private static double smooth(double t) {
        // Input is clamped to 0..1 first, so callers may pass distances beyond the range; 0.5 maps
        // to 0.5.
        double c = Math.max(0, Math.min(1, t));
        return c * c * (3 - 2 * c);
    }

    /** Summed octaves of lattice noise, normalised to unit amplitude. */
    static double fbm(double x, double z, int octaves, int salt) {
        double total = 0, amplitude = 1, norm = 0, scale = 1;
        for (int o = 0; o < octaves; o++) {
            // Each octave doubles the frequency, halves the amplitude and moves salt by 101 so
            // octaves differ. Dividing by norm (1.875 for four octaves) keeps the sum within [-1,
            // 1).
            total += amplitude * noise(x * scale, z * scale, salt + o * 101);
            norm += amplitude;
            amplitude *= 0.5;
            scale *= 2;
        }
        return total / norm;
    }

    static double noise(double x, double z, int salt) {
        // floor rather than a cast, so negative coordinates fall in the cell below instead of
        // rounding toward zero.
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = lattice(ix, iz, salt);
        double b = lattice(ix + 1, iz, salt);
        double c = lattice(ix, iz + 1, salt);
        double d = lattice(ix + 1, iz + 1, salt);
        return (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + d * fx) * fz;
    }

    private static double lattice(int x, int z, int salt) {
        // Multiplication binds before ^, so each coordinate is scaled and then XORed. Long
        // overflow wraps by the language's rules.
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return ((h >>> 11) * 0x1.0p-53) * 2 - 1;
    }

    private int index(int x, int z) {
        int i = x - west, j = z - north;
        // Row-major, with rows of length size. Returns -1 for anything outside, and always -1 when
        // size is 0.
        return i < 0 || j < 0 || i >= size || j >= size ? -1 : j * size + i;
    }
}
