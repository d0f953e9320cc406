package io.github.branelia.lantea.core.chair;

/**
 * What a lit socket asks of the network in EU per tick: least while awake, more while focused,
 * most while a show plays.
 */
public final class ChairPower {

	public static final long AWAKE = 2_048L;
	public static final long FOCUSED = 4_096L;
	public static final long SHOW = 8_192L;
	/** Cost per drone. */
	public static final long PER_DRONE = 512_000L * 8L;

	private ChairPower() {
	}

	/** The draw for one socket, zero while it is unpowered or carries no one. */
	public static long demand(boolean powered, boolean carrierSeated, boolean focused, boolean show) {
		// With no power or no one seated the socket draws nothing, whatever the focus or show.
		if (!powered || !carrierSeated) {
			return 0L;
		}
		// A show takes priority over focus.
		if (show) {
			return SHOW;
		}
		return focused ? FOCUSED : AWAKE;
	}
}
