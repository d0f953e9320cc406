package io.github.branelia.lantea.server.computer;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.computer.ComputerEvent;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.iris.IrisState;
import io.github.branelia.lantea.core.shield.ShieldHitSound;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.gate.GateController;

import javax.annotation.Nullable;

/**
 * Passes what a gate did on to whatever listens for computers.
 */
public final class GateComputers {

	public interface Listener {
		void queue(StargateControllerBlockEntity gate, ComputerEvent event);
	}

	/**
	 * Whoever listens; null until something does.
	 */
	@Nullable
	private static volatile Listener listener;

	private GateComputers() {
	}

	/** Sets the listener. */
	public static void listen(Listener listening) {
		// Only one listener is kept, and a new one replaces the old. The field is volatile, so a
		// listener set on one thread is seen from any other.
		listener = listening;
	}

	/**
	 * Queues the events between two phases of a gate.
	 */
	public static void changed(StargateControllerBlockEntity gate, GatePhase before, GatePhase after) {
		// The field is read once, so the null check and the calls below use the same listener even
		// if it changes meanwhile.
		Listener listening = listener;
		// The same phase object before and after means nothing happened, so nothing is queued.
		if (listening == null || before == after) {
			return;
		}
		// One change may yield several events, and they are queued in the order given.
		for (ComputerEvent event : ComputerEvent.between(before, after)) {
			listening.queue(gate, event);
		}
	}

	/**
	 * A dial that failed.
	 */
	public static void failed(StargateControllerBlockEntity gate, DialFailure reason) {
		Listener listening = listener;
		if (listening != null) {
			listening.queue(gate, ComputerEvent.failed(reason));
		}
	}

	/**
	 * A dial that was given up.
	 */
	public static void abandoned(StargateControllerBlockEntity gate) {
		Listener listening = listener;
		if (listening != null) {
			listening.queue(gate, ComputerEvent.aborted());
		}
	}

	/**
	 * The iris changing state.
	 */
	public static void iris(StargateControllerBlockEntity gate, IrisState state) {
		Listener listening = listener;
		if (listening != null) {
			listening.queue(gate, ComputerEvent.iris(state));
		}
	}

	/**
	 * A hit on the iris.
	 */
	public static void irisStruck(StargateControllerBlockEntity gate, ShieldHitSound strength) {
		Listener listening = listener;
		if (listening != null) {
			listening.queue(gate, ComputerEvent.irisStruck(strength));
		}
	}

	/**
	 * A code received at the gate.
	 */
	public static void codeReceived(StargateControllerBlockEntity gate, String code) {
		Listener listening = listener;
		if (listening != null) {
			listening.queue(gate, ComputerEvent.codeReceived(code));
		}
	}

	/**
	 * Once a tick.
	 *
	 * <p>Dials a hand-locked chain that asked to engage once the ring is at rest, and passes on
	 * an iris state that has just arrived.</p>
	 */
	public static void tick(LanteaServerServices services, GateController gate, long now) {
		// This runs whether or not anything listens, so a chain that asked to engage while turning
		// is still dialled once it comes to rest.
		if (gate.phase() instanceof GatePhase.Manual manual && manual.atRest() && manual.engageAfter()) {
			ComputerDial.reachOut(services, gate, manual, now);
		}
		Listener listening = listener;
		// Only a controller block carries an iris, so other hosts are skipped.
		if (listening != null && gate.host() instanceof StargateControllerBlockEntity block) {
			IrisState arrived = block.irisArrived();
			if (arrived != null) {
				listening.queue(block, ComputerEvent.iris(arrived));
			}
		}
	}
}
