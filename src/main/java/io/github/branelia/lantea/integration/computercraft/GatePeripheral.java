/*
 * Lets a computer drive a Stargate controller block entity as a peripheral of type "stargate",
 * with every Lua function running on the main thread and delegating to ComputerDial. The functions
 * cover ring movement and chevron locking, closing the wormhole, state reads, addresses, the iris
 * and symbol names, and none keeps state beyond the gate reference. Each call passes through
 * answer, which raises a ComputerRefusal's message as a Lua error and logs any other runtime
 * failure before raising a fixed one; act routes void calls the same way. Attach and detach only
 * update LanteaComputerCraft's list of computers that receive the gate's events.
 */
package io.github.branelia.lantea.integration.computercraft;

import com.mojang.logging.LogUtils;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.server.computer.ComputerDial;
import io.github.branelia.lantea.server.computer.ComputerRefusal;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * A Stargate seen as the {@code stargate} peripheral. Every call goes through
 * {@link ComputerDial}; a refusal there becomes a Lua error.
 */
public final class GatePeripheral implements IPeripheral {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * The gate is the peripheral's identity: equals compares it by reference, getTarget returns
	 * it, and attached computers are tracked under it.
	 */
	private final StargateControllerBlockEntity gate;

	GatePeripheral(final StargateControllerBlockEntity gate) {
		this.gate = gate;
	}

	@Override
	public String getType() {
		return "stargate";
	}

	@Override
	public boolean equals(@Nullable final IPeripheral other) {
		// Wrappers made by separate capability lookups for one controller compare equal, because
		// only the gate reference is checked.
		return other instanceof final GatePeripheral peripheral && peripheral.gate == this.gate;
	}

	@Override
	public void attach(final IComputerAccess computer) {
		LanteaComputerCraft.attach(this.gate, computer);
	}

	@Override
	public void detach(final IComputerAccess computer) {
		// Detaching stops nothing on the gate itself; the computer only stops receiving its
		// events.
		LanteaComputerCraft.detach(this.gate, computer);
	}

	@Override
	public Object getTarget() {
		return this.gate;
	}

	/**
	 * Refusals pass their own message to the script; any other RuntimeException is logged with its
	 * stack trace and hidden behind a fixed message. Anything thrown that is not a
	 * RuntimeException is not caught here.
	 */
	private static <T> T answer(final Supplier<T> read) throws LuaException {
		try {
			return read.get();
		} catch (final ComputerRefusal refusal) {
			throw new LuaException(refusal.getMessage());
		} catch (final RuntimeException failure) {
			LOGGER.warn("A computer's call to a Stargate failed", failure);
			throw new LuaException("The gate did not take that.");
		}
	}

	/** A void call the computer makes. */
	private interface Action {
		/**
		 * The void counterpart of Supplier, so act can reuse answer.
		 */
		void run();
	}

	/**
	 * Runs the action inside answer and returns null, giving void calls the same error mapping as
	 * reads.
	 */
	private static void act(final Action action) throws LuaException {
		answer(() -> {
			action.run();
			return null;
		});
	}

	// --- Ring ---------------------------------------------------------------

	@LuaFunction(mainThread = true)
	public final void rotateClockwise(final int symbol) throws LuaException {
		// The boolean picks the direction: true turns the ring clockwise and false anticlockwise,
		// as the next function shows. The symbol goes through unchecked, so any range check
		// happens in ComputerDial.
		act(() -> ComputerDial.rotate(this.gate, symbol, true));
	}

	@LuaFunction(mainThread = true)
	public final void rotateAntiClockwise(final int symbol) throws LuaException {
		act(() -> ComputerDial.rotate(this.gate, symbol, false));
	}

	@LuaFunction(mainThread = true)
	public final void lockChevron() throws LuaException {
		act(() -> ComputerDial.lockChevron(this.gate));
	}

	@LuaFunction(mainThread = true)
	public final void engage() throws LuaException {
		act(() -> ComputerDial.engage(this.gate));
	}

	@LuaFunction(mainThread = true)
	public final void encodeSymbol(final int symbol) throws LuaException {
		// Takes a single symbol, in contrast to the separate rotate and lockChevron calls above.
		act(() -> ComputerDial.encodeSymbol(this.gate, symbol));
	}

	// --- Wormhole -----------------------------------------------------------

	@LuaFunction(mainThread = true)
	public final void close() throws LuaException {
		act(() -> ComputerDial.close(this.gate));
	}

	@LuaFunction(mainThread = true)
	public final void abort() throws LuaException {
		// close and abort are separate ComputerDial calls, so a script must pick the one that fits
		// the gate's state.
		act(() -> ComputerDial.abort(this.gate));
	}

	// --- Reads --------------------------------------------------------------

	@LuaFunction(mainThread = true)
	public final String getState() throws LuaException {
		// The state comes back as a string for Lua.
		return answer(() -> ComputerDial.state(this.gate));
	}

	@LuaFunction(mainThread = true)
	public final int getChevronsLocked() throws LuaException {
		return answer(() -> ComputerDial.chevronsLocked(this.gate));
	}

	@LuaFunction(mainThread = true)
	public final List<Integer> getLockedSymbols() throws LuaException {
		// The list is returned to Lua as a table.
		return answer(() -> ComputerDial.lockedSymbols(this.gate));
	}

	@LuaFunction(mainThread = true)
	public final int getCurrentSymbol() throws LuaException {
		return answer(() -> ComputerDial.currentSymbol(this.gate));
	}

	@LuaFunction(mainThread = true)
	public final boolean isRingTurning() throws LuaException {
		return answer(() -> ComputerDial.ringTurning(this.gate));
	}

	@LuaFunction(mainThread = true)
	public final long getEnergy() throws LuaException {
		// Energy is a long, so large stored amounts are not cut down to int.
		return answer(() -> ComputerDial.energy(this.gate));
	}

	// --- Address mastery ----------------------------------------------------

	/** This stargate's own address. */
	@LuaFunction(mainThread = true)
	public final List<Integer> getLocalAddress() throws LuaException {
		return answer(() -> ComputerDial.localAddress(this.gate));
	}

	/** An address translated to the gate's own symbols. */
	@LuaFunction(mainThread = true)
	public final List<Integer> translateAddress(final String address) throws LuaException {
		// The address arrives as a string and is turned by ComputerDial into the gate's own symbol
		// numbers; a string it rejects ends as a Lua error through answer.
		return answer(() -> ComputerDial.translateAddress(this.gate, address));
	}

	@LuaFunction(mainThread = true)
	public final int getPointOfOrigin() throws LuaException {
		return answer(() -> ComputerDial.pointOfOrigin(this.gate));
	}

	@LuaFunction(mainThread = true)
	public final int getNextChevron() throws LuaException {
		return answer(() -> ComputerDial.nextChevron(this.gate));
	}

	// --- Iris ---------------------------------------------------------------

	@LuaFunction(mainThread = true)
	public final void closeIris() throws LuaException {
		act(() -> ComputerDial.closeIris(this.gate));
	}

	@LuaFunction(mainThread = true)
	public final void openIris() throws LuaException {
		act(() -> ComputerDial.openIris(this.gate));
	}

	@LuaFunction(mainThread = true)
	public final String getIrisState() throws LuaException {
		return answer(() -> ComputerDial.irisState(this.gate));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public final String getIrisMaterial() throws LuaException {
		// A null material reaches Lua as nil.
		return answer(() -> ComputerDial.irisMaterial(this.gate));
	}

	// --- Descriptive --------------------------------------------------------

	/** The name of a symbol on this gate. */
	@LuaFunction(mainThread = true)
	public final String getSymbolName(final int symbol) throws LuaException {
		// The name is looked up for this gate, so the same number may give another name on a
		// different gate.
		return answer(() -> ComputerDial.symbolName(this.gate, symbol));
	}
}
