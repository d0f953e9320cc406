/*
 * Caps how many dial requests each player may make within one game tick.
 */
package io.github.branelia.lantea.core.dial;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class DhdRequestLimiter {
  private final int maximumPerTick;
  private final Map<UUID, Integer> requests = new HashMap<>();

  private long currentTick = Long.MIN_VALUE;

  public DhdRequestLimiter(int maximumPerTick) {
    if (maximumPerTick < 1) {
      throw new IllegalArgumentException("maximumPerTick must be positive");
    }

    this.maximumPerTick = maximumPerTick;
  }

  public boolean allow(UUID player, long tick) {
    Objects.requireNonNull(player, "player");
    // Any change in the tick value, including one that goes backwards, clears all counts, so only
    // the current tick is ever tracked.
    if (tick != currentTick) {
      currentTick = tick;
      requests.clear();
    }
    int used = requests.getOrDefault(player, 0);
    if (used >= maximumPerTick) return false;
    requests.put(player, used + 1);
    return true;
  }
}
