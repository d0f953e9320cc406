package io.github.branelia.lantea.server.dial;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.id.GateId;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Decides when a gate's shield falls for want of the console holding it.
 *
 * <p>A console whose chunk is not loaded, or that is no longer attached, gets a
 * grace period before the shield falls, and its chunk is kept loaded meanwhile.
 */
public final class ShieldHold {

	/** The grace period, measured from the first tick the console was out of sight. */
	static final long WAIT_TICKS = 100;

	/** How long a console chunk ticket lasts. */
	private static final int TICKET_TICKS = 60;

	/** Keeps the chunk holding the shield's console loaded. */
	private static final TicketType<ChunkPos> CONSOLE = TicketType.create(
			"lantea_shield_console", Comparator.comparingLong(ChunkPos::toLong), TICKET_TICKS);

	/** When the current stretch of the console being out of sight began, per gate. */
	private final Map<StargateControllerBlockEntity, Long> waitingSince = new WeakHashMap<>();

	/**
	 * Whether the shield drops this tick.
	 */
	public boolean falls(
			StargateControllerBlockEntity gate, GateId id, DhdService dhd, boolean paidFor, long now) {

		// A fall clears the wait, so a later stretch out of sight starts a fresh grace period.
		boolean falls = judge(gate, id, dhd, paidFor, now);
		if (falls) {
			waitingSince.remove(gate);
		}
		return falls;
	}

	private boolean judge(
			StargateControllerBlockEntity gate, GateId id, DhdService dhd, boolean paidFor, long now) {

		BlockPos holder = gate.shieldHolder();
		// Outside a server level, the grace period is skipped and only payment and the lookup
		// decide.
		ServerLevel level = gate.getLevel() instanceof ServerLevel server ? server : null;

		if (holder != null && level != null) {
			boolean away = outOfSight(level, holder, dhd);
			// While away, the ticket is renewed every tick, otherwise every twentieth. Both are
			// well inside its 60-tick life.
			if (away || now % 20L == 0L) {
				keepLoaded(level, gate.getBlockPos(), holder);
			}

			if (away) {
				// computeIfAbsent keeps the first tick of the stretch. With since at 1000, the
				// shield holds through 1100 and falls at 1101.
				long since = waitingSince.computeIfAbsent(gate, waiting -> now);
				if (now - since <= WAIT_TICKS) {
					return false;
				}
			} else {
				waitingSince.remove(gate);
			}
		}

		// An unpaid shield falls at once, unless it is still within the grace period above.
		if (!paidFor) {
			return true;
		}
		if (now % 20L != 0L) {
			return false;
		}

		// every twentieth tick, look up the console holding the shield again
		Optional<DhdBlockEntity> seen = dhd.shieldHolder(id);
		seen.ifPresent(console -> gate.rememberShieldHolder(console.getBlockPos()));
		return seen.isEmpty();
	}

	/**
	 * Whether the holder is out of sight: its chunk is not loaded, or the console
	 * there is not attached.
	 */
	private static boolean outOfSight(ServerLevel level, BlockPos holder, DhdService dhd) {
		LevelChunk chunk = level.getChunkSource().getChunkNow(
				SectionPos.blockToSectionCoord(holder.getX()), SectionPos.blockToSectionCoord(holder.getZ()));
		if (chunk == null) {
			return true;
		}
		// A loaded chunk with no DHD at the holder counts as in sight. Only a DHD that is present
		// but not attached counts as away.
		return chunk.getBlockEntity(holder, LevelChunk.EntityCreationType.CHECK) instanceof DhdBlockEntity console
				&& !dhd.attached(console);
	}

	/** Keep the console's chunk loaded, unless the gate shares it. */
	private static void keepLoaded(ServerLevel level, BlockPos gate, BlockPos holder) {
		ChunkPos chunk = new ChunkPos(holder);
		if (!chunk.equals(new ChunkPos(gate))) {
			// Tickets are skipped when the console shares the gate's chunk.
			level.getChunkSource().addRegionTicket(CONSOLE, chunk, 0, chunk);
		}
	}
}
