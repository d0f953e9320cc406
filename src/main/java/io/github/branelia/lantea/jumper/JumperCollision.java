package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.core.jumper.JumperBody;
import io.github.branelia.lantea.core.jumper.JumperFrame;
import io.github.branelia.lantea.core.jumper.JumperPods;
import io.github.branelia.lantea.dart.DartPart;
import io.github.branelia.lantea.dart.WraithDart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision of puddle jumpers and wraith darts with the rest of the world: the hulls as walls for moving
 * entities, as occluders for the camera, as obstacles for the pathfinder and as boxes for separation
 * between crafts. Every query goes through the craft's {@link JumperFrame}, so a turned hull blocks what
 * it covers in its own pose.
 */
public final class JumperCollision {

  /** Side length of a collision voxel column, an eighth of a block. */
  static final double CELL = 0.125D;

  /** Horizontal inflation of a jumper's bounding box when testing whether it can reach a region. */
  private static final double REACH = 8.1D;

  /** Vertical inflation of a hull's bounding box for the same test. */
  private static final double REACH_UP = 1.5D;

  /** Horizontal inflation of a dart's bounding box when testing whether it can reach a region. */
  private static final double DART_REACH = 6.0D;

  /** Live jumpers of each loaded level. */
  private static final Map<Level, Set<PuddleJumper>> LIVE =
      Collections.synchronizedMap(new WeakHashMap<>());

  /** Wraith darts of each loaded level, gathered as both solids and visual occluders. */
  private static final Map<Level, Set<WraithDart>> DARTS =
      Collections.synchronizedMap(new WeakHashMap<>());

  /** Pulls the camera back this far along a clipped ray so it hovers off the hull it struck. */
  private static final double VIEW_CLEAR = 0.2D;

  /** Samples per axis across a block for {@link #blocksPath}. */
  private static final int PATH_SAMPLES = 8;

  /** How far a span must overlap the block. Touching faces is not blocking to a path. */
  private static final double PATH_EDGE = 1.0E-2D;

  private JumperCollision() {
  }

  /**
   * Where a view ray from {@code eye} to {@code wanted} actually ends: no deeper than any ship part it
   * strikes. Rays through nothing come back unchanged. The endpoint is pulled {@value #VIEW_CLEAR} short
   * of a strike and never past the eye, so it hovers off the hull instead of pressing into it.
   */
  public static Vec3 keepViewOut(Level level, Vec3 eye, Vec3 wanted) {
    Set<PuddleJumper> jumpers = live(level);
    Set<WraithDart> darts = DARTS.get(level);
    Vec3 way = wanted.subtract(eye);
    double length = way.length();
    // Nothing registered, or a ray shorter than 1.0E-4, comes back unchanged; this also keeps the
    // later division by length away from zero.
    if ((jumpers == null && darts == null) || length < 1.0E-4D) {
      return wanted;
    }

    double far = length;
    // Darts first; only their hull is tested.
    if (darts != null) {
      JumperBody hull = WraithDart.body();
      // A dart whose position is farther from the eye than its hull reach plus the ray length plus
      // 2 cannot be struck, so its raycast is skipped.
      double reach = hull.reach() + length + 2.0D;
      for (WraithDart dart : darts) {
        if (dart.isRemoved() || dart.level() != level) {
          continue;
        }
        if (dart.distanceToSqr(eye) > reach * reach) {
          continue;
        }
        JumperFrame frame = dart.frame();
        // The ray is turned into the dart's own frame. Only x and z pass through the frame, so the
        // vertical component goes in unchanged. Darts have no ramp, hence 0.
        JumperBody.Hit hit = hull.raycast(
            frame.localX(eye.x, eye.z), frame.localY(eye.y), frame.localZ(eye.x, eye.z),
            frame.localDirX(way.x, way.z), way.y, frame.localDirZ(way.x, way.z),
            length, 0.0D);
        if (hit != null) {
          far = Math.min(far, hit.distance());
        }
      }
    }
    if (jumpers == null) {
      // With no jumpers this returns at once, using the same pull-back as the end of the method.
      return far >= length
          ? wanted
          : eye.add(way.scale(Math.max(0.0D, far - VIEW_CLEAR) / length));
    }
    for (PuddleJumper jumper : jumpers) {
      if (jumper.isRemoved() || jumper.level() != level) {
        continue;
      }
      // Same distance cutoff as for darts, using the jumper hull's reach.
      if (jumper.distanceToSqr(eye) > (JumperBody.get().reach() + length + 2.0D) * (JumperBody.get().reach() + length + 2.0D)) {
        continue;
      }
      JumperFrame frame = jumper.frame();
      double x = frame.localX(eye.x, eye.z);
      double y = frame.localY(eye.y);
      double z = frame.localZ(eye.x, eye.z);
      // The hull raycast takes the raw way and its length; the pod test below takes the way
      // divided by length, a unit direction.
      double dx = frame.localDirX(way.x, way.z);
      double dz = frame.localDirZ(way.x, way.z);
      JumperBody.Hit hit = JumperBody.get().raycast(x, y, z, dx, way.y, dz, length, jumper.rampProgress(1.0F));
      if (hit != null) {
        far = Math.min(far, hit.distance());
      }
      // The drive pods block the view as well; a negative distance means no hit.
      double pod = JumperPods.met(x, y, z,
          dx / length, way.y / length, dz / length,
          length, jumper.drivesProgress(1.0F));
      if (pod >= 0.0D) {
        far = Math.min(far, pod);
      }
    }
    if (far >= length) {
      return wanted;
    }
    // Example: a 4-block ray struck at 1.5 ends 1.3 from the eye. A strike closer than 0.2 clamps
    // to 0 and returns the eye itself.
    return eye.add(way.scale(Math.max(0.0D, far - VIEW_CLEAR) / length));
  }

  static void added(PuddleJumper jumper) {
    // Levels are weak keys, so an unloaded level drops its set. Each set is a concurrent key set,
    // so it can be iterated while crafts are added or removed.
    LIVE.computeIfAbsent(jumper.level(), level -> ConcurrentHashMap.newKeySet()).add(jumper);
  }

  static Set<PuddleJumper> live(Level level) {
    return LIVE.get(level);
  }

  static void removed(PuddleJumper jumper) {
    // Looked up by the jumper's current level. An unregistered jumper is a no-op, and an emptied
    // set stays in the map.
    Set<PuddleJumper> jumpers = LIVE.get(jumper.level());
    if (jumpers != null) {
      jumpers.remove(jumper);
    }
  }

  /** Registers a dart with its level. */
  public static void added(WraithDart dart) {
    DARTS.computeIfAbsent(dart.level(), level -> ConcurrentHashMap.newKeySet()).add(dart);
  }

  /** The level's darts. */
  public static Set<WraithDart> darts(Level level) {
    return DARTS.get(level);
  }

  /** Removes a dart from its level's registry. */
  public static void removed(WraithDart dart) {
    Set<WraithDart> darts = DARTS.get(dart.level());
    if (darts != null) {
      darts.remove(dart);
    }
  }

  /**
   * Whether any hull fills part of the block at {@code (x, y, z)}, for the pathfinder. The block is
   * sampled at {@value #PATH_SAMPLES} by {@value #PATH_SAMPLES} columns.
   */
  public static boolean blocksPath(Level level, int x, int y, int z) {
    Set<WraithDart> darts = DARTS.get(level);
    Set<PuddleJumper> jumpers = LIVE.get(level);
    if ((darts == null || darts.isEmpty()) && (jumpers == null || jumpers.isEmpty())) {
      return false;
    }
    AABB block = new AABB(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D);
    if (darts != null) {
      for (WraithDart dart : darts) {
        if (dart.isRemoved() || dart.inWormhole()) continue;
        // Darts in the wormhole never block a path. The inflated box is a cheap test before
        // sampling.
        if (!dart.getBoundingBox().inflate(DART_REACH, REACH_UP, DART_REACH).intersects(block)) continue;
        // Darts have no ramp, and an out of -1 leaves pods out.
        if (fills(WraithDart.body(), dart.frame(), 0.0D, -1.0D, x, y, z)) return true;
      }
    }
    if (jumpers != null) {
      for (PuddleJumper jumper : jumpers) {
        if (jumper.isRemoved() || jumper.inWormhole()) continue;
        if (!jumper.getBoundingBox().inflate(REACH, REACH_UP, REACH).intersects(block)) continue;
        if (fills(JumperBody.get(), jumper.frame(), jumper.rampProgress(1.0F),
            jumper.drivesProgress(1.0F), x, y, z)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Whether any sampled span of the body overlaps the block. A negative {@code out} leaves the pods out. */
  private static boolean fills(JumperBody body, JumperFrame frame, double ramp, double out,
      int x, int y, int z) {
    for (int i = 0; i < PATH_SAMPLES; i++) {
      for (int k = 0; k < PATH_SAMPLES; k++) {
        // Samples sit at cell centres: x + 0.0625 for i = 0 up to x + 0.9375 for i = 7.
        double wx = x + (i + 0.5D) / PATH_SAMPLES;
        double wz = z + (k + 0.5D) / PATH_SAMPLES;
        double lx = frame.localX(wx, wz);
        double lz = frame.localZ(wx, wz);
        double[] spans = body.spans(lx, lz, ramp);
        if (out >= 0.0D) {
          spans = withPods(spans, JumperPods.spans(lx, lz, out));
        }
        // Spans come in bottom/top pairs in local height; an odd trailing value is ignored.
        for (int s = 0; s + 1 < spans.length; s += 2) {
          double bottom = frame.worldY(spans[s]);
          double top = frame.worldY(spans[s + 1]);
          // The span must reach more than PATH_EDGE into the block. A hull whose top is exactly at
          // y only touches the floor and does not block.
          if (top > y + PATH_EDGE && bottom < y + 1.0D - PATH_EDGE) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * The body boxes of every other craft near {@code (x, y, z)} that a move of {@code (dx, dy, dz)} could
   * reach, joined into one array.
   */
  public static double[] craftsAround(Level level, Entity self, double x, double y, double z,
      double dx, double dy, double dz) {
    double[] all = new double[0];
    // Horizontal move length as a sum: dx 0.3 and dz -0.4 widen the search by 0.7.
    double far = Math.abs(dx) + Math.abs(dz);
    Set<PuddleJumper> jumpers = LIVE.get(level);
    if (jumpers != null) {
      // Two jumpers can touch when their centres are twice the hull-plus-fully-out-pod reach
      // apart, plus the move.
      double near = 2.0D * (JumperBody.get().reach() + JumperPods.reach(1.0D)) + far;
      for (PuddleJumper other : jumpers) {
        if (other == self || other.isRemoved()) continue;
        if (Math.abs(other.getX() - x) > near || Math.abs(other.getZ() - z) > near) continue;
        // A fixed vertical window, widened by the vertical move.
        if (Math.abs(other.getY() - y) > 6.6688D + Math.abs(dy)) continue;
        all = join(all, JumperBody.get().boxes(other.frame(),
            other.rampProgress(1.0F), other.drivesProgress(1.0F), 0.5D));
      }
    }
    Set<WraithDart> darts = DARTS.get(level);
    if (darts != null) {
      // The larger of both reaches is used, since self may be either kind of craft.
      double near = 2.0D * Math.max(JumperBody.get().reach(), WraithDart.body().reach()) + far;
      for (WraithDart other : darts) {
        // Darts in the wormhole are skipped; jumpers in the wormhole are not.
        if (other == self || other.isRemoved() || other.inWormhole()) continue;
        if (Math.abs(other.getX() - x) > near || Math.abs(other.getZ() - z) > near) continue;
        if (Math.abs(other.getY() - y) > 6.6688D + Math.abs(dy)) continue;
        all = join(all, WraithDart.body().boxes(other.frame(), 0.0D, 0.0D, 0.5D));
      }
    }
    return all;
  }

  private static double[] join(double[] all, double[] more) {
    int n = all.length;
    // Returns a new array; the inputs are left unchanged.
    all = Arrays.copyOf(all, n + more.length);
    System.arraycopy(more, 0, all, n, more.length);
    return all;
  }

  /**
   * Feeds the hulls nearby into an entity's collision stream, so ordinary movement slides along them.
   * Crafts and their parts are left out.
   */
  public static List<VoxelShape> with(Entity entity, Vec3 movement, List<VoxelShape> shapes) {
    Set<PuddleJumper> jumpers = LIVE.get(entity.level());
    Set<WraithDart> darts = DARTS.get(entity.level());
    boolean noJumpers = jumpers == null || jumpers.isEmpty();
    boolean noDarts = darts == null || darts.isEmpty();
    // Crafts and their parts are never fed hulls, so none collides with its own body.
    if ((noJumpers && noDarts) || entity instanceof PuddleJumper
        || (Object) entity instanceof JumperPart || entity instanceof WraithDart
        || (Object) entity instanceof DartPart) {
      return shapes;
    }
    // The move plus the step-up headroom.
    AABB region = entity.getBoundingBox().expandTowards(movement)
        .expandTowards(0.0D, Math.max(1.0D, entity.maxUpStep()), 0.0D);
    // The caller's list is copied only once a hull is near; otherwise the same list is returned
    // untouched.
    List<VoxelShape> all = null;
    if (!noDarts) {
      for (WraithDart dart : darts) {
        if (!dart.isRemoved()
            && entity.getVehicle() != dart
            && (!dart.inWormhole() || entity.isInvisible())
            && dart.getBoundingBox().inflate(DART_REACH, REACH_UP, DART_REACH).intersects(region)) {
          if (all == null) {
            all = new ArrayList<>(shapes);
          }
          add(dart, region, all);
        }
      }
    }
    if (noJumpers) {
      return all == null ? shapes : all;
    }
    for (PuddleJumper jumper : jumpers) {
      if (jumper.isRemoved()
          || entity.getVehicle() == jumper
          || (jumper.inWormhole() && !entity.isInvisible())) {
        continue;
      }
      if (!jumper.getBoundingBox().inflate(REACH, REACH_UP, REACH).intersects(region)) {
        continue;
      }
      if (all == null) {
        all = new ArrayList<>(shapes);
      }
      add(jumper, region, all);
    }
    return all == null ? shapes : all;
  }

  /**
   * The step-up resolution run again against shapes that include the hulls. The stepped move is kept
   * only if it carries the entity farther horizontally than {@code moved}.
   */
  public static Vec3 stepped(Entity entity, Vec3 movement, Vec3 moved, List<VoxelShape> shapes) {
    float up = entity.maxUpStep();
    // This does nothing without a step height, or when the move lost nothing horizontally.
    if (up <= 0.0F || (movement.x == moved.x && movement.z == moved.z)) {
      return moved;
    }
    AABB box = entity.getBoundingBox();
    Level level = entity.level();
    Vec3 plain = Entity.collideBoundingBox(entity, movement, box, level, shapes);
    // A step applies only on the ground, or when a falling move was stopped vertically.
    boolean landed = entity.onGround() || (movement.y != plain.y && movement.y < 0.0D);
    if (!landed || (movement.x == plain.x && movement.z == plain.z)) {
      return moved;
    }
    // The move is tried at full step height.
    Vec3 walked = Entity.collideBoundingBox(entity, new Vec3(movement.x, up, movement.z), box, level, shapes);
    // The rise is tried alone over the swept box. If a ceiling caps it below up, the move is also
    // tried at that lower height, and the farther of the two is kept.
    Vec3 lifted = Entity.collideBoundingBox(entity, new Vec3(0.0D, up, 0.0D),
        box.expandTowards(movement.x, 0.0D, movement.z), level, shapes);
    if (lifted.y < up) {
      Vec3 narrow = Entity.collideBoundingBox(entity, new Vec3(movement.x, 0.0D, movement.z),
          box.move(lifted), level, shapes).add(lifted);
      if (narrow.horizontalDistanceSqr() > walked.horizontalDistanceSqr()) {
        walked = narrow;
      }
    }
    // The step is kept only if it gains horizontal distance.
    if (walked.horizontalDistanceSqr() <= moved.horizontalDistanceSqr()) {
      return moved;
    }
    // The move settles back down by the lift plus the original vertical move. For example, lift
    // 0.6 with movement.y -0.08 probes -0.68.
    return walked.add(Entity.collideBoundingBox(entity,
        new Vec3(0.0D, -walked.y + movement.y, 0.0D), box.move(walked), level, shapes));
  }

  /** A jumper's hull and pods as wall voxels, one column per cell within {@code region}. */
  private static void add(PuddleJumper jumper, AABB region, List<VoxelShape> into) {
    JumperBody body = JumperBody.get();
    JumperFrame frame = jumper.frame();
    // Partial tick 0 here, against 1 for the camera and the pathfinder.
    double ramp = jumper.rampProgress(0.0F);
    double out = jumper.drivesProgress(0.0F);
    // Cells are found by floor, so negative coordinates round down too. For example, minX 10.3
    // gives cell 82, starting at 10.25.
    int x0 = (int) Math.floor(region.minX / CELL);
    int x1 = (int) Math.floor(region.maxX / CELL);
    int z0 = (int) Math.floor(region.minZ / CELL);
    int z1 = (int) Math.floor(region.maxZ / CELL);
    for (int ix = x0; ix <= x1; ix++) {
      for (int iz = z0; iz <= z1; iz++) {
        double wx = (ix + 0.5D) * CELL;
        double wz = (iz + 0.5D) * CELL;
        double lx = frame.localX(wx, wz);
        double lz = frame.localZ(wx, wz);
        // Jumper pods are always merged here, whatever their progress.
        double[] spans = withPods(body.spans(lx, lz, ramp), JumperPods.spans(lx, lz, out));
        for (int i = 0; i + 1 < spans.length; i += 2) {
          double bottom = frame.worldY(spans[i]);
          double top = frame.worldY(spans[i + 1]);
          // Only columns reaching into the region's height are added.
          if (top < region.minY || bottom > region.maxY) continue;
          into.add(Shapes.box(ix * CELL, bottom, iz * CELL, (ix + 1) * CELL, top, (iz + 1) * CELL));
        }
      }
    }
  }

  /** A dart's hull as wall voxels, one column per cell within {@code region}. */
  private static void add(WraithDart dart, AABB region, List<VoxelShape> into) {
    JumperBody body = WraithDart.body();
    JumperFrame frame = dart.frame();
    int x0 = (int) Math.floor(region.minX / CELL);
    int x1 = (int) Math.floor(region.maxX / CELL);
    int z0 = (int) Math.floor(region.minZ / CELL);
    int z1 = (int) Math.floor(region.maxZ / CELL);
    for (int ix = x0; ix <= x1; ix++) {
      for (int iz = z0; iz <= z1; iz++) {
        double wx = (ix + 0.5D) * CELL;
        double wz = (iz + 0.5D) * CELL;
        // Darts use ramp 0 and have no pods.
        double[] spans = body.spans(frame.localX(wx, wz), frame.localZ(wx, wz), 0.0D);
        for (int i = 0; i + 1 < spans.length; i += 2) {
          double bottom = frame.worldY(spans[i]);
          double top = frame.worldY(spans[i + 1]);
          if (top < region.minY || bottom > region.maxY) continue;
          into.add(Shapes.box(ix * CELL, bottom, iz * CELL, (ix + 1) * CELL, top, (iz + 1) * CELL));
        }
      }
    }
  }

  /** Concatenates {@code pods} after {@code hull}. */
  private static double[] withPods(double[] hull, double[] pods) {
    if (pods.length == 0) {
      // The hull array itself is returned, not a copy.
      return hull;
    }
    double[] all = Arrays.copyOf(hull, hull.length + pods.length);
    System.arraycopy(pods, 0, all, hull.length, pods.length);
    return all;
  }

}
