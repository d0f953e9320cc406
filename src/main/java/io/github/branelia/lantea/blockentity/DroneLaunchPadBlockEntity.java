package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.core.chair.LaunchPads;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaSounds;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** The pad's iris timing, the drones currently sinking into it, and its custom name. */
public class DroneLaunchPadBlockEntity extends BlockEntity {
	/**
	 * These keys are written by saveAdditional and read back by loadAdditional; the update tag
	 * reuses them, so client and disk share one layout.
	 */
	private static final String KEY_NAME = "CustomName";
	private static final String KEY_OPENED = "IrisOpened";
	private static final String KEY_CLOSES = "IrisCloses";
	private static final String KEY_HELD = "IrisHeld";
	private static final String KEY_SINKING = "Sinking";

	@Nullable
	private Component name;
	private long openedAt;
	private long closesAt;
	// Held open by a toggle: it opens on one toggle and shuts on the next.
	private boolean held;

	// Drones sinking into the pad, by quarter and slot, each with the tick its descent starts.
	private record Sinking(int quarter, int slot, long from) {}

	/**
	 * Quarter and slot must each stay within 0..7 and the start tick must not be negative, or the
	 * packed form written on save decodes to other values.
	 */
	private final List<Sinking> sinking = new ArrayList<>();

	/** Whether the glow has been set up yet; the glow then eases toward the linked state. */
	private boolean glowSeen;

	private boolean glowing;
	private double glowFrom;
	private double glowSince;

	public DroneLaunchPadBlockEntity(BlockPos pos, BlockState state) {
		super(LanteaBlockEntities.DRONE_LAUNCH_PAD.get(), pos, state);
	}

	@Nullable
	public Component name() {
		return name;
	}

	public void name(@Nullable Component given) {
		name = given;
		changed();
	}

	/**
	 * A launch: opens the iris and, unless it is held open, keeps it open at least
	 * 60 ticks past the opening time.
	 *
	 * @return the opening time the iris now counts from
	 */
	public long fire(long now) {
		var opened = open(now);
		if (!held) {
			// A close already pending later than this one is kept; a close time already past
			// counts as 0, so only the new 60-tick floor applies.
			closesAt = Math.max(opened + LaunchPads.HELD_OPEN, closesAt > now ? closesAt : 0);
		}
		changed();
		return opened;
	}

	/**
	 * Opens the iris and holds it open, or, when already held, lets it shut.
	 *
	 * @return {@code true} when the pad is now held open
	 */
	public boolean toggle(long now) {
		if (held) {
			held = false;
			shut(now);
		} else {
			open(now);
			held = true;
			// The close tick is never reached, so the iris stays open and serverTick never plays
			// the close sound until the next toggle.
			closesAt = Long.MAX_VALUE;
		}
		changed();
		return held;
	}

	/** Opens the iris for handing out, closing it again 20 ticks after, unless held open. */
	public void handOut(long now) {
		// The hand-out is timed from 10 ticks after the opening time.
		var opened = open(now) + LaunchPads.OPENING;
		if (!held) {
			closesAt = Math.max(opened + 20L, closesAt > now ? closesAt : 0);
		}
		changed();
	}

	/**
	 * Queues drones to sink into the given quarter and slot places, 6 ticks apart,
	 * keeping the iris open until the last one has sunk.
	 */
	public void receive(long now, List<int[]> quarters) {
		if (quarters.isEmpty()) {
			return;
		}
		// Entries whose 12-tick descent ended before now are dropped, so the queue only holds
		// drones still sinking or waiting.
		sinking.removeIf(drone -> drone.from() + LaunchPads.SINK_TICKS < now);
		// Starts follow the last queued drone by at least 6 ticks. For example, opening at 100
		// with an empty queue gives drones at 110, 116 and 122.
		var to = open(now) + LaunchPads.OPENING;
		for (var drone : sinking) {
			to = Math.max(to, drone.from() + LaunchPads.SINK_GAP);
		}
		for (var quarter : quarters) {
			sinking.add(new Sinking(quarter[0], quarter[1], to));
			to += LaunchPads.SINK_GAP;
		}
		if (!held) {
			// to - 6 is the last drone's start, +12 is its descent, +20 keeps the iris open
			// afterwards. A last start of 122 gives a close at 154.
			closesAt = Math.max(to - LaunchPads.SINK_GAP + LaunchPads.SINK_TICKS + LaunchPads.LAID_OPEN, closesAt > now ? closesAt : 0);
		}
		changed();
	}

	/** How far the drone in this quarter and slot has sunk, or {@link Double#MAX_VALUE} when none is sinking. */
	public double sunk(int quarter, int slot, double now) {
		for (var drone : sinking) {
			if (drone.quarter() == quarter && drone.slot() == slot) {
				var drop = now - drone.from();
				// Before its start the drop is negative; once the 12-tick descent is over the
				// drone counts as gone and later entries are looked at.
				if (drop < LaunchPads.SINK_TICKS) {
					return drop;
				}
			}
		}

		return Double.MAX_VALUE;
	}

	public void serverTick() {
		// This is an exact match, so the close sound plays on that one tick only.
		if (level != null && level.getGameTime() == closesAt) {
			heard(LanteaSounds.DRONE_PAD_IRIS_CLOSE.get());
		}
	}

	/**
	 * The glow at the given time, easing toward full over 14 ticks while linked and
	 * back to none over 20 ticks.
	 */
	public double glow(double now, boolean occupied) {
		// The first reading takes the state as it is without easing, so a freshly loaded pad does
		// not fade in.
		if (!glowSeen) {
			glowSeen = true;
			glowing = occupied;
			glowFrom = occupied ? 1 : 0;
			glowSince = now;
		} else if (occupied != glowing) {
			// A change in mid-fade eases on from the current value rather than jumping.
			glowFrom = glowNow(now);
			glowing = occupied;
			glowSince = now;
		}
		return glowNow(now);
	}

	private double glowNow(double now) {
		var to = glowing ? 1.0 : 0.0;
		var t = Math.max(0.0, Math.min(1.0, (now - glowSince) / (glowing ? LaunchPads.GLOW_UP : LaunchPads.GLOW_DOWN)));
		// Smoothstep: t of 0.5 stays 0.5, while 0.25 becomes about 0.16.
		t = t * t * (3 - 2 * t);
		return glowFrom + (to - glowFrom) * t;
	}

	public double openness(double now) {
		return LaunchPads.openness(now, openedAt, closesAt);
	}

	private long open(long now) {
		// The open sound plays only while the iris is under half open, so reopening an open iris
		// is silent.
		if (LaunchPads.level(now, openedAt, closesAt) < 0.5) {
			heard(LanteaSounds.DRONE_PAD_IRIS_OPEN.get());
		}
		openedAt = LaunchPads.opening(now, openedAt, closesAt);
		return openedAt;
	}

	/** Starts closing from the current openness, back-dating the close so the iris goes on from where it stands. */
	private void shut(long now) {
		var level = LaunchPads.level(now, openedAt, closesAt);
		if (level > 0) {
			heard(LanteaSounds.DRONE_PAD_IRIS_CLOSE.get());
		}
		// Openness 0.6 gives now - 6. The result is always at least one tick in the past.
		closesAt = Math.min(now - 1, now - Math.round((1 - level) * LaunchPads.CLOSING));
		// The opening time is kept at least 10 ticks before the close.
		openedAt = Math.min(openedAt, closesAt - LaunchPads.OPENING);
	}

	private void heard(net.minecraft.sounds.SoundEvent sound) {
		if (level != null && !level.isClientSide) {
			level.playSound(null, worldPosition.getX() + 1.0, worldPosition.getY() + 1.0, worldPosition.getZ() + 1.0, sound, SoundSource.BLOCKS, 1.0F, 1.0F);
		}
	}

	private void changed() {
		setChanged();
		if (level != null && !level.isClientSide) {
			// This pushes the state to clients through getUpdateTag and getUpdatePacket.
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		if (name != null) {
			tag.putString(KEY_NAME, Component.Serializer.toJson(name, registries));
		}
		tag.putLong(KEY_OPENED, openedAt);
		tag.putLong(KEY_CLOSES, closesAt);
		tag.putBoolean(KEY_HELD, held);
		var encoded = new long[sinking.size()];
		for (var i = 0; i < encoded.length; i++) {
			var drone = sinking.get(i);
			// Slot uses bits 0-2, quarter bits 3-5, and the start tick the rest. Start 100,
			// quarter 2, slot 5 packs to 6421.
			encoded[i] = drone.from() * 64 + drone.quarter() * 8 + drone.slot();
		}
		tag.putLongArray(KEY_SINKING, encoded);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		name = tag.contains(KEY_NAME) ? Component.Serializer.fromJson(tag.getString(KEY_NAME), registries) : null;
		openedAt = tag.getLong(KEY_OPENED);
		closesAt = tag.getLong(KEY_CLOSES);
		held = tag.getBoolean(KEY_HELD);
		sinking.clear();
		for (var encoded : tag.getLongArray(KEY_SINKING)) {
			// Decodes the same layout: 6421 gives quarter 2, slot 5 and start 100.
			sinking.add(new Sinking((int) (encoded / 8 % 8), (int) (encoded % 8), encoded / 64));
		}
	}

	/** The block and one block beyond it along each positive axis, for the renderer's frustum. */
	public AABB renderBox() {
		return new AABB(worldPosition).expandTowards(1, 1, 1);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Clients get the full saved state, including the sinking queue and iris times.
		return saveWithoutMetadata(registries);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
