package io.github.branelia.lantea.server.computer;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialInitiator;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GateMotion;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateSnapshot;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.state.GlyphLights;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;

/**
 * Lets a computer work a gate the way a hand at it would. Every change goes through the
 * gate's own controller, which may refuse it.
 */
public final class ComputerDial {

	/**
	 * How far the ring turns in one tick, in degrees.
	 */
	public static final double DEGREES_PER_TICK = 1.5;

	/**
	 * Holds only static calls, so it is never made.
	 */
	private ComputerDial() {
	}

	/**
	 * A gate spoken for, with the server tick read once as {@code now}.
	 */
	private record Gate(LanteaServerServices services, GateController controller, StargateControllerBlockEntity block, long now) {

		GateKind kind() {
			return block.kind();
		}

		GlyphSet glyphs() {
			return kind().glyphSet();
		}

		/**
		 * Read at the tick captured once in now, so every reading within one request agrees with
		 * the others.
		 */
		double angle() {
			return block.motion().angle(now);
		}
	}

	/**
	 * @throws ComputerRefusal if the gate is not loaded or not whole.
	 */
	private static Gate gate(StargateControllerBlockEntity block) {
		// A client copy, or a block with no level yet, has no server to ask.
		if (!(block.getLevel() instanceof ServerLevel level)) {
			throw new ComputerRefusal("The gate is not loaded.");
		}
		Optional<LanteaServerServices> services = LanteaServerServices.get(level.getServer());
		GateController controller = block.controller();
		// No services, no controller and a removed block all get the same refusal, since to a
		// computer each means the gate is not there.
		if (services.isEmpty() || controller == null || block.isRemoved()) {
			throw new ComputerRefusal("The gate is not loaded.");
		}
		if (!controller.structureAssembled()) {
			throw new ComputerRefusal("The gate is not whole.");
		}
		// The tick is read here, once per request, and passed along as now.
		return new Gate(services.get(), controller, block, services.get().tickCount());
	}

	/**
	 * A gate whose ring can be turned: not a Pegasus gate, and either idle or being dialled by
	 * hand with the ring stopped and no chevron locking.
	 */
	private static Gate atRest(StargateControllerBlockEntity block) {
		Gate gate = gate(block);
		if (gate.kind() == GateKind.PEGASUS) {
			throw new ComputerRefusal("This gate has no ring to turn.");
		}
		GatePhase phase = gate.controller().phase();
		// Hand dialling is the one busy phase that still lets the ring turn, and only between
		// chevrons.
		if (phase instanceof GatePhase.Manual manual) {
			if (manual.turning()) {
				throw new ComputerRefusal("The ring is still turning.");
			}
			// A pending of zero or more counts as a chevron still waiting to lock.
			if (manual.pending() >= 0 || manual.settling()) {
				throw new ComputerRefusal("A chevron is still locking.");
			}
			return gate;
		}

		if (phase.kind() != GateState.IDLE) {
			throw new ComputerRefusal("The gate is busy.");
		}
		return gate;
	}

	/**
	 * A symbol the gate's own glyph set has.
	 *
	 * @return {@code symbol}
	 */
	private static int symbol(Gate gate, int symbol) {
		// Symbols run from zero to one less than the set's size, so each gate kind checks against
		// its own glyphs.
		if (symbol < 0 || symbol >= gate.glyphs().size()) {
			throw new ComputerRefusal("This gate has no symbol " + symbol + ".");
		}
		return symbol;
	}

	/**
	 * Ask the gate, and refuse if it did not listen.
	 */
	private static void ask(Gate gate, GateEvent event) {
		// Phases are compared by reference, so any new phase object counts as taken, even one
		// equal to the old.
		GatePhase before = gate.controller().phase();
		gate.controller().apply(event);
		// An unchanged phase means the gate did not take the event
		if (gate.controller().phase() == before) {
			throw new ComputerRefusal("The gate did not take that.");
		}
	}

	/**
	 * How many ticks turning to {@code symbol} takes, the way asked.
	 */
	private static int turnTicks(Gate gate, int symbol, boolean clockwise) {
		// The turn is measured from the ring's angle at now, the way asked.
		double degrees = Math.abs(GateMotion.turn(gate.angle(), symbol, gate.glyphs().size(), clockwise));
		// Already at the symbol takes no ticks, and any other turn takes at least one. For
		// example, 40 degrees is 26.67 steps of 1.5, which rounds up to 27 ticks.
		return degrees == 0 ? 0 : Math.max(1, (int) Math.ceil(degrees / DEGREES_PER_TICK));
	}

	/**
	 * Turn the ring to {@code symbol} and leave it there, unlocked.
	 */
	public static void rotate(StargateControllerBlockEntity block, int symbol, boolean clockwise) {
		Gate gate = atRest(block);
		int target = symbol(gate, symbol);
		// Unlike encodeSymbol, this asks for no lock once the ring stops.
		ask(gate, new GateEvent.RingTurnRequested(target, clockwise, turnTicks(gate, target, clockwise), false, false, gate.now()));
	}

	/**
	 * Lock whatever symbol is at the top of the ring.
	 */
	public static void lockChevron(StargateControllerBlockEntity block) {
		Gate gate = atRest(block);
		// A chain holds at most nine chevrons, so a tenth lock is refused before the gate is
		// asked.
		if (lockedOf(gate.controller().phase()).size() >= 9) {
			throw new ComputerRefusal("Every chevron is already locked.");
		}
		// The symbol locked is whichever sits at the top at now, not one the caller names.
		ask(gate, new GateEvent.ChevronLockRequested(
			GateMotion.symbolAtTop(gate.angle(), gate.glyphs().size()), gate.now()));
	}

	/**
	 * Turn the ring to {@code symbol} and lock it.
	 */
	public static void encodeSymbol(StargateControllerBlockEntity block, int symbol) {
		Gate gate = atRest(block);
		int target = symbol(gate, symbol);
		int locked = lockedOf(gate.controller().phase()).size();
		if (locked >= 9) {
			throw new ComputerRefusal("Every chevron is already locked.");
		}

		// The ring alternates direction: the first chevron turns anticlockwise, the second
		// clockwise, and so on
		boolean clockwise = (locked & 1) != 0;
		// The point of origin is flagged because, as the last symbol, it is what closes an address
		// in reachOut.
		boolean origin = gate.glyphs().isPointOfOrigin(target);
		ask(gate, new GateEvent.RingTurnRequested(target, clockwise, turnTicks(gate, target, clockwise),
			true, origin, gate.now()));
	}

	/**
	 * Dial what the locked chevrons spell.
	 */
	public static void engage(StargateControllerBlockEntity block) {
		// This uses gate rather than atRest, so it also serves Pegasus gates and any hand dial,
		// however many chevrons it holds.
		Gate gate = gate(block);
		if (!(gate.controller().phase() instanceof GatePhase.Manual manual)) {
			throw new ComputerRefusal("No chevrons are locked.");
		}
		if (!manual.atRest()) {
			throw new ComputerRefusal(manual.turning() ? "The ring is still turning." : "A chevron is still locking.");
		}
		reachOut(gate.services(), gate.controller(), manual, gate.now());
	}

	/**
	 * Dial whatever sits on the ring, if it spells an address; otherwise fail the dial as an
	 * unknown address.
	 */
	static void reachOut(LanteaServerServices services, GateController controller, GatePhase.Manual manual, long now) {
		// Called by engage and by GateComputers.tick once a chain that asked to engage is at rest.
		List<Integer> locked = manual.symbols();

		GlyphSet glyphs = controller.host().kind().glyphSet();
		Optional<GateAddress> address = Optional.empty();
		// Only a chain of more than six symbols that ends on the point of origin is tried. For
		// example, seven symbols ending on the origin give an address of the first six.
		if (locked.size() > GateAddress.IN_GALAXY && glyphs.isPointOfOrigin(locked.get(locked.size() - 1))) {
			try {
				address = Optional.of(new GateAddress(glyphs, locked.subList(0, locked.size() - 1)));
			} catch (IllegalArgumentException ignored) {
				// Not a valid address; the dial fails below
			}
		}
		if (address.isPresent()) {
			// The dial is tried only when an address was formed. Whether it took is judged by the
			// phase afterwards, not by this call.
			services.dialing().dial(controller, address.get(), DialInitiator.COMPUTER, now);
		}
		// A gate still dialling by hand has not moved on, either because no address formed or
		// because the dial did not take. The chain then ends as an unknown address.
		if (controller.phase() instanceof GatePhase.Manual) {
			controller.apply(new GateEvent.DialFailed(DialFailure.UNKNOWN_ADDRESS, now));
		}
	}

	/**
	 * Close the outgoing wormhole this gate dialled. An incoming one is not this gate's to
	 * close.
	 */
	public static void close(StargateControllerBlockEntity block) {
		Gate gate = gate(block);
		// An incoming connection is refused here, as is any phase other than Connected.
		if (!(gate.controller().phase() instanceof GatePhase.Connected connected)
			|| connected.role() != ConnectionRole.OUTGOING) {
			throw new ComputerRefusal("This gate has no wormhole of its own open.");
		}
		// This is applied directly rather than through ask, so a close the gate ignores raises no
		// refusal.
		gate.controller().apply(new GateEvent.CloseRequested(CloseReason.REQUESTED, gate.now()));
	}

	/**
	 * Drop the locked chevrons. Refuses when the gate is not being dialled by hand.
	 */
	public static void abort(StargateControllerBlockEntity block) {
		Gate gate = gate(block);
		if (!(gate.controller().phase() instanceof GatePhase.Manual)) {
			throw new ComputerRefusal("No chevrons are locked.");
		}
		// Like close, this does not check whether the gate took the abort.
		gate.controller().apply(new GateEvent.AbortRequested(gate.now()));
	}

	// ── Reading ──────────────────────────────────────────────────────────────────────

	/**
	 * One word for what the gate is doing, a word per {@link GateState}.
	 */
	public static String state(StargateControllerBlockEntity block) {
		// The switch has no default, so a new GateState must be given a word here before this
		// compiles.
		return switch (gate(block).controller().state()) {
			case IDLE -> "idle";
			case LOCKING, ENCODING, DIALING -> "dialing";
			case ESTABLISHING -> "connecting";
			case INCOMING -> "incoming";
			case CONNECTED -> "open";
			case CLOSING -> "closing";
			case RESETTING -> "resetting";
			case FAULT -> "fault";
		};
	}

	public static int chevronsLocked(StargateControllerBlockEntity block) {
		return GateSnapshot.of(gate(block).controller().phase()).chevrons();
	}

	/**
	 * What the gate has locked; nothing while a dial comes in.
	 *
	 * @return the locked symbols in chevron order
	 */
	public static List<Integer> lockedSymbols(StargateControllerBlockEntity block) {
		return lockedOf(gate(block).controller().phase());
	}

	private static List<Integer> lockedOf(GatePhase phase) {
		// While a dial comes in, the lit chevrons belong to the other gate, so none are reported
		// as locked.
		return phase.kind() == GateState.INCOMING ? List.of() : GlyphLights.locked(phase, List.of());
	}

	/**
	 * The symbol at the top of the ring.
	 */
	public static int currentSymbol(StargateControllerBlockEntity block) {
		Gate gate = gate(block);
		if (gate.kind() == GateKind.PEGASUS) {
			throw new ComputerRefusal("This gate has no ring to turn.");
		}
		return GateMotion.symbolAtTop(gate.angle(), gate.glyphs().size());
	}

	public static boolean ringTurning(StargateControllerBlockEntity block) {
		GatePhase phase = gate(block).controller().phase();
		// Outside hand dialling, the ring counts as turning for the whole Dialing phase.
		return phase instanceof GatePhase.Manual manual ? manual.turning() : phase instanceof GatePhase.Dialing;
	}

	/** Energy stored for this gate; zero without capacitors. */
	public static long energy(StargateControllerBlockEntity block) {
		Gate gate = gate(block);
		// Without capacitors there is nothing to read, so this gives zero.
		return gate.services().power().capacitors()
			.map(storage -> storage.stored(gate.controller().gateId()))
			.orElse(0L);
	}

	/**
	 * This gate's own address.
	 *
	 * @return its symbols, or an empty list if the gate has no address
	 */
	public static List<Integer> localAddress(StargateControllerBlockEntity block) {
		// Called only for its refusals; its result is not used.
		gate(block);
		GateAddress own = block.gateAddress();
		return own == null ? List.of() : own.symbols();
	}

	/**
	 * Parses {@code text} as an address and gives its symbols as this gate would dial them.
	 */
	public static List<Integer> translateAddress(StargateControllerBlockEntity block, String text) {
		Gate gate = gate(block);
		GateAddress address;
		try {
			// Case is folded with the root locale so the text parses the same whatever the
			// server's language.
			address = AddressCodec.parse(text.toLowerCase(Locale.ROOT));
		} catch (AddressParseException notAnAddress) {
			throw new ComputerRefusal("Not an address: " + text);
		}
		// The symbols come from the dialing service for this gate, not straight from the parsed
		// text.
		return gate.services().dialing().forComputer(gate.controller(), address).symbols();
	}

	/** This gate's point of origin symbol. */
	public static int pointOfOrigin(StargateControllerBlockEntity block) {
		return gate(block).glyphs().pointOfOrigin();
	}

	/**
	 * The number of the next chevron to lock.
	 *
	 * <p>Zero when none can: the gate is busy with something else, or nine are in.</p>
	 */
	public static int nextChevron(StargateControllerBlockEntity block) {
		GatePhase phase = gate(block).controller().phase();
		int locked;
		if (phase instanceof GatePhase.Manual manual) {
			locked = manual.symbols().size();
		} else if (phase.kind() == GateState.IDLE) {
			locked = 0;
		} else {
			return 0;
		}
		// Chevrons are counted from one. For example, three locked gives 4, nine gives 0 and an
		// idle gate gives 1.
		return locked >= 9 ? 0 : locked + 1;
	}

	// ── The iris ─────────────────────────────────────────────────────────

	/** A gate that has an iris. */
	private static Gate withIris(StargateControllerBlockEntity block) {
		Gate gate = gate(block);
		if (block.iris() == null) {
			throw new ComputerRefusal("This gate has no iris.");
		}
		return gate;
	}

	/** Shut the iris. */
	public static void closeIris(StargateControllerBlockEntity block) {
		// Called only for its refusals.
		withIris(block);
		block.setIrisShut(true);
	}

	/** Open the iris. */
	public static void openIris(StargateControllerBlockEntity block) {
		withIris(block);
		block.setIrisShut(false);
	}

	/** The iris's state, by id. */
	public static String irisState(StargateControllerBlockEntity block) {
		gate(block);
		return block.irisState().id();
	}

	/** The iris's material id, or null when the gate has no iris. */
	public static @Nullable String irisMaterial(StargateControllerBlockEntity block) {
		gate(block);
		return block.iris() == null ? null : block.iris().id();
	}

	// ── Naming ───────────────────────────────────────────────────────

	/**
	 * The name of a symbol from the language file, or its number where there is no name.
	 */
	public static String symbolName(StargateControllerBlockEntity block, int symbol) {
		Gate gate = gate(block);
		int checked = symbol(gate, symbol);
		// The number is padded to two digits with the root locale. For example, symbol 7 of a set
		// with id x gives lantea.glyph.x.07.
		String key = String.format(Locale.ROOT, "lantea.glyph.%s.%02d", gate.glyphs().id(), checked);
		return Language.getInstance().getOrDefault(key, String.valueOf(checked));
	}

}
