package io.github.branelia.lantea.core.site;

/** The area a structure asks of the ground it stands on: how far it
 *  reaches from the point it is judged by. Coordinates are relative and
 *  include that point itself. */
public record Footprint(int minX, int minZ, int maxX, int maxZ) {

    public Footprint {
        // Each min must be ≤ 0 and each max ≥ 0. (-3,-3,4,4) is accepted; (1,0,5,5) throws.
        if (minX > 0 || minZ > 0 || maxX < 0 || maxZ < 0) {
            throw new IllegalArgumentException("a footprint must hold its own centre");
        }
    }

    /** A footprint from a structure's relative box
     *  { minX, minY, minZ, maxX, maxY, maxZ }, keeping only X and Z. */
    public static Footprint under(int[] region) {
        // Takes indices 0, 2, 3 and 5; Y at 1 and 4 is dropped. The array needs at least six
        // entries.
        return new Footprint(region[0], region[2], region[3], region[5]);
    }

    /** The same footprint, widened by `margin` blocks on every side. */
    public Footprint grow(int margin) {
        // (-3,-3,4,4).grow(2) gives (-5,-5,6,6). A negative margin shrinks the footprint and
        // throws once the centre falls outside.
        return new Footprint(minX - margin, minZ - margin, maxX + margin, maxZ + margin);
    }

    /** How far generation of one chunk has gone. */
    public enum Progress {
        NOT_SAVED,
        EMPTY,
        STARTS_DECIDED,
        FURTHER;

        boolean mayStart() {
            // A new start may go only where no starts have been decided yet.
            return this == NOT_SAVED || this == EMPTY;
        }

        boolean mayBeBuiltIn() {
            // Every stage before FURTHER can still have parts built into it.
            return this != FURTHER;
        }
    }

    /** The chunks of the world, as the judging side may ask them. */
    public interface Ground {
        Progress progress(int chunkX, int chunkZ);

        boolean holdsStart(int chunkX, int chunkZ);
    }

    /** The verdict on a site. */
    public enum Standing {
        /** The site's chunk already holds the structure's start. */
        STANDS,
        /** The ground is free. */
        FREE,
        /** The ground under the footprint has generated too far. */
        TAKEN
    }

    /** Judges a site by its start chunk and every chunk under the footprint. */
    public Standing judge(SiteSearch.Site site, Ground ground) {
        int x = site.chunkX();
        int z = site.chunkZ();
        Progress held = ground.progress(x, z);
        // A NOT_SAVED chunk cannot hold a start, so holdsStart is not asked of it.
        if (held != Progress.NOT_SAVED && ground.holdsStart(x, z)) {
            return Standing.STANDS;
        }
        // Past this point the start chunk is NOT_SAVED or EMPTY.
        if (!held.mayStart()) {
            return Standing.TAKEN;
        }
        // floorDiv rounds negatives down. For blockX -8, minX -20 and maxX 20, the span is blocks
        // -28..12, which is chunks -2..0 inclusive.
        int fromX = Math.floorDiv(site.blockX() + minX, 16);
        int toX = Math.floorDiv(site.blockX() + maxX, 16);
        int fromZ = Math.floorDiv(site.blockZ() + minZ, 16);
        int toZ = Math.floorDiv(site.blockZ() + maxZ, 16);
        for (int cx = fromX; cx <= toX; cx++) {
            for (int cz = fromZ; cz <= toZ; cz++) {
                // A single chunk under the footprint that has gone FURTHER refuses the whole site.
                if (!ground.progress(cx, cz).mayBeBuiltIn()) {
                    return Standing.TAKEN;
                }
            }
        }
        return Standing.FREE;
    }
}
