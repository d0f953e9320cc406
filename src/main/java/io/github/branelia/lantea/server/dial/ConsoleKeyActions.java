/*
 * Turns console key presses into DHD actions for a player on the server. press dispatches each
 * key. The redial, stop and status helpers first return silently unless the player may use the
 * console and it is controllable, then work through the DhdService and the controller found for
 * the console's linked gate. status builds one action-bar line from the gate's phase or state, its
 * available power and the shield crystal's strength; far names the gate at the other end in the
 * console's own glyph set.
 */
package io.github.branelia.lantea.server.dial;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.connection.GateConnection;
import io.github.branelia.lantea.core.console.ConsoleKeys;
import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.dial.LinkStatus;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.shield.ShieldCrystal;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.energy.PowerTooltip;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * What the console's keys do. They go through the DHD service, so a player may
 * only press what they could also do by hand.
 */
public final class ConsoleKeyActions {
	private ConsoleKeyActions() {}

	/** Run the key the player pressed. */
	public static void press(LanteaServerServices services, ServerPlayer player,
			DhdBlockEntity console, ConsoleKeys.Key key) {
		// SHIELD goes straight to the DHD service, while the other three keys run their use and
		// control checks in the helpers below.
		switch (key) {
			case SHIELD -> services.dhd().toggleShield(player, console);
			case REDIAL -> redial(services, player, console);
			case STOP -> stop(services, player, console);
			case STATUS -> status(services, player, console);
			default -> {
				// other keys do nothing here
			}
		}
	}

	private static void redial(LanteaServerServices services, ServerPlayer player, DhdBlockEntity console) {
		DhdService dhd = services.dhd();
		if (!dhd.mayUse(player, console) || !DhdService.controllable(player, console)) {
			return;
		}
		// Both refusals go to the action bar, since the second argument is true, and the crystal
		// check comes first, so a console without memory never reports an empty log.
		if (!console.auxiliaryCrystals().contains(DhdCrystal.MEMORY)) {
			player.displayClientMessage(
					Component.translatable("lantea.console.no_memory").withStyle(ChatFormatting.RED), true);
			return;
		}
		if (console.connectionLog().entries().isEmpty()) {
			player.displayClientMessage(
					Component.translatable("lantea.dhd.memory.empty").withStyle(ChatFormatting.RED), true);
			return;
		}
		// With the crystal present and the log non-empty, the redial itself is left to the DHD
		// service.
		dhd.redial(player, console, 0);
	}

	private static void stop(LanteaServerServices services, ServerPlayer player, DhdBlockEntity console) {
		DhdService dhd = services.dhd();
		if (!dhd.mayUse(player, console) || !DhdService.controllable(player, console)) {
			return;
		}
		// The controller exists only when a linked gate was found and the services hold a
		// controller for its id, so either lookup can leave it empty.
		Optional<GateRecord> gate = dhd.refresh(console);
		Optional<GateController> controller = gate.flatMap(g -> services.controller(g.id()));
		if (controller.isEmpty()) {
			// The refusal text depends on whether a gate was found at all.
			DhdService.refuse(player, console, LinkStatus.of(gate.isPresent(), false).translationKey());
			return;
		}
		GateController target = controller.get();
		// The phase is checked before the state, so a live connection is closed through the normal
		// activate path rather than by the switch below.
		if (target.phase() instanceof GatePhase.Connected) {
			dhd.activate(player, console);
			return;
		}
		switch (target.state()) {
			case ENCODING -> dhd.clear(player, console);
			// During these states an abort carrying the current server tick is applied to the gate
			// before the console's input is cleared.
			case DIALING, LOCKING, ESTABLISHING -> {
				target.apply(new GateEvent.AbortRequested(player.serverLevel().getServer().getTickCount()));
				dhd.clear(player, console);
			}
			case INCOMING -> DhdService.refuse(player, console, "lantea.dhd.close.incoming");
			default -> {
				// other states have nothing to interrupt
			}
		}
	}

	private static void status(LanteaServerServices services, ServerPlayer player, DhdBlockEntity console) {
		DhdService dhd = services.dhd();
		if (!dhd.mayUse(player, console) || !DhdService.controllable(player, console)) {
			return;
		}
		Optional<GateRecord> gate = dhd.refresh(console);
		Optional<GateController> controller = gate.flatMap(g -> services.controller(g.id()));
		// The same link-status message as stop, shown in red instead of as a refusal.
		if (gate.isEmpty() || controller.isEmpty()) {
			player.displayClientMessage(
					Component.translatable(LinkStatus.of(gate.isPresent(), false).translationKey())
							.withStyle(ChatFormatting.RED),
					true);
			return;
		}
		GateController target = controller.get();
		Component state = state(services, console, gate.get(), target);
		// Power is only reported when the config requires energy; otherwise the line says the gate
		// runs free.
		Component energy = LanteaConfig.energyRequired()
				? Component.translatable("lantea.console.status.energy",
						PowerTooltip.compact(services.power().available(target.gateId())) + " EU")
				: Component.translatable("lantea.console.status.free");
		// Locale.ROOT keeps a dot as the decimal mark, so 87.46 percent shows as 87.5 in every
		// locale.
		Component shield = console.shieldCrystal()
				.map(crystal -> (Component) Component.translatable("lantea.console.status.shield",
						String.format(Locale.ROOT, "%.1f",
								ShieldCrystal.percent(DhdCrystalItem.strength(crystal)))))
				.orElseGet(() -> Component.translatable("lantea.console.status.no_shield"));
		player.displayClientMessage(Component.translatable("lantea.console.status.line", state, energy, shield), true);
	}

	private static Component state(LanteaServerServices services, DhdBlockEntity console, GateRecord gate,
			GateController target) {
		// A connected phase wins over the state, and only an outgoing role is shown as open to the
		// far gate.
		if (target.phase() instanceof GatePhase.Connected connected) {
			return Component.translatable(
					connected.role() == ConnectionRole.OUTGOING
							? "lantea.console.status.open_to" : "lantea.console.status.incoming",
					far(services, console, gate));
		}
		// This switch has no default, so it must name every state, and a new state must be added
		// here too.
		return switch (target.state()) {
			case ENCODING, DIALING, LOCKING, ESTABLISHING ->
					Component.translatable("lantea.console.status.dialing");
			// A CONNECTED state without a connected phase is shown as incoming.
			case INCOMING, CONNECTED ->
					Component.translatable("lantea.console.status.incoming", far(services, console, gate));
			case IDLE -> Component.translatable("lantea.console.status.idle");
			case CLOSING, RESETTING -> Component.translatable("lantea.console.status.closing");
			case FAULT -> Component.translatable("lantea.console.status.fault");
		};
	}

	/** The other end, written in the glyphs the console wears. */
	private static Component far(LanteaServerServices services, DhdBlockEntity console, GateRecord gate) {
		Optional<GateConnection> connection = services.connections().involving(gate.id());
		// The far side is whichever end of the connection is not this gate, and a missing
		// connection or unknown gate shows as a dash.
		return connection
				.map(c -> c.source().equals(gate.id()) ? c.destination() : c.source())
				.flatMap(other -> services.registry().byId(other))
				.map(far -> AddressComponents.of(
						services.dialing().written(far, console.kind().glyphSet())))
				.orElseGet(() -> Component.literal("-"));
	}
}
