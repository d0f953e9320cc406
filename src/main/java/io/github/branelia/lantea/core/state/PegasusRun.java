package io.github.branelia.lantea.core.state;

/**
 * The Pegasus chevron pace: a tip that runs tile by tile from the last locked
 * symbol to the next at a fixed number of centiticks a tile.
 */
public final class PegasusRun implements LockPace {

  /** A tile's worth of the run, in a hundredth of a tick. */
  static final int TILE_CENTITICKS = 138;

  /** The pause left under a chevron once it has bitten. */
  public static final int HOLD_TICKS = 10;

  public static final PegasusRun PACE = new PegasusRun();

  private PegasusRun() {}

  /** The tile the tip stands on before {@code lock} turns for it. */
  public static int startTile(int lock, int length) {
    // Lock 0 starts under chevron 0, and every later lock starts where the one before it rested.
    return lock == 0 ? GlyphLights.tileUnder(0) : GlyphLights.lockedTile(lock - 1, length);
  }

  /** +1 for even locks and -1 for odd ones, so the tip turns back each time. */
  public static int direction(int lock) {
    // The bit test also treats negative odd locks as odd, which lock % 2 would not.
    return (lock & 1) == 0 ? 1 : -1;
  }

  /** The tiles the run covers, 1..{@link GlyphLights#SYMBOLS}. */
  public static int tiles(int lock, int length) {
    int distance =
        Math.floorMod(
            (GlyphLights.lockedTile(lock, length) - startTile(lock, length)) * direction(lock),
            GlyphLights.SYMBOLS);
    // A run that ends on its own start tile goes the full way round instead of covering zero
    // tiles.
    return distance == 0 ? GlyphLights.SYMBOLS : distance;
  }

  /** The ticks to cover it: {@code tiles * 1.38}, rounded up. */
  public static int runTicks(int lock, int length) {
    // Adding 99 rounds the centiticks up to whole ticks, so 3 tiles give 414 centiticks and (414 +
    // 99) / 100 = 5 ticks.
    return (tiles(lock, length) * TILE_CENTITICKS + 99) / 100;
  }

  @Override
  public int ticks(int lock, int length, int ownPace, int gatePace) {
    // An own pace overrides the run entirely.
    return ownPace > 0 ? ownPace : runTicks(lock, length);
  }

  @Override
  public int rest(int ownPace) {
    // The hold belongs to the run, and an own pace skips it.
    return ownPace > 0 ? 0 : HOLD_TICKS;
  }
}
