package io.github.branelia.lantea.integration.computercraft;

import com.mojang.logging.LogUtils;

import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.computer.ComputerEvent;
import io.github.branelia.lantea.dematerializer.DematerializerBlock;
import io.github.branelia.lantea.dematerializer.DematerializerComputers;
import io.github.branelia.lantea.dematerializer.Dematerializers;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.server.computer.GateComputers;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.slf4j.Logger;

/**
 * Registers Stargate and dematerializer peripherals with CC:Tweaked and forwards their
 * events to the computers attached to them. A Stargate is a peripheral only with a power
 * coupler, a dematerializer only with a fitted adapter.
 */
public final class LanteaComputerCraft {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Computers attached to each block. CC:Tweaked gives no read of its attachments, so
	 * they are tracked here.
	 */
	private static final Map<Object, Set<IComputerAccess>> ATTACHED =
			new ConcurrentHashMap<>();

	/** Cleared once CC:Tweaked no longer fits; no peripherals or events after that. */
	private static volatile boolean on = true;

	private LanteaComputerCraft() {
	}

	public static void register(final RegisterCapabilitiesEvent event) {
		event.registerBlockEntity(
				PeripheralCapability.get(),
				LanteaBlockEntities.STARGATE_CONTROLLER.get(),
				(blockEntity, side) -> on && blockEntity.hasPowerCoupler() ? new GatePeripheral(blockEntity) : null
		);
		// Gate events flow only after this listener is set, and they stop once turnOff clears it.
		GateComputers.listen(LanteaComputerCraft::queue);
		event.registerBlockEntity(
				PeripheralCapability.get(),
				Dematerializers.BLOCK_ENTITY.get(),
				(blockEntity, side) -> on && blockEntity.getBlockState().getValue(DematerializerBlock.ADAPTER).fitted()
						? new DematerializerPeripheral(blockEntity)
						: null
		);
		DematerializerComputers.listen((block, name, args) -> queue(block, name, List.of(args)));
	}

	/** Stops all computer traffic after a LinkageError shows CC:Tweaked no longer matches. */
	private static void turnOff(final Throwable e) {
		// Only the first call clears the listeners and attachments and logs. Later calls do
		// nothing.
		if (on) {
			on = false;
			GateComputers.listen(null);
			DematerializerComputers.listen(null);
			ATTACHED.clear();
			LOGGER.error("CC: Tweaked no longer fits Lantea; Stargates and dematerializers stop talking to computers", e);
		}
	}

	static void attach(final Object block, final IComputerAccess computer) {
		// The add runs inside the atomic update, so a detach cannot drop the set in between.
		ATTACHED.compute(block, (ignored, held) -> {
			final Set<IComputerAccess> set = held != null ? held : ConcurrentHashMap.newKeySet();
			set.add(computer);
			return set;
		});
	}

	static void detach(final Object block, final IComputerAccess computer) {
		// Returning null drops the block's entry once its last computer leaves, so empty sets do
		// not pile up. The update is atomic for that key.
		ATTACHED.computeIfPresent(block, (ignored, held) -> {
			held.remove(computer);
			return held.isEmpty() ? null : held;
		});
	}

	/** Forwards a Stargate's event. */
	private static void queue(final StargateControllerBlockEntity gate, final ComputerEvent event) {
		queue(gate, event.name(), event.args());
	}

	private static void queue(final Object block, final String name, final List<?> eventArgs) {
		// A block with no attached computer gets no event.
		final Set<IComputerAccess> computers = ATTACHED.get(block);
		if (computers == null) {
			return;
		}
		for (final IComputerAccess computer : computers) {
			// The try covers one computer, so a failure skips only that computer and the loop goes
			// on.
			try {
				// The attachment name leads every event.
				final Object[] args = new Object[eventArgs.size() + 1];
				args[0] = computer.getAttachmentName();
				// With two event arguments the array holds three: the attachment name first, then
				// both arguments in order.
				for (int i = 0; i < eventArgs.size(); i++) {
					args[i + 1] = eventArgs.get(i);
				}
				computer.queueEvent(name, args);
			} catch (final RuntimeException gone) {
				// The computer left before the event reached it; nothing to recover.
				LOGGER.debug("A computer left a Stargate or dematerializer before its event", gone);
			} catch (final LinkageError changed) {
				// CC:Tweaked no longer matches; stop talking to computers.
				turnOff(changed);
				// Computers later in the loop miss this event. With everything cleared, there is
				// nowhere left to send it.
				return;
			}
		}
	}
}
