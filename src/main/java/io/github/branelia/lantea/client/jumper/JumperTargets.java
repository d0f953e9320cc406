package io.github.branelia.lantea.client.jumper;

import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.jumper.JumperNetwork;
import io.github.branelia.lantea.jumper.PuddleJumper;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The client end of the target menu: the list of targets the server offered.
 *
 * <p>Pure display and navigation — the choice is sent back to the server. Only the
 * pilot of the ship that received the offer ever sees it, so two jumpers each show
 * only their own menu.
 */
final class JumperTargets {
	private JumperTargets() {
	}

	/** How long an offer stays shown after it arrives or the highlight moves; ticks. */
	private static final int SHOWN_TICKS = 160;

	/**
	 * -1 marks no current offer. Otherwise this holds the entity id of the ship the offer belongs
	 * to.
	 */
	private static int jumper = -1;
	private static int[] kinds = new int[0];
	private static int[] metres = new int[0];
	private static boolean[] obstructed = new boolean[0];
	private static int picked;
	private static long since;

	static void offer(JumperNetwork.TargetsS2C offer) {
		jumper = offer.jumper();
		kinds = offer.kinds();
		metres = offer.metres();
		obstructed = offer.obstructed();
		picked = 0;
		since = now();
	}

	/** Show only while this is YOUR ship, whose offer hasn't gone stale. */
	static boolean shown() {
		Minecraft minecraft = Minecraft.getInstance();
		if (kinds.length == 0 || minecraft.level == null || minecraft.player == null
				|| now() - since > SHOWN_TICKS)
			return false;
		return minecraft.player.getVehicle() instanceof PuddleJumper ship
				&& ship.getId() == jumper && ship.getControllingPassenger() == minecraft.player;
	}

	/** Scroll the highlight, wrapping both ways. */
	static void move(int by) {
		// Needs a non-empty offer, because floorMod by zero throws. For example, picked 0 moved by
		// -1 among 3 gives 2.
		picked = Math.floorMod(picked + by, kinds.length);
		since = now();
	}

	/** Send the highlighted choice to the server and close the menu. */
	static void choose() {
		// Only the index into the offered list is sent.
		JumperNetwork.sendToServer(new JumperNetwork.ChooseC2S(picked));
		clear();
	}

	/**
	 * picked and since are left as they are. The empty kinds array alone hides the menu.
	 */
	static void clear() {
		kinds = new int[0];
		metres = new int[0];
		obstructed = new boolean[0];
		jumper = -1;
	}

	static int count() {
		return kinds.length;
	}

	static int picked() {
		return picked;
	}

	static int metres(int index) {
		return metres[index];
	}

	static boolean obstructed(int index) {
		// Bounds-checked, so an obstructed array shorter than kinds reads as unobstructed.
		return index < obstructed.length && obstructed[index];
	}

	/** The row's name: the pad type's, or the gate's. */
	static String name(int index) {
		JumperBattery.Pad[] pads = JumperBattery.Pad.values();
		int kind = kinds[index];
		// Kinds 1..N map to Pad constants in declaration order. Any other value, including 0,
		// names the gate.
		String key = kind >= 1 && kind <= pads.length ? padKey(pads[kind - 1]) : "target.gate";
		return Component.translatable("lantea.jumper.hud." + key).getString();
	}

	static String padKey(JumperBattery.Pad pad) {
		return "target." + pad.name().toLowerCase(Locale.ROOT);
	}

	private static long now() {
		Minecraft minecraft = Minecraft.getInstance();
		// With no level loaded the time reads 0.
		return minecraft.level == null ? 0 : minecraft.level.getGameTime();
	}

}
