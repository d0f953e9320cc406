package io.github.branelia.lantea.core.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The gate frame steps currently in force, keyed by gate kind and part.
 *
 * <p>A whole read is swapped in at once through a volatile reference, so a
 * reader sees one whole read or another.
 */
public final class GateFrameRecipes {

  /** One cage takes at most this many things. */
  public static final int MOST_UNITS = 256;

  /** One whole read: the cages and steps, and which one it is. */
  public record Read(
      Map<String, List<List<GateFrameSteps.Need>>> parts, int generation) {

    /**
     * The steps laid against a part; a part the read holds none for falls back
     * to the built-in steps.
     */
    public List<List<GateFrameSteps.Need>> steps(
        GateKind kind, StargateStructurePart part) {
      // Keyed as the lower-case kind, a slash, and the part's file name.
      List<List<GateFrameSteps.Need>> read = parts.get(key(kind, part));
      return read != null ? read : GateFrameSteps.steps(kind, part);
    }
  }

  /**
   * Volatile, so a read swapped in on one thread is seen whole by readers on another.
   */
  private static volatile Read current = new Read(Map.of(), 0);

  private GateFrameRecipes() {}

  public static Read now() {
    return current;
  }

  public static List<List<GateFrameSteps.Need>> steps(
      GateKind kind, StargateStructurePart part) {
    return current.steps(kind, part);
  }

  /** Replace the current read with {@code read}, each entry checked and copied. */
  public static void set(Map<String, List<List<GateFrameSteps.Need>>> read) {
    Map<String, List<List<GateFrameSteps.Need>>> copy = new HashMap<>();
    // Every entry is checked before the swap, so one bad entry throws and leaves the current read
    // in place.
    read.forEach((key, steps) -> copy.put(key, checked(steps)));
    // Each swap raises the generation, so a holder of an older read can tell it has changed.
    current = new Read(Map.copyOf(copy), current.generation() + 1);
  }

  public static void clear() {
    // Clearing raises the generation too, and every part then falls back to the built-in steps.
    current = new Read(Map.of(), current.generation() + 1);
  }

  /** Where a part's cages are keyed, by the name its file uses. */
  public static String key(GateKind kind, StargateStructurePart part) {
    return kind.name().toLowerCase(Locale.ROOT) + "/" + file(part);
  }

  private static String file(StargateStructurePart part) {
    return switch (part) {
      // The base part is keyed as "controller".
      case BASE -> "controller";
      case CHEVRON -> "chevron";
      case RING -> "ring";
    };
  }

  /** Check a cage against the limits and return an unmodifiable copy of it. */
  public static List<List<GateFrameSteps.Need>> checked(
      List<List<GateFrameSteps.Need>> steps) {
    if (steps.isEmpty()) {
      throw new IllegalArgumentException("a cage takes at least one step");
    }
    // Summed in a long so that many counts cannot overflow before the limit check.
    long units = 0;
    for (List<GateFrameSteps.Need> step : steps) {
      if (step.isEmpty()) {
        throw new IllegalArgumentException("a step takes at least one thing");
      }
      for (GateFrameSteps.Need need : step) {
        // A single need over the limit is reported on its own, before the total.
        if (need.count() > MOST_UNITS) {
          throw new IllegalArgumentException(
              "a cage takes at most " + MOST_UNITS + " things, not "
                  + need.count() + " of one");
        }
        units += need.count();
      }
    }
    // The limit covers the whole cage, across all of its steps.
    if (units > MOST_UNITS) {
      throw new IllegalArgumentException(
          "a cage takes at most " + MOST_UNITS + " things, not " + units);
    }
    List<List<GateFrameSteps.Need>> out = new ArrayList<>(steps.size());
    for (List<GateFrameSteps.Need> step : steps) {
      // Each step is copied, so later changes by the caller do not reach the read.
      out.add(List.copyOf(step));
    }
    return List.copyOf(out);
  }
}
