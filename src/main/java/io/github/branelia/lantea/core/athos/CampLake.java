package io.github.branelia.lantea.core.athos;

/**
 * The lake beside the camp: two bent elliptical lobes blended into one water, with a
 * grass shore, a jetty on pilings, and a bed of dirt, clay and gravel. {@link #owns}
 * tells which columns it lays.
 */
public final class CampLake {

   /** An ellipse, bent. Coordinates measure along x and z. */
   private record Lobe(double middleX, double middleZ, double halfX, double halfZ,
                       boolean egg, double[][] bends, boolean quietWest, double bulge) {}

   /** The egg-shaped lobe by the camp. */
   private static final Lobe CAMP_EGG = new Lobe(137, 30, 95, 106, true,
         new double[][] {{7, 0.025, 1.1}, {2, 0.050, 0.4}, {4, 0.030, 1.9}}, true, 1.21);

   /** The larger lobe to the south-east. */
   private static final Lobe SOUTH_EAST  = new Lobe(262, 190, 150, 160, false,
         new double[][] {{2, 0.08, 2.3}, {3, 0.07, 0.2}, {5, 0.04, 1.4}, {7, 0.02, 2.9}}, false, 1.22);

   private static final Lobe[] LOBES = {CAMP_EGG, SOUTH_EAST};

   /** How far the blend between two lobes reaches where they meet. */
   private static final double JOIN = 30;

   /** How far beyond the water the shore reaches, and how far the lake owns columns. */
   static final double BEACH = 3, OWNED = 4;

   /** The level of the lake's surface water, the shore's grass and the jetty's deck. */
   public static final int WATER_Y = -1;

   /** The deepest the water runs. */
   static final int DEEPEST = 12;

   /** The lowest block this lake lays. */
   public static final int LOWEST = WATER_Y - 1 - DEEPEST;

   /** The highest block this lake lays. */
   public static final int HIGHEST = WATER_Y + 3;

   /** Extra margin around the lake's extent when matching tiles. */
   public static final double EASE = 10;

   /** The jetty's deck and the x positions of its pilings. */
   static final int JETTY_X0 = 46, JETTY_X1 = 58, JETTY_Z0 = -1, JETTY_Z1 = 0;
   private static final int[] POSTS_X = {49, 53, 58};

   private static final String AIR = "minecraft:air";
   private static final String WATER = "minecraft:water";
   private static final String GRASS = "minecraft:grass_block";
   private static final String DIRT = "minecraft:dirt";
   private static final String PLANKS = "minecraft:spruce_planks";
   private static final String POST = "minecraft:stripped_spruce_log[axis=y]";

   private static final CampLake LAKE = new CampLake();

   /** How many chunks a tile spans along each side. */
   public static final int TILE_CHUNKS = 8;

   private CampLake() {}

   public static CampLake get() {
      return LAKE;
   }

   // --- geometry ----------------------------------------------------------------

   /** A lobe's shore at one angle: how far out it lies there, wobbles included. */
   private static double wobble(Lobe lobe, double angle) {
      // Only the egg lobe gets these two extra terms. Together they move its shore by at most 0.1,
      // so w stays within 0.9 to 1.1.
      double w = lobe.egg() ? 1 + 0.06 * Math.sin(3 * angle + 0.7) + 0.04 * Math.sin(5 * angle + 2.0) : 1;
      // This damping runs from 1 due east (angle 0) down to 0.15 due west (angle pi). It flattens
      // the bends on the west shore and leaves the egg's own wobble whole.
      double quiet = lobe.quietWest()
            ? 0.15 + 0.85 * (1 + Math.cos(angle)) / 2 : 1;
      double bends = 0;
      for (double[] bend : lobe.bends()) bends += bend[1] * Math.sin(bend[0] * angle + bend[2]);
      return w + bends * quiet;
   }

   /**
    * How far inside one lobe a column stands: distance inward toward its shore.
    * Negative outside, zero at the bank.
    */
   private static double into(Lobe lobe, double x, double z) {
      // The half-block offset measures from the column's centre. Dividing by the half axes turns
      // the bare ellipse into a unit circle.
      double nx = (x + 0.5 - lobe.middleX()) / lobe.halfX();
      double nz = (z + 0.5 - lobe.middleZ()) / lobe.halfZ();
      double r = Math.hypot(nx, nz);
      double shore = wobble(lobe, Math.atan2(nz, nx));
      // Scaled by the mean half axis so the result reads in blocks. At the egg's middle it is (95
      // + 106) / 2 = 100.5, and at its shore it is 0.
      double inward = (1 - r / shore) * (lobe.halfX() + lobe.halfZ()) / 2;
      return inward;
   }

   /** How far inside either lobe stands — the lake is their union, softened where they meet. */
   public static double into(double x, double z) {
      double most = into(LOBES[0], x, z);
      for (int i = 1; i < LOBES.length; i++) {
         double other = into(LOBES[i], x, z);
         /* A smooth maximum of the two depths, blended over JOIN. */
         double h = Math.max(0, Math.min(1, 0.5 + 0.5 * (most - other) / JOIN));
         most = other + (most - other) * h + JOIN * h * (1 - h);
      }
      return most;
   }

   /** How far outside the lake's owned ground a column lies. */
   public static double outside(double x, double z) {
      // Zero or less means within OWNED blocks beyond the bank.
      return -into(x, z) - OWNED;
   }

   /** Does this lake keep a column, its basin and its shore together? */
   public static boolean owns(int x, int z) {
      return outside(x, z) <= 0;
   }

   /**
    * Computed once while the class loads, so LOBES must stay declared above this line.
    */
   private static final int[] EXTENT = extent();

   /** The bounds of the owned columns, one block wider on each side. */
   public static int minX() { return EXTENT[0]; }

   public static int maxX() { return EXTENT[1]; }

   public static int minZ() { return EXTENT[2]; }

   public static int maxZ() { return EXTENT[3]; }

   private static int[] extent() {
      int west = Integer.MAX_VALUE, east = Integer.MIN_VALUE, north = Integer.MAX_VALUE, south = Integer.MIN_VALUE;
      for (Lobe lobe : LOBES) {
         /* Scan each lobe's widest possible reach for owned columns. */
         int x0 = (int) Math.floor(lobe.middleX() - lobe.halfX() * lobe.bulge() - OWNED - JOIN) - 2;
         int x1 = (int) Math.ceil(lobe.middleX() + lobe.halfX() * lobe.bulge() + OWNED + JOIN) + 2;
         int z0 = (int) Math.floor(lobe.middleZ() - lobe.halfZ() * lobe.bulge() - OWNED - JOIN) - 2;
         int z1 = (int) Math.ceil(lobe.middleZ() + lobe.halfZ() * lobe.bulge() + OWNED + JOIN) + 2;
         for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
               if (!owns(x, z)) continue;
               west = Math.min(west, x);
               east = Math.max(east, x);
               north = Math.min(north, z);
               south = Math.max(south, z);
            }
      }
      return new int[] {west - 1, east + 1, north - 1, south + 1};
   }

   // --- tiles -------------------------------------------------------------------

   /** Whether a tile meets the lake placed at a square's offset, widened by {@link #EASE}. */
   public static boolean tileTouches(int tileX, int tileZ, int squareX, int squareZ) {
      int seep = (int) Math.ceil(EASE);
      // A tile spans TILE_CHUNKS * 16 = 128 blocks, so tile 1 covers x 128 to 255 inclusive.
      int x0 = tileX * TILE_CHUNKS * 16, z0 = tileZ * TILE_CHUNKS * 16;
      int x1 = x0 + TILE_CHUNKS * 16 - 1, z1 = z0 + TILE_CHUNKS * 16 - 1;
      // An inclusive box overlap, with each side of the lake's extent pushed out by ceil(EASE).
      return x1 >= squareX + minX() - seep && x0 <= squareX + maxX() + seep
            && z1 >= squareZ + minZ() - seep && z0 <= squareZ + maxZ() + seep;
   }

   // --- decisions ---------------------------------------------------------------

   /** The lake at one point, or {@code null} where it lays nothing. */
   public String at(int x, int y, int z) {
      /* A lantern and a barrel on the jetty. */
      if (x == 58 && y == WATER_Y + 2 && z == -2) return "minecraft:lantern[hanging=false]";
      // Both objects are checked before the deck box, which would otherwise make them air. The
      // lantern above sits on top of the piling at (58, -2), whose top is WATER_Y + 1.
      if (x == 57 && y == WATER_Y + 1 && z == 0) return "minecraft:barrel[facing=up]";

      /* Pilings run from just above the deck down to the lake bed. */
      if (post(x, z) && y <= WATER_Y + 1 && y >= postFoot(x, z)) return POST;

      // This box also clears the three blocks above the deck, so no cane or lily pad from ground
      // shows through.
      if (x >= JETTY_X0 && x <= JETTY_X1 && z >= JETTY_Z0 && z <= JETTY_Z1 && y >= WATER_Y
            && y <= WATER_Y + 3) {
         return y == WATER_Y ? PLANKS : AIR;
      }

      return ground(x, y, z);
   }

   /** Where the pilings stand: one row on each side of the jetty. */
   private static boolean post(int x, int z) {
      // Pilings stand in the rows z = -2 and z = 1, just outside the deck's two edges.
      if (z != JETTY_Z0 - 1 && z != JETTY_Z1 + 1) return false;
      for (int px : POSTS_X) if (px == x) return true;
      return false;
   }

   /** The lowest water block under a piling, or the surface level where there is none. */
   private static int postFoot(int x, int z) {
      // ground returns null below LOWEST, so the walk always stops. A column with no water under
      // the surface keeps its foot at WATER_Y.
      int foot = WATER_Y;
      while (WATER.equals(ground(x, foot - 1, z))) foot--;
      return foot;
   }

   private static String ground(int x, int y, int z) {
      if (y < LOWEST || y > HIGHEST || !owns(x, z)) return null;

      double d = into(x, z);

      // Between BEACH and OWNED blocks out, the lake lays only a ring of grass at water level.
      if (d <= -BEACH) return y == WATER_Y ? GRASS : null;

      /* The shore: grass over dirt, with sugar cane by the water away from the camp's middle row. */
      if (d <= 0) {
         if (y == WATER_Y) return GRASS;
         if (y == WATER_Y - 1) return DIRT;
         // The grass at WATER_Y has already returned, so cane starts one block above it. roll % 3
         // makes it 1, 2 or 3 blocks tall, topping out at HIGHEST. It grows on about 18 in 100
         // columns of the innermost shore block.
         if (y >= WATER_Y && d > -1
               && Math.abs(z) > 5 && roll(x, z, 1) < 18 && y < WATER_Y + 2 + roll(x, z, 2) % 3
               && waterBeside(x, z)) return "minecraft:sugar_cane";
         return null;
      }

      int depth = depth(x, z, d);

      /* Lily pads on the surface, kept off the shore and clear of the jetty. */
      if (y == WATER_Y + 1) {
         boolean byJetty = x >= JETTY_X0 - 2 && x <= JETTY_X1 + 2 && z >= JETTY_Z1 - 4 && z <= JETTY_Z1 + 3;
         // About 2 in 100 columns between 4 and 16 blocks in get a pad.
         return d > 4 && d < 16 && !byJetty && roll(x, z, 4) < 2 ? "minecraft:lily_pad" : AIR;
      }
      // Water fills from WATER_Y down to WATER_Y - depth, which is depth + 1 blocks. Depth 1 lays
      // water at -1 and -2 and the bed at -3.
      if (y <= WATER_Y && y > WATER_Y - 1 - depth) return WATER;

      /* The lake bed: dirt in the shallows, clay or gravel further in. */
      if (y == WATER_Y - 1 - depth) {
         return d < 3 ? DIRT : roll(x, z, 3) < 20 ? "minecraft:clay" : "minecraft:gravel";
      }
      return null;
   }

   /** The lake's lowest laid block at a column, from the same rule {@link #at} lays. */
   public static int lowestLaid(int x, int z) {
      double d = into(x, z);
      // This must follow the same bands as ground, or callers will misjudge where the lake stops
      // laying.
      if (d <= -BEACH) return WATER_Y;
      return d <= 0 ? WATER_Y - 1 : WATER_Y - 1 - depth(x, z, d);
   }

   /**
    * The water's depth at a column: a shelf sloping down from the shore, capped by a
    * basin shaped by noise, between one and {@link #DEEPEST} blocks.
    */
   private static int depth(int x, int z, double d) {
      // The shelf deepens by one block for every two blocks inward: 3 at d = 4, and 12 at d = 22.
      double shelf = 1.0 + d / 2;
      /* Three octaves of value noise, stretched to 0..1. */
      double n = 0.55 * noise(x, z, 85, 5) + 0.30 * noise(x, z, 38, 6) + 0.15 * noise(x, z, 17, 7);
      // The weights add to 1, so the sum lies in [0, 1). This maps 0.22 to 0.78 onto 0 to 1 and
      // clamps the rest.
      n = Math.max(0, Math.min(1, (n - 0.22) / 0.56));
      /* Basins run shallower nearer the shore. */
      double middle = Math.min(1, d / 60);
      // The basin ranges from 2 up to 7.25 on the shore side, and up to 12.5 from 60 blocks in.
      // For d = 10 and n = 0.5 it is 2 + 10.5 * 0.5 * 0.583 = 5.06, under the shelf's 6, so the
      // depth is 5.
      double basin = 2 + 10.5 * n * (0.5 + 0.5 * middle);
      return Math.max(1, Math.min(DEEPEST, (int) Math.min(shelf, basin)));
   }

   /** Smoothed value noise from hashed corners. */
   private static double noise(double x, double z, double scale, int salt) {
      double fx = x / scale, fz = z / scale;
      // floor rather than a cast, so negative coordinates fall into the right cell.
      int x0 = (int) Math.floor(fx), z0 = (int) Math.floor(fz);
      double tx = fx - x0, tz = fz - z0;
      // A smoothstep fade, so the blend has no kink at cell edges.
      tx = tx * tx * (3 - 2 * tx);
      tz = tz * tz * (3 - 2 * tz);
      double north = corner(x0, z0, salt) + (corner(x0 + 1, z0, salt) - corner(x0, z0, salt)) * tx;
      double south = corner(x0, z0 + 1, salt) + (corner(x0 + 1, z0 + 1, salt) - corner(x0, z0 + 1, salt)) * tx;
      return north + (south - north) * tz;
   }

   /** A stable value in [0, 1) for one corner and salt. */
   private static double corner(int x, int z, int salt) {
      long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 1609587929392839161L;
      h ^= h >>> 31;
      h *= 0xBF58476D1CE4E5B9L;
      h ^= h >>> 29;
      h *= 0x94D049BB133111EBL;
      h ^= h >>> 32;
      // The top 53 bits over 2^53 give a double in [0, 1).
      return (h >>> 11) / (double) (1L << 53);
   }

   /** Whether a neighbouring column lies in the water. */
   private static boolean waterBeside(int x, int z) {
      return into(x + 1, z) > 0 || into(x - 1, z) > 0 || into(x, z + 1) > 0 || into(x, z - 1) > 0;
   }

   /** A stable roll from 0 to 99 per column and salt. */
   private static int roll(int x, int z, int salt) {
      long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 1609587929392839161L;
      h ^= h >>> 31;
      h *= 0xBF58476D1CE4E5B9L;
      h ^= h >>> 29;
      // floorMod keeps negative hashes within 0 to 99.
      return Math.floorMod(h, 100);
   }
}
