package io.github.branelia.lantea.server.dial;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.dial.DialContext;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialInitiator;
import io.github.branelia.lantea.core.dial.DialOutcome;
import io.github.branelia.lantea.core.dial.DialRoute;
import io.github.branelia.lantea.core.dial.DialValidator;
import io.github.branelia.lantea.core.dial.FailsafeReroute;
import io.github.branelia.lantea.core.galaxy.GalaxyMap;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.id.StandInSymbols;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.registry.GateRegistry;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.server.energy.GatePower;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Resolves dialed addresses to destination records across the whole registry.
 *
 * <p>The galaxy-specific reading of addresses is left to {@link GalaxyMap}.
 */
public final class ServerDialService {

	private static final Logger LOGGER = LogUtils.getLogger();

	private final GateRegistry registry;
	private final GatePower power;
	private final Supplier<GalaxyMap> galaxies;
	private final BooleanSupplier failsafe;

	/** Without a power source, gate power is unlimited. */
	public ServerDialService(GateRegistry registry) {
		this(registry, GatePower.UNLIMITED);
	}

	public ServerDialService(GateRegistry registry, GatePower power) {
		this(registry, power, () -> GalaxyMap.DEFAULT);
	}

	public ServerDialService(GateRegistry registry, GatePower power, Supplier<GalaxyMap> galaxies) {
		this(registry, power, galaxies, LanteaConfig::failsafeReroute);
	}

	public ServerDialService(GateRegistry registry, GatePower power,
			Supplier<GalaxyMap> galaxies, BooleanSupplier failsafe) {
		// The failsafe flag and the galaxy map are read on every call, so config or map changes
		// apply without rebuilding the service.
		this.registry = Objects.requireNonNull(registry, "registry");
		this.power = Objects.requireNonNull(power, "power");
		this.galaxies = Objects.requireNonNull(galaxies, "galaxies");
		this.failsafe = Objects.requireNonNull(failsafe, "failsafe");
	}

	/** The gate's address, written in the given glyph set. */
	public GateAddress written(GateRecord gate, GlyphSet glyphSet) {
		return galaxies.get().written(gate, glyphSet);
	}

	public int galaxySymbol(GateRecord gate, GlyphSet glyphSet) {
		// Gives -1 when the gate's dimension has no galaxy symbol in that set.
		return galaxies.get().galaxySymbol(gate.location().dimension(), glyphSet).orElse(-1);
	}

	/**
	 * The same place written in another glyph set, if a gate holds it.
	 */
	public Optional<GateAddress> translate(GateAddress address, GlyphSet glyphSet) {
		if (address.glyphSet().equals(glyphSet)) {
			return Optional.of(address);
		}
		// These give empty even when a gate holds the address.
		if (address.symbols().size() == GateAddress.LONGEST) {
			// eight-symbol addresses are not translated
			return Optional.empty();
		}
		// Seven symbols are the six-symbol place plus a galaxy symbol. Then the holder must write
		// the whole address identically in its own set, and the whole address is returned; for six
		// symbols only the place is returned.
		boolean withGalaxy = address.symbols().size() > GateAddress.IN_GALAXY;
		return anyHolder(address.place())
				.filter(gate -> !withGalaxy || written(gate, address.glyphSet()).equals(address))
				.map(gate -> withGalaxy ? written(gate, glyphSet) : written(gate, glyphSet).place());
	}

	/** The current holder of a place, or else a retired one. */
	private Optional<GateRecord> anyHolder(GateAddress place) {
		// Retired holders count too, so a removed gate's address still translates.
		return registry.holderOf(place).or(() -> registry.retiredHolderOf(place));
	}

	/** The address as dialed from the source gate: first in its own glyphs, then read by its galaxy. */
	public GateAddress dialedFrom(GateController source, GateAddress address) {
		// An address no gate holds is passed on as dialed.
		GateAddress own = translate(address, source.host().kind().glyphSet()).orElse(address);
		return registry.byId(source.gateId())
				.map(record -> galaxies.get().dialedFrom(record.location().dimension(), own))
				.orElse(own);
	}

	/**
	 * Lift an address written in one glyph set into the set the source gate lives by.
	 * A place no gate answers for receives stand-in glyphs.
	 */
	public GateAddress forComputer(GateController source, GateAddress address) {
		// a computer writes the place, then it is read as for any dial
		return dialedFrom(source, writtenForComputer(address, source.host().kind().glyphSet()));
	}

	/** @see #forComputer(GateController, GateAddress) */
	GateAddress writtenForComputer(GateAddress address, GlyphSet own) {
		if (address.glyphSet().equals(own)) {
			return address;
		}
		List<Integer> symbols = address.symbols();
		if (symbols.size() == GateAddress.LONGEST) {
			// Eight-symbol addresses always get generated symbols; no candidate run is rejected.
			return new GateAddress(own, StandInSymbols.of(address, own, symbols.size(), run -> false));
		}
		GateAddress place = address.place();
		// A mutable copy, since a galaxy symbol may be appended.
		List<Integer> translated = new ArrayList<>(anyHolder(place)
				.flatMap(gate -> gate.address(own))
				.map(GateAddress::symbols)
				.orElseGet(() -> StandInSymbols.of(
						place, own, GateAddress.IN_GALAXY, run -> anyHolder(new GateAddress(own, run)).isPresent())));
		if (symbols.size() == GateAddress.TO_GALAXY) {
			GalaxyMap map = galaxies.get();
			// Index 6 is the galaxy symbol of a seven-symbol address.
			int galaxy = symbols.get(6);
			translated.add(map.namedBy(address.glyphSet(), galaxy)
					.flatMap(named -> named.code(own).stream().boxed().findFirst())
					.orElseGet(() -> StandInSymbols.of(address, own, 1,
							run -> map.namedBy(own, run.get(0)).isPresent()).get(0)));
		}
		return new GateAddress(own, translated);
	}

	/**
	 * What an address dialled on a known gate leads to.
	 */
	public Optional<GateRecord> destination(GateId source, GateAddress address) {
		// The address is read relative to the source gate's dimension. An unknown source gives
		// empty.
		return registry.byId(source)
				.flatMap(record -> galaxies.get()
						.destination(record.location().dimension(), address, registry::byAddress))
				// only gates in reachable dimensions
				.filter(ServerDialService::reachable);
	}

	private static boolean reachable(GateRecord gate) {
		return PlanetLoader.reachable(gate.location().dimension());
	}

	/**
	 * What a dial from {@code source} leads to: a gate, or why there is none.
	 */
	public DialRoute route(GateId source, GateAddress address) {
		Optional<GateRecord> named = destination(source, address);
		if (named.isPresent()) {
			// Dialing the source itself is a SELF_DIAL failure, not a route.
			return named.get().id().equals(source)
					? new DialRoute.Nowhere(DialFailure.SELF_DIAL)
					: new DialRoute.Reached(named.get().id(), false);
		}
		// The failsafe is tried only after the direct lookup fails. A rerouted dial is marked with
		// true.
		if (failsafe.getAsBoolean()) {
			Optional<GateRecord> instead = gone(source, address)
					.flatMap(gone -> FailsafeReroute.instead(gone, source, registry.all(),
							ServerDialService::reachable));
			if (instead.isPresent()) {
				return new DialRoute.Reached(instead.get().id(), true);
			}
		}
		// a six-symbol address held by a reachable gate that could not be reached from here
		boolean otherGalaxy = address.symbols().size() == GateAddress.IN_GALAXY
				&& registry.byAddress(address).filter(ServerDialService::reachable).isPresent();
		return new DialRoute.Nowhere(otherGalaxy ? DialFailure.OTHER_GALAXY : DialFailure.UNKNOWN_ADDRESS);
	}

	/** Where a dial from here reaches, and nothing for one that does not. */
	public Optional<GateRecord> reaches(GateId source, GateAddress address) {
		// Every failure reason collapses to empty here.
		return route(source, address) instanceof DialRoute.Reached reached
				? registry.byId(reached.gate())
				: Optional.empty();
	}

	/** The gate an address dialled on a known gate led to, if that gate is no longer assembled. */
	private Optional<GateRecord> gone(GateId source, GateAddress address) {
		return registry.byId(source)
				.flatMap(record -> galaxies.get().destination(
						record.location().dimension(),
						address,
						place -> anyHolder(place).filter(holder -> !holder.assembled())))
				.filter(ServerDialService::reachable);
	}

	/**
	 * A dial after it has been aimed: tested by {@link DialValidator} and applied to the source gate.
	 *
	 * @return the tested decision
	 */
	public DialOutcome dial(
			GateController source, GateAddress address, DialInitiator initiator, long now) {

		// The context takes the source state before any event is applied below.
		DialContext context = new DialContext(
				source.gateId(),
				source.state(),
				source.structureAssembled(),
				address,
				reaches(source.gateId(), address),
				initiator);

		DialOutcome outcome = DialValidator.validate(context);

		if (outcome instanceof DialOutcome.Accepted accepted) {
			LOGGER.info("Gate {} is dialing {} ({})", source.gateId(), AddressCodec.format(address), initiator);
			// An accepted plan is applied at once with the caller's time.
			source.apply(new GateEvent.DialAccepted(accepted.plan(), now));
		} else if (outcome instanceof DialOutcome.Rejected rejected) {
			LOGGER.info("Gate {} will not dial {} ({}): {}",
					source.gateId(), AddressCodec.format(address), initiator, rejected.failure());
			// a failed dial that was being encoded is reported to the gate
			if (initiator.encodes() && source.state() == GateState.ENCODING) {
				source.apply(new GateEvent.DialFailed(rejected.failure(), now));
			}
		}

		return outcome;
	}
}
