package io.github.branelia.lantea.server.brotherhood;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Resends light to the players viewing chunks that builds on Sudaria touched,
 * once the light engine has finished its work on them.
 */
public final class BuildLight {
  /** How long a chunk has to go untouched before the engine is asked about it. */
  private static final long QUIET = 5L;

  /** Past this, and the chunk is asked about even while it is still being touched. */
  private static final long LONGEST = 40L;

  /** A batch whose light work has not finished after this long is dropped. */
  private static final long GIVE_UP = 1200L;

  /** How far around the touched blocks light is resent. */
  private static final int LIGHT = 15;

  /** The most chunk light packets sent in one tick. */
  private static final int SENT_A_TICK = 4;

  /**
   * Keyed by packed chunk position and kept in insertion order. The map is static, so only one
   * level is tracked at a time.
   */
  private static final Map<Long, Touched> TOUCHED = new LinkedHashMap<>();

  /** The bounds of what was touched in one chunk, and when. */
  private static final class Touched {
    private int x0 = Integer.MAX_VALUE;
    private int x1 = Integer.MIN_VALUE;
    private int y0 = Integer.MAX_VALUE;
    private int y1 = Integer.MIN_VALUE;
    private int z0 = Integer.MAX_VALUE;
    private int z1 = Integer.MIN_VALUE;
    private final long first;
    private long last;

    /**
     * first is fixed here and only last moves on later touches.
     */
    private Touched(long now) {
      this.first = now;
    }
  }

  /**
   * Chunks waiting on the light engine, with the game time they were asked
   * about and the height band to send for each.
   */
  private record Batch(CompletableFuture<?> done, long asked, Map<Long, int[]> chunks) {}

  private static final List<Batch> WAITING = new ArrayList<>();

  /**
   * Held weakly so the level can unload. A cleared reference never equals a live level, so the
   * next call resets.
   */
  private static WeakReference<ServerLevel> world = new WeakReference<>(null);

  private BuildLight() {
  }

  /**
   * Widens the box of the position's chunk to include pos and stamps it with the game time.
   * Touching a different level drops everything pending first.
   */
  static void touched(ServerLevel level, BlockPos pos) {
    keepTo(level);
    long now = level.getGameTime();
    Touched touched = TOUCHED.computeIfAbsent(
        ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4), chunk -> new Touched(now));
    touched.x0 = Math.min(touched.x0, pos.getX());
    touched.x1 = Math.max(touched.x1, pos.getX());
    touched.y0 = Math.min(touched.y0, pos.getY());
    touched.y1 = Math.max(touched.y1, pos.getY());
    touched.z0 = Math.min(touched.z0, pos.getZ());
    touched.z1 = Math.max(touched.z1, pos.getZ());
    touched.last = now;
  }

  /**
   * Only Sudaria is served, and only while something is pending. ask runs before send, so a batch
   * whose light is already done can go out the same tick.
   */
  public static void onLevelTick(LevelTickEvent.Post event) {
    if (!(event.getLevel() instanceof ServerLevel level)) {
      return;
    }
    if (!level.dimension().equals(SudariaCrypt.SUDARIA) || (TOUCHED.isEmpty() && WAITING.isEmpty())) {
      return;
    }
    keepTo(level);
    ask(level);
    send(level);
  }

  /** Drops everything pending when the level changes. */
  private static void keepTo(ServerLevel level) {
    if (world.get() != level) {
      TOUCHED.clear();
      WAITING.clear();
      world = new WeakReference<>(level);
    }
  }

  /**
   * Moves the chunks that went quiet, or were touched long enough, into a
   * batch waiting on the light engine, widened by {@link #LIGHT} all round.
   */
  private static void ask(ServerLevel level) {
    // QUIET is 5 ticks and LONGEST is 40. A chunk touched from tick 100 to 110 is asked about at
    // 115. One touched every tick from 100 is asked about at 140.
    long now = level.getGameTime();
    List<CompletableFuture<?>> engine = new ArrayList<>();
    Map<Long, int[]> chunks = new LinkedHashMap<>();
    Iterator<Map.Entry<Long, Touched>> all = TOUCHED.entrySet().iterator();
    while (all.hasNext()) {
      Map.Entry<Long, Touched> entry = all.next();
      Touched touched = entry.getValue();
      boolean quiet = now - touched.last >= QUIET;
      if (quiet || now - touched.first >= LONGEST) {
        all.remove();
        engine.add(done(level, ChunkPos.getX(entry.getKey()), ChunkPos.getZ(entry.getKey())));
        // The box is widened by 15 blocks, the same as LIGHT. For example, x0 = x1 = 20 covers
        // chunks 0 to 2. Only the touched chunk is waited on, not its neighbours.
        for (int cx = (touched.x0 - LIGHT) >> 4; cx <= (touched.x1 + LIGHT) >> 4; cx++) {
          for (int cz = (touched.z0 - LIGHT) >> 4; cz <= (touched.z1 + LIGHT) >> 4; cz++) {
            int[] band = chunks.computeIfAbsent(
                ChunkPos.asLong(cx, cz), k -> new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE });
            // When several touched chunks reach the same chunk in one batch, its band is the union
            // of theirs.
            band[0] = Math.min(band[0], touched.y0 - LIGHT);
            band[1] = Math.max(band[1], touched.y1 + LIGHT);
          }
        }
      }
    }
    // Only queue a batch that has chunks to send.
    if (!chunks.isEmpty()) {
      WAITING.add(new Batch(CompletableFuture.allOf(engine.toArray(CompletableFuture[]::new)), now, chunks));
    }
  }

  private static CompletableFuture<?> done(ServerLevel level, int cx, int cz) {
    // Completes once the light tasks queued for that chunk so far have run.
    return level.getChunkSource().getLightEngine().waitForPendingTasks(cx, cz);
  }

  private static void send(ServerLevel level) {
    // Only packets actually sent use up the budget, so chunks without viewers cost nothing.
    int budget = SENT_A_TICK;
    Iterator<Batch> batches = WAITING.iterator();
    while (budget > 0 && batches.hasNext()) {
      Batch batch = batches.next();
      if (!batch.done().isDone()) {
        // Drop batches that have waited too long; later ones may be done already.
        if (level.getGameTime() - batch.asked() > GIVE_UP) {
          batches.remove();
        }
        continue;
      }
      Iterator<Map.Entry<Long, int[]>> chunks = batch.chunks().entrySet().iterator();
      while (budget > 0 && chunks.hasNext()) {
        Map.Entry<Long, int[]> chunk = chunks.next();
        // Removed before sending, so a chunk with no viewers or not loaded is never retried.
        chunks.remove();
        if (send(level, new ChunkPos(chunk.getKey()), chunk.getValue()[0], chunk.getValue()[1])) {
          budget--;
        }
      }
      // A partly sent batch keeps its place and continues next tick.
      if (batch.chunks().isEmpty()) {
        batches.remove();
      }
    }
  }

  /**
   * Sends the chunk's light sections between the two heights to the players
   * viewing it; false when nothing was sent.
   */
  private static boolean send(ServerLevel level, ChunkPos chunk, int bottom, int top) {
    List<ServerPlayer> viewers = level.getChunkSource().chunkMap.getPlayers(chunk, false);
    if (viewers.isEmpty() || level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) {
      return false;
    }
    LevelLightEngine engine = level.getLightEngine();
    // >> 4 is floor division, so y = -20 falls in section -2. The range is clamped to the engine's
    // sections, with the top capped one below getMaxLightSection.
    int from = Math.max(bottom >> 4, engine.getMinLightSection());
    int to = Math.min(top >> 4, engine.getMaxLightSection() - 1);
    if (from > to) {
      return false;
    }
    // BitSet.set excludes its upper index, hence the + 1.
    BitSet sections = new BitSet();
    // Section indices count from the lowest light section.
    sections.set(from - engine.getMinLightSection(), to - engine.getMinLightSection() + 1);
    // The same sections are sent for both sky and block light.
    ClientboundLightUpdatePacket packet = new ClientboundLightUpdatePacket(chunk, engine, sections, sections);
    for (ServerPlayer viewer : viewers) {
      viewer.connection.send(packet);
    }
    return true;
  }
}
