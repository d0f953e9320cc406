package io.github.branelia.lantea.core.state;

/**
 * The time each chevron takes to lock.
 *
 * <p>A steady pace locks in a fixed beat whatever the symbols are; other paces
 * may read the time off the distance between the two symbols instead.
 */
public interface LockPace {

  /** A fixed beat, whatever the symbols are. */
  LockPace STEADY =
      new LockPace() {
        @Override
        public int ticks(int lock, int length, int ownPace, int gatePace) {
          // A positive own pace wins, and zero or a negative pace falls back to the gate's beat.
          return ownPace > 0 ? ownPace : gatePace;
        }

        @Override
        public int rest(int ownPace) {
          // A steady pace holds no pause after a bite.
          return 0;
        }
      };

  /**
   * The ticks chevron {@code lock} of {@code length} takes to reach its tile.
   * The gate gives the beat it would otherwise have used; a pace that keeps
   * its own time ignores it.
   */
  int ticks(int lock, int length, int ownPace, int gatePace);

  /** The pause held after a chevron bites. */
  int rest(int ownPace);
}
