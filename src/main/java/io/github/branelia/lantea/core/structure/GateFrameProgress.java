package io.github.branelia.lantea.core.structure;

import java.util.Arrays;
import java.util.List;

/**
 * How much of a gate's frame is laid: the current step, and how many of each
 * of its needs have arrived.
 */
public final class GateFrameProgress {

  private final List<List<GateFrameSteps.Need>> steps;

  private int step;
  private int[] got;

  public GateFrameProgress(List<List<GateFrameSteps.Need>> steps) {
    // Rejected here so that steps.get(0) in the constructor and in reset() always has an element.
    if (steps.isEmpty()) {
      throw new IllegalArgumentException("a cage has at least one step");
    }
    // Only the outer list is copied, and the inner step lists are kept as given.
    this.steps = List.copyOf(steps);
    this.got = new int[steps.get(0).size()];
  }

  public int step() {
    return step;
  }

  public int stepCount() {
    return steps.size();
  }

  /** Whether every step has been laid. */
  public boolean done() {
    return step >= steps.size();
  }

  public List<GateFrameSteps.Need> current() {
    return done() ? List.of() : steps.get(step);
  }

  public int got(int index) {
    // Once done, got is empty, so 0 is returned instead of indexing it.
    return done() ? 0 : got[index];
  }

  public int missing(int index) {
    return done() ? 0 : current().get(index).count() - got[index];
  }

  /** Things laid so far, whole steps included. */
  public int unitsIn() {
    int units = 0;
    for (int i = 0; i < Math.min(step, steps.size()); i++) {
      units += GateFrameSteps.units(steps.get(i));
    }
    if (!done()) {
      for (int g : got) {
        units += g;
      }
    }
    return units;
  }

  /** The size of one step, whatever has been laid against it. */
  public int unitsOf(int index) {
    return index >= 0 && index < steps.size() ? GateFrameSteps.units(steps.get(index)) : 0;
  }

  public int unitsTotal() {
    int units = 0;
    for (List<GateFrameSteps.Need> each : steps) {
      units += GateFrameSteps.units(each);
    }
    return units;
  }

  /**
   * Score what arrived against the step, and walk forward when it is enough.
   * Returns how many of {@code offered} were taken.
   */
  public int lay(int index, int offered) {
    // Takes between 0 and what is still missing, so a negative offer takes nothing.
    int taken = Math.max(0, Math.min(offered, missing(index)));
    if (taken == 0) {
      return 0;
    }
    got[index] += taken;
    // The step advances only when every need is met, not just the one laid now.
    boolean full = true;
    for (int i = 0; i < got.length; i++) {
      if (got[i] < current().get(i).count()) {
        full = false;
        break;
      }
    }
    if (full) {
      step++;
      // The counts are resized for the next step, or emptied once the last step is past.
      got = done() ? new int[0] : new int[steps.get(step).size()];
    }
    return taken;
  }

  /** Mark every step as laid. */
  public void finish() {
    step = steps.size();
    got = new int[0];
  }

  public void reset() {
    step = 0;
    got = new int[steps.get(0).size()];
  }

  public int[] save() {
    // Counts come first and the step goes last: counts [1, 2] at step 1 save as [1, 2, 1].
    int[] out = Arrays.copyOf(got, got.length + 1);
    out[got.length] = step;
    return out;
  }

  /**
   * Read back what {@link #save} wrote, or start again when it no longer fits
   * the steps.
   */
  public void load(int[] saved) {
    if (saved == null || saved.length == 0) {
      reset();
      return;
    }
    int savedStep = saved[saved.length - 1];
    // A step at or past the end loads as finished, and its counts are ignored.
    if (savedStep >= steps.size()) {
      finish();
      return;
    }
    // The counts must match the saved step's number of needs, otherwise laying starts over.
    if (savedStep < 0 || saved.length - 1 != steps.get(savedStep).size()) {
      reset();
      return;
    }
    step = savedStep;
    got = Arrays.copyOf(saved, saved.length - 1);
    boolean full = true;
    for (int i = 0; i < got.length; i++) {
      // Each count is clamped to 0..its need's count.
      got[i] = Math.max(0, Math.min(got[i], steps.get(step).get(i).count()));
      if (got[i] < steps.get(step).get(i).count()) {
        full = false;
      }
    }
    // A step whose needs are all met already walks forward, as in lay().
    if (full) {
      step++;
      got = done() ? new int[0] : new int[steps.get(step).size()];
    }
  }

  /** Which of {@code units} things the piece {@code piece} of {@code pieces} lands on. */
  public static int unitOf(int piece, int pieces, int units) {
    if (pieces <= 0 || units <= 0) {
      return 0;
    }
    if (pieces >= units) {
      // With at least as many pieces as things, pieces share things; the long keeps piece * units
      // from overflowing. 8 pieces on 4 things puts piece 5 on thing 2.
      return Math.min(units - 1, (int) ((long) piece * units / pieces));
    }
    // Fewer pieces than things: spread the pieces from the first thing to the last.
    if (pieces == 1) {
      return 0;
    }
    // The first piece lands on thing 0 and the last on units - 1: with 3 pieces on 5 things, piece
    // 1 lands on 2 and piece 2 on 4.
    return Math.max(0, Math.min(units - 1, (int) ((long) piece * (units - 1) / (pieces - 1))));
  }

  /** Scale a unit of a plan of {@code planTotal} onto {@code total} units, rounding up. */
  public static int unitFor(int planUnit, int planTotal, int total) {
    if (planTotal <= 0 || total <= 0) {
      return 0;
    }
    // Maps the end of the plan unit and rounds up. With a plan of 4 onto 8 units, plan unit 0
    // gives (8 + 3) / 4 - 1 = 1, and plan unit 3 gives 7.
    int unit = (int) (((long) (planUnit + 1) * total + planTotal - 1) / planTotal) - 1;
    return Math.max(0, Math.min(total - 1, unit));
  }
}
