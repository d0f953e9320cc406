package io.github.branelia.lantea.block;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Gives launch pads in loaded chunks that have no block entity yet one. The pads are collected
 * when a chunk loads and filled in on the next server tick, if the chunk is still loaded; the
 * block update is then sent to clients.
 */
@EventBusSubscriber(modid = "lantea")
public final class OldLaunchPads {
  private static final Logger LOGGER = LogUtils.getLogger();

  /**
   * The pad positions found in one chunk of one level.
   */
  private record Found(ServerLevel level, ChunkPos chunk, List<BlockPos> pads) {}

  /**
   * Pads are added by load events and drained on the server tick, so the queue takes concurrent
   * adds without a lock.
   */
  private static final Queue<Found> FOUND = new ConcurrentLinkedQueue<>();

  private OldLaunchPads() {}

  @SubscribeEvent
  public static void onChunkLoad(ChunkEvent.Load event) {
    // Only full chunks in server levels are scanned. Proto-chunks and client levels are skipped.
    if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk))
      return;
    List<BlockPos> pads = new ArrayList<>();
    LevelChunkSection[] sections = chunk.getSections();
    for (int i = 0; i < sections.length; i++) {
      LevelChunkSection section = sections[i];
      // The palette says whether a pad is in here at all, before a single block is looked at.
      if (section.hasOnlyAir() || !section.maybeHas(DroneLaunchPadBlock::isOrigin))
        continue;
      // World Y of the section's lowest block.
      int bottom = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i));
      for (int y = 0; y < 16; y++)
        for (int z = 0; z < 16; z++)
          for (int x = 0; x < 16; x++)
            if (DroneLaunchPadBlock.isOrigin(section.getBlockState(x, y, z)))
              pads.add(new BlockPos(chunk.getPos().getBlockX(x), bottom + y, chunk.getPos().getBlockZ(z)));
    }
    // Chunks without pads queue nothing.
    if (!pads.isEmpty())
      FOUND.add(new Found(level, chunk.getPos(), pads));
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    // Drains everything queued, including entries added while draining.
    for (Found found; (found = FOUND.poll()) != null; ) {
      // A failure only skips this chunk's pads.
      try {
        fill(found);
      } catch (RuntimeException e) {
        LOGGER.warn("Lantea skipped the old launch pads in chunk {}", found.chunk(), e);
      }
    }
  }

  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    // Drops entries holding levels of a stopped server, so a later server never works on them.
    FOUND.clear();
  }

  private static void fill(Found found) {
    ServerLevel level = found.level();
    // getChunkNow never loads a chunk. It returns null if the chunk is not loaded.
    LevelChunk chunk = level.getChunkSource().getChunkNow(found.chunk().x, found.chunk().z);
    if (chunk == null)
      return; // unloaded again: it will be counted afresh by whichever load comes next
    for (BlockPos pos : found.pads()) {
      // Only pads without a block entity get one created, and clients are told about it.
      BlockState state = chunk.getBlockState(pos);
      // The block may have changed since the scan. CHECK only looks up an existing block entity
      // and never creates one.
      if (!DroneLaunchPadBlock.isOrigin(state)
          || chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK) != null)
        continue;
      // IMMEDIATE creates the block entity. Clients are told only if one actually exists
      // afterwards.
      if (chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.IMMEDIATE) != null)
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
    }
  }
}
