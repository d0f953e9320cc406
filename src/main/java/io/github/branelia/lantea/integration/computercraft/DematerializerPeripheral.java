/*
 * Lets a computer drive a dematerializer block entity as a peripheral of type "dematerializer",
 * with every Lua function running on the main thread and handing its work to
 * DematerializerComputers. Each call passes through answer, which turns a ComputerRefusal into a
 * Lua error carrying its message and logs any other runtime failure before raising a fixed one.
 * act sends void calls down the same path. Attaching and detaching a computer add it to or drop it
 * from LanteaComputerCraft's event list, and detaching first stops that computer's beam.
 */
package io.github.branelia.lantea.integration.computercraft;

import com.mojang.logging.LogUtils;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import io.github.branelia.lantea.dematerializer.DematerializerBlockEntity;
import io.github.branelia.lantea.dematerializer.DematerializerComputers;
import io.github.branelia.lantea.server.computer.ComputerRefusal;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * A Dematerializer seen as the {@code dematerializer} peripheral. Every call goes through
 * {@link DematerializerComputers}.
 */
public final class DematerializerPeripheral implements IPeripheral {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * The block entity is the peripheral's identity: equals compares it by reference, getTarget
	 * returns it, and LanteaComputerCraft keys its attached computers by it.
	 */
	private final DematerializerBlockEntity block;

	DematerializerPeripheral(final DematerializerBlockEntity block) {
		this.block = block;
	}

	@Override
	public String getType() {
		return "dematerializer";
	}

	@Override
	public boolean equals(@Nullable final IPeripheral other) {
		// Two wrappers built for the same block entity compare equal, even though each capability
		// lookup makes a new DematerializerPeripheral.
		return other instanceof final DematerializerPeripheral peripheral && peripheral.block == this.block;
	}

	@Override
	public void attach(final IComputerAccess computer) {
		LanteaComputerCraft.attach(this.block, computer);
	}

	@Override
	public void detach(final IComputerAccess computer) {
		// A computer that detaches stops its own beam...
		DematerializerComputers.stopBeam(this.block, computer);
		// ...and stops listening like any other.
		LanteaComputerCraft.detach(this.block, computer);
	}

	@Override
	public Object getTarget() {
		return this.block;
	}

	/**
	 * A refusal keeps its own message for the script, while any other RuntimeException is logged
	 * with its stack trace and replaced by a fixed message, so internal details never reach Lua.
	 */
	private static <T> T answer(final Supplier<T> read) throws LuaException {
		try {
			return read.get();
		} catch (final ComputerRefusal refusal) {
			throw new LuaException(refusal.getMessage());
		} catch (final RuntimeException failure) {
			LOGGER.warn("A computer's call to a dematerializer failed", failure);
			throw new LuaException("The dematerializer did not take that.");
		}
	}

	/**
	 * Void calls are adapted to answer by returning null, so they share its error mapping.
	 */
	private static void act(final Action action) throws LuaException {
		answer(() -> {
			action.run();
			return null;
		});
	}

	@LuaFunction(mainThread = true)
	public final void startBeam(final IComputerAccess computer) throws LuaException {
		// The calling computer is passed along so the beam is tied to it; detach later stops the
		// beam through that same computer.
		act(() -> DematerializerComputers.startBeam(this.block, computer));
	}

	@LuaFunction(mainThread = true)
	public final void stopBeam(final IComputerAccess computer) throws LuaException {
		act(() -> DematerializerComputers.stopBeam(this.block, computer));
	}

	@LuaFunction(mainThread = true)
	public final String getBeam() throws LuaException {
		return answer(() -> DematerializerComputers.beam(this.block));
	}

	@LuaFunction(mainThread = true)
	public final void setMode(final String way) throws LuaException {
		// The mode string is passed on as given; any refusal of it thrown by
		// DematerializerComputers reaches the script as a Lua error.
		act(() -> DematerializerComputers.setMode(this.block, way));
	}

	@LuaFunction(mainThread = true)
	public final String getMode() throws LuaException {
		return answer(() -> DematerializerComputers.mode(this.block));
	}

	@LuaFunction(mainThread = true)
	@Nullable
	public final Integer getGround() throws LuaException {
		// A null result reaches Lua as nil.
		return answer(() -> DematerializerComputers.ground(this.block));
	}

	@LuaFunction(mainThread = true)
	public final int getCount() throws LuaException {
		return answer(() -> DematerializerComputers.count(this.block));
	}

	@LuaFunction(mainThread = true)
	public final int getCapacity() {
		// Unlike the other calls this one skips answer and takes no block, so it declares no
		// LuaException and its failures are not mapped to a Lua message.
		return DematerializerComputers.capacity();
	}

	@LuaFunction(mainThread = true)
	public final List<Map<String, Object>> getPatterns() throws LuaException {
		return answer(() -> DematerializerComputers.patterns(this.block));
	}

	@LuaFunction(mainThread = true)
	public final void select(final String signature, final boolean selected) throws LuaException {
		// The pattern is chosen by its signature string, and the boolean sets or clears its
		// selection rather than toggling it.
		act(() -> DematerializerComputers.select(this.block, signature, selected));
	}

	@LuaFunction(mainThread = true)
	public final void selectAll(final boolean selected) throws LuaException {
		act(() -> DematerializerComputers.selectAll(this.block, selected));
	}

	/** A void call the computer makes. */
	private interface Action {
		/**
		 * The void counterpart of Supplier, used by act.
		 */
		void run();
	}
}
