package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.core.jumper.JumperFrame;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Players standing aboard a jumper when they log out are put back aboard when
 * they log in: where they stood is kept in the jumper's own frame, in the
 * player's persistent data, and restored once that jumper is loaded again.
 */
@EventBusSubscriber(modid = "lantea")
public final class JumperAboard {

	/** Persistent-data key: the jumper, and where in its frame the player stood. */
	private static final String KEY = "lantea:jumper_aboard";

	/** Ticks a returning player is held waiting for their jumper to load. */
	private static final int WAIT = 200;

	/**
	 * at is where the player logged in; left is how many more ticks they are held there.
	 */
	private record Held(UUID jumper, CompoundTag aboard, Vec3 at, int left) {}

	/** Who is waiting to be put aboard again, and for how many more ticks. */
	private static final Map<UUID, Held> HELD = new HashMap<>();

	private JumperAboard() {}

	@SubscribeEvent
	public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// A wait still pending from this session keeps its note; otherwise the note is written afresh.
		Held held = HELD.remove(event.getEntity().getUUID());
		if (held != null) {
			event.getEntity().getPersistentData().put(KEY, held.aboard());
		} else {
			remember(event.getEntity());
		}
	}

	@SubscribeEvent
	public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		Player player = event.getEntity();
		CompoundTag data = player.getPersistentData();
		if (!data.contains(KEY)) {
			return;
		}
		CompoundTag aboard = data.getCompound(KEY);
		// Used once, whatever happens next.
		data.remove(KEY);
		// Players already riding something are not held. A note without a jumper id is discarded.
		if (aboard.hasUUID("Jumper") && !player.isPassenger()) {
			HELD.put(player.getUUID(), new Held(
					aboard.getUUID("Jumper"), aboard, player.position(), WAIT));
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		Held held = HELD.get(player.getUUID());
		if (held == null) {
			return;
		}
		// The jumper counts only once it is loaded in the player's current level. The player is
		// then put at the recorded spot, facing as the jumper now faces.
		if (player.serverLevel().getEntity(held.jumper()) instanceof PuddleJumper jumper) {
			HELD.remove(player.getUUID());
			Vec3 at = where(jumper, held.aboard());
			player.connection.teleport(at.x, at.y, at.z, yaw(jumper, held.aboard()), player.getXRot());
			// Whatever fall built up while waiting does not count.
			player.resetFallDistance();
			return;
		}
		// The hold ends when the count reaches zero or the player mounts something, so the wait is
		// at most WAIT ticks.
		if (held.left() > 0 && !player.isPassenger()) {
			HELD.put(player.getUUID(), new Held(
					held.jumper(), held.aboard(), held.at(), held.left() - 1));
			// Keep them at the spot they logged in at while the jumper loads.
			player.connection.teleport(held.at().x, held.at().y, held.at().z,
					player.getYRot(), player.getXRot());
		} else {
			HELD.remove(player.getUUID());
		}
	}

	/**
	 * Write down which jumper the player stands on and where in its frame, or
	 * clear the note if they stand on none.
	 */
	static void remember(Player player) {
		CompoundTag data = player.getPersistentData();
		// Cleared first, so a player who is not aboard leaves no stale note.
		data.remove(KEY);
		// Seated players are not recorded.
		PuddleJumper jumper = player.isPassenger() ? null : JumperCarry.standsOn(player);
		if (jumper == null) {
			return;
		}
		JumperFrame frame = jumper.frame();
		CompoundTag aboard = new CompoundTag();
		aboard.putUUID("Jumper", jumper.getUUID());
		aboard.putDouble("X", frame.localX(player.getX(), player.getZ()));
		aboard.putDouble("Y", frame.localY(player.getY()));
		aboard.putDouble("Z", frame.localZ(player.getX(), player.getZ()));
		// Facing is stored relative to the jumper and wrapped. For example, player 170 and jumper
		// -170 store -20.
		aboard.putFloat("Yaw", Mth.wrapDegrees(player.getYRot() - jumper.getYRot()));
		data.put(KEY, aboard);
	}

	/** The recorded aboard note, or null if there is none. */
	static CompoundTag noted(Player player) {
		return player.getPersistentData().contains(KEY)
				? player.getPersistentData().getCompound(KEY) : null;
	}

	/** Where the recorded spot in the jumper's frame lies in the world now. */
	static Vec3 where(PuddleJumper jumper, CompoundTag aboard) {
		JumperFrame frame = jumper.frame();
		double x = aboard.getDouble("X");
		double z = aboard.getDouble("Z");
		return new Vec3(frame.worldX(x, z),
				frame.worldY(aboard.getDouble("Y")),
				frame.worldZ(x, z));
	}

	/** The recorded facing, relative to the jumper, turned back into world yaw. */
	private static float yaw(PuddleJumper jumper, CompoundTag aboard) {
		// The stored relative facing is added back to the jumper's current yaw.
		return Mth.wrapDegrees(jumper.getYRot() + aboard.getFloat("Yaw"));
	}
}
