package io.github.branelia.lantea.core.athos;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The camp's residents and where each of them stands: a shade spot in the home
 * tent, a work post, a place at a fire at dusk and a bed. Everything is computed
 * from the laid plan and a fixed seed per slot.
 */
public final class CampResidents {

   public static final int ROSTER = 2;

   /** A block position. */
   public record Spot(int x, int y, int z) {}

   /** Where a resident stands and the spot it looks at. */
   public record Post(Spot stand, Spot look) {}

   /** A resident's daily places, the way its bed's head points, and its day offset. */
   public record Rounds(Post work, Spot shade, Post dusk, Spot bed, char bedHead, int offset) {}

   /** One resident, fully placed. */
   public record Resident(int slot, AthosRole role, int variant, int tent, Spot at, long seed, Rounds rounds) {}

   /** The residents of each tent, by tent index. */
   private static final AthosRole[][] HOMES = {
         {AthosRole.CHARIN},
         {AthosRole.MAN, AthosRole.BOY},
         {AthosRole.WOMAN, AthosRole.GIRL},
         {AthosRole.MAN, AthosRole.WOMAN, AthosRole.BOY},
         {AthosRole.MAN, AthosRole.WOMAN, AthosRole.OLD_WOMAN},
         {AthosRole.OLD_MAN, AthosRole.WOMAN, AthosRole.MAN},
         {AthosRole.MAN, AthosRole.WOMAN, AthosRole.GIRL},
         {AthosRole.OLD_WOMAN, AthosRole.WOMAN},
         {AthosRole.OLD_MAN, AthosRole.OLD_WOMAN},
         {AthosRole.MAN, AthosRole.WOMAN},
         {AthosRole.MAN, AthosRole.WOMAN, AthosRole.MAN},
         {AthosRole.OLD_MAN, AthosRole.MAN},
         {AthosRole.MAN, AthosRole.WOMAN, AthosRole.WOMAN},
         {AthosRole.WOMAN, AthosRole.OLD_WOMAN, AthosRole.BOY},
         {AthosRole.MAN, AthosRole.GIRL},
   };

   /**
    * The work points. An optional third value counts as that many blocks less
    * distance when choosing the nearest one.
    */
   private static final int[][] CHORES = {
         {-16, -5}, {16, 5}, {7, -5}, {-7, 6},
         {12, -18}, {-12, -27}, {18, 25}, {-31, 21},
         {-34, 24}, {18, -22}, {-10, 24}, {-36, -26},
         {14, -40}, {-33, 30}, {-46, -20}, {34, -40},
         {40, 22}, {-5, 42},
         {-15, 5}, {18, -5}, {8, 6},
         {-28, -5}, {29, 5}, {-9, -33},
         {10, 33}, {30, -31}, {12, -22}, {-25, -18}, {-23, -18},
         {-2, 18}, {2, 18}, {34, 15}, {44, -6},
         {45, 10}, {45, -12},
         {59, -1, 30},
   };

   /** The fires residents gather around at dusk; the first is favoured. */
   private static final int[][] FIRES = {{0, 0}, {12, -22}};

   /**
    * The taken sets belong to one placer, so residents placed earlier get first pick. The same
    * plan placed in the same order always gives the same spots.
    */
   private final CampPlan plan;
   private final Set<Spot> takenAtWork = new HashSet<>();
   private final Set<Spot> takenAtShade = new HashSet<>();
   private final Set<Spot> takenAtDusk = new HashSet<>();
   private final Set<Spot> takenBeds = new HashSet<>();

   private CampResidents(CampPlan plan) {
      this.plan = plan;
   }

   /** A placer over a plan, its taken spots shared across every query. */
   static CampResidents over(CampPlan plan) {
      return new CampResidents(plan);
   }

   /** Every resident, tent by tent, laid over a plan. */
   public static List<Resident> of(CampPlan plan) {
      CampResidents laying = new CampResidents(plan);
      List<Resident> residents = new ArrayList<>();
      Map<AthosRole, Integer> seen = new EnumMap<>(AthosRole.class);
      int slot = 0;
      for (int tent = 0; tent < HOMES.length; tent++) {
         for (AthosRole role : HOMES[tent]) {
            // Variants count per role across the whole camp, starting from 0. The MAN in tent 1 is
            // variant 0 and the MAN in tent 3 is variant 1.
            int variant = seen.merge(role, 1, Integer::sum) - 1;
            // slot runs across all tents: CHARIN is slot 0 and tent 1's MAN is slot 1. Reordering
            // HOMES therefore changes every later seed.
            long seed = 21236891L + slot * 0x9E3779B97F4A7C15L;
            residents.add(laying.resident(slot, role, variant, tent, seed));
            slot++;
         }
      }
      return residents;
   }

   private Resident resident(int slot, AthosRole role, int variant, int tent, long seed) {
      Random r = new Random(seed);
      CampPlan.Tent home = CampPlan.TENTS.get(tent);
      // The shade pick is the only draw from r. Bed, work and dusk are fixed by the plan and by
      // what is already taken.
      Spot shade = free(inside(home), takenAtShade, r);
      Spot bed = bed(home);
      // Children get no work post.
      Post work = role.child() ? null : work(home);
      Post dusk = dusk(home);
      Rounds rounds = new Rounds(work, shade, dusk, bed, head(home, bed), AthosDay.offset(seed));
      return new Resident(slot, role, role.variant(variant), tent, shade, seed, rounds);
   }

   /** A two-block gap with floor under it — the test for anywhere a body can stand. */
   boolean standable(int x, int y, int z) {
      // The feet and head blocks must be open and the block below solid.
      return !solid(x, y, z) && !solid(x, y + 1, z) && solid(x, y - 1, z);
   }

   /** Whether a block is solid: the lake's or the plan's state, else ground up to the water level. */
   private boolean solid(int x, int y, int z) {
      String plan = CampLake.owns(x, z) ? CampLake.get().at(x, y, z) : this.plan.at(x, y, z);
      if (plan != null) return !open(plan);
      // Where neither the lake nor the plan lays a block, ground is solid up to WATER_Y and open
      // above it.
      return y <= CampLake.WATER_Y;
   }

   private static boolean open(String state) {
      // Plants, carpets and water count as passable, so nobody is placed standing on water or a
      // lily pad.
      return "minecraft:air".equals(state) || "minecraft:water".equals(state)
            || "minecraft:lily_pad".equals(state)
            || "minecraft:sugar_cane".equals(state)
            || state.endsWith("_carpet")
            || state.contains("short_grass") || state.contains("poppy") || state.contains("dandelion")
            || state.contains("cornflower") || state.contains("allium") || state.contains("oxeye_daisy")
            || state.contains("azure_bluet");
   }

   private static boolean inTent(CampPlan.Tent t, int x, int z) {
      return CampPlan.inside(t, x, CampLake.WATER_Y + 1, z)
            && Math.hypot(x - t.x(), z - t.z()) <= t.r() - 1;
   }

   /** Every standable floor spot inside the tent. */
   private List<Spot> inside(CampPlan.Tent t) {
      List<Spot> floors = new ArrayList<>();
      int reach = (int) Math.ceil(t.r());
      for (int x = t.x() - reach; x <= t.x() + reach; x++)
         for (int z = t.z() - reach; z <= t.z() + reach; z++)
            if (inTent(t, x, z) && standable(x, CampLake.WATER_Y + 1, z))
               floors.add(new Spot(x, CampLake.WATER_Y + 1, z));
      return floors;
   }

   private static Spot free(List<Spot> floors, Set<Spot> taken, Random r) {
      List<Spot> open = new ArrayList<>(floors);
      open.removeAll(taken);
      // When every spot is taken, a spot is shared rather than none given. An empty floor list
      // makes nextInt throw.
      if (open.isEmpty()) open = floors;
      Spot chosen = open.get(r.nextInt(open.size()));
      taken.add(chosen);
      return chosen;
   }

   private static double fromWall(CampPlan.Tent t, Spot s) {
      return t.r() - Math.hypot(s.x() - t.x(), s.z() - t.z());
   }

   /**
    * The bed: a carpet spot nearest the tent wall, not in front of the door and not
    * beside another bed; any free floor spot if there is no such carpet.
    */
   private Spot bed(CampPlan.Tent t) {
      List<Spot> furs = new ArrayList<>();
      for (Spot s : inside(t)) {
         String under = plan.at(s.x(), CampLake.WATER_Y + 1, s.z());
         // The door's half is +z for 'S' and -z for anything else. Only the three-wide lane in
         // line with the door is kept clear.
         boolean inTheWay = t.door() == 'S' ? s.z() > t.z() : s.z() < t.z();
         if (under != null && under.endsWith("_carpet") && (!inTheWay || Math.abs(s.x() - t.x()) > 1)) {
            furs.add(s);
         }
      }
      furs.removeAll(takenBeds);
      if (furs.isEmpty()) { // no free carpet: any floor will do
         furs = inside(t);
         furs.removeAll(takenBeds);
      }
      /* Nearest the wall first, then by position. */
      furs.sort((a, b) -> Double.compare(fromWall(t, a), fromWall(t, b)) != 0
            ? Double.compare(fromWall(t, a), fromWall(t, b))
            : Integer.compare(a.x() * 1000 + a.z(), b.x() * 1000 + b.z()));
      // This get fails if the tent has no floor spot left.
      Spot chosen = furs.get(0);
      takenBeds.add(chosen);
      for (int dx = -1; dx <= 1; dx++)                 // keep the spots around a bed free of other beds
         for (int dz = -1; dz <= 1; dz++) takenBeds.add(new Spot(chosen.x() + dx, chosen.y(), chosen.z() + dz));
      return chosen;
   }

   /** Which way the bed's head points: toward the side of the tent the bed lies on. */
   private static char head(CampPlan.Tent t, Spot chosen) {
      int dx = chosen.x() - t.x();
      int dz = chosen.z() - t.z();
      // Ties between x and z go to east or west, so a bed at the tent's middle points 'e'.
      if (Math.abs(dx) >= Math.abs(dz)) {
         return dx >= 0 ? 'e' : 'w';
      }
      return dz >= 0 ? 's' : 'n';
   }

   /** The spot two blocks outside the tent's door. */
   static Spot door(CampPlan.Tent t) {
      int dir = t.door() == 'S' ? 1 : -1;
      int z = t.z();
      while (CampPlan.inside(t, t.x(), CampLake.WATER_Y + 1, z + dir)) z += dir;
      return new Spot(t.x(), CampLake.WATER_Y + 1, z + 2 * dir);
   }

   /** The free stand beside a chore point nearest the tent's door, claimed. */
   private Post work(CampPlan.Tent home) {
      Spot door = door(home);
      Spot stand = null, look = null;
      double best = Double.MAX_VALUE;
      for (int[] s : CHORES) {
         for (int[] o : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {2, 0}, {-2, 0}, {0, 2}, {0, -2},
               {1, 1}, {-1, -1}, {1, -1}, {-1, 1}}) {
            int x = s[0] + o[0], z = s[1] + o[1];
            Spot spot = new Spot(x, CampLake.WATER_Y + 1, z);
            if (takenAtWork.contains(spot) || !standable(x, CampLake.WATER_Y + 1, z)) continue;
            // The third value counts as that many blocks nearer: {59, -1, 30} wins over any point
            // less than 30 blocks closer. Strict < keeps the first chore and offset on ties.
            double d = Math.hypot(x - door.x(), z - door.z()) - (s.length > 2 ? s[2] : 0);
            if (d < best) { best = d; stand = spot; look = new Spot(s[0], CampLake.WATER_Y + 1, s[1]); }
         }
      }
      // This is null when every stand near every chore is taken or blocked.
      if (stand == null) return null;
      takenAtWork.add(stand);
      return new Post(stand, look);
   }

   /** A free stand on a ring around the fire nearest the tent's door, facing the fire. */
   private Post dusk(CampPlan.Tent home) {
      Spot door = door(home);
      int[] fire = FIRES[0];
      double best = Double.MAX_VALUE;
      for (int[] f : FIRES) {
         double d = Math.hypot(f[0] - door.x(), f[1] - door.z());
         // f == FIRES[0] compares references, so only the first entry gets the 20-block favour.
         if (f == FIRES[0]) d -= 20; // the first fire is favoured
         if (d < best) { best = d; fire = f; }
      }
      for (int ring = 2; ring <= 7; ring++)
         for (int i = 0; i < 8 * ring; i++) {
            // ((door.x + door.z) & 7) gives 0 to 7 even for negative sums. Times 0.13 of a step,
            // it turns each ring so tents with different doors start at different angles.
            double a = (i + ((door.x() + door.z()) & 7) * 0.13) * Math.PI * 2 / (8 * ring);
            int x = (int) Math.round(fire[0] + ring * Math.cos(a));
            int z = (int) Math.round(fire[1] + ring * Math.sin(a));
            Spot stand = new Spot(x, CampLake.WATER_Y + 1, z);
            // Rounding can land two angles on one block, and the taken check skips the repeat.
            if (takenAtDusk.contains(stand) || !standable(x, CampLake.WATER_Y + 1, z)) continue;
            takenAtDusk.add(stand);
            return new Post(stand, new Spot(fire[0], CampLake.WATER_Y + 1, fire[1]));
         }
      // This is null when rings 2 to 7 hold no free standable block.
      return null;
   }
}
