package io.github.branelia.lantea.core.state;

import io.github.branelia.lantea.core.id.GlyphSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Which tiles of the glyph ring are lit: the ones held down, the one under a
 * running tip, and those covered by a sweep.
 */
public final class GlyphLights {

  /** Symbols on the ring, taken from the Pegasus set. */
  public static final int SYMBOLS = GlyphSet.PEGASUS.size();

  private GlyphLights() {}

  /** The tile a tip rests under once it reaches {@code chevron}. */
  public static int tileUnder(int chevron) {
    // Multiplying before dividing spreads the chevrons over the ring with a single floor, so no
    // rounding builds up from one chevron to the next.
    return chevron * SYMBOLS / ChevronOrder.size();
  }

  /** The tile a tip rests under once {@code lock} has bitten. */
  public static int lockedTile(int lock, int length) {
    return tileUnder(ChevronOrder.chevronForLock(lock, length));
  }

  /** The tiles a sweep has lit by {@code tick}, or 0 when no sweep runs yet. */
  public static int sweptTiles(GateMotion motion, double tick) {
    Objects.requireNonNull(motion, "motion");
    // Only a motion whose symbol is -2 is a sweep, and nothing is lit before it starts.
    if (motion.symbol() != -2 || tick < motion.start()) {
      return 0;
    }
    // Interpolates from the sweep's start tile toward its end tile by the motion's progress.
    double lit = motion.from() + (motion.to() - motion.from()) * motion.progress(tick);
    // The epsilon keeps a sweep landing exactly on a tile from being floored to
    // the one behind it.
    return Math.max(0, Math.min(SYMBOLS, (int) Math.floor(lit + 1e-9)));
  }

  /** The tile a running tip is under, or -1 when nothing runs at {@code tick}. */
  public static int travellingTile(GateMotion motion, double tick, int length) {
    Objects.requireNonNull(motion, "motion");
    // A negative index or symbol means no tip is running, and a tip only shows between the
    // motion's start and the end of its lock.
    if (motion.index() < 0
        || motion.symbol() < 0
        || tick < motion.start()
        || tick > motion.lockEnd()) {
      return -1;
    }
    int from = PegasusRun.startTile(motion.index(), length);
    int distance = PegasusRun.tiles(motion.index(), length);
    // Floored, so the tip only moves onto a tile once it has fully reached it.
    int stepped = (int) Math.floor(distance * motion.progress(tick));
    // floorMod keeps a backward run on the ring: from 0 with direction -1 and one step gives
    // SYMBOLS - 1, not -1.
    return Math.floorMod(from + PegasusRun.direction(motion.index()) * stepped, SYMBOLS);
  }

  /**
   * The symbols held down for {@code phase}.
   *
   * <p>{@code previous} is returned for a connected gate, which has no dial to
   * read them back from.
   */
  public static List<Integer> locked(GatePhase phase, List<Integer> previous) {
    Objects.requireNonNull(phase, "phase");
    Objects.requireNonNull(previous, "previous");
    if (phase instanceof GatePhase.Encoding encoding) {
      List<Integer> symbols = encoding.symbols();
      // Capped at the typed symbols, so a lock count beyond them does not make subList throw.
      List<Integer> lit = new ArrayList<>(
          symbols.subList(0, Math.min(encoding.chevronsLocked(), symbols.size())));
      // When more chevrons have locked than symbols were typed, one more symbol is lit from the
      // plan, and only one.
      if (encoding.plan().isPresent() && encoding.chevronsLocked() > symbols.size()) {
        lit.add(encoding.plan().get().symbolAt(symbols.size()));
      }
      return List.copyOf(lit);
    }
    if (phase instanceof GatePhase.Manual manual) {
      return manual.symbols();
    }
    if (phase instanceof GatePhase.Dialing dialing) {
      // A view of the plan's sequence, which throws if chevronsLocked exceeds its length.
      return dialing.plan().sequence().subList(0, dialing.chevronsLocked());
    }
    if (phase instanceof GatePhase.Locking locking) {
      return locking.plan().sequence().subList(0, locking.chevronsLocked());
    }
    if (phase instanceof GatePhase.Establishing establishing) {
      return establishing.plan().sequence();
    }
    if (phase instanceof GatePhase.Connected) {
      return previous;
    }
    // Any other phase lights nothing.
    return List.of();
  }
}
