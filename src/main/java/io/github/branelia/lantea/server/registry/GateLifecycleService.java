package io.github.branelia.lantea.server.registry;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.registry.AddressAllocator;
import io.github.branelia.lantea.core.registry.GateRegistry;
import io.github.branelia.lantea.core.registry.RegistrationResult;
import io.github.branelia.lantea.core.util.RandomSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Decides which gate identity and address a controller carries at every point
 * in a gate's life: when it is loaded, assembled, disassembled, unloaded or
 * removed.
 *
 * <p>The service does not touch any block or entity itself. Each method returns
 * the identity the controller should carry once the transition has happened.</p>
 */
public final class GateLifecycleService {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final GateRegistry registry;
    private final RandomSource random;
    /** Every controller currently loaded on this server, by identity and place. */
    private final Map<GateId, GateLocation> loadedControllers = new LinkedHashMap<>();
    /** Identities that belong to the planet gate of some planet in the galaxy. */
    private final Set<GateId> planetGates = new HashSet<>();
    /**
     * Identities freshly minted for a controller whose structure was not
     * assembled. They may still be forgotten again or given up for a destroyed
     * gate being brought back.
     */
    private final Set<GateId> unusedClaims = new HashSet<>();

    public GateLifecycleService(GateRegistry registry, RandomSource random) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.random = Objects.requireNonNull(random, "random");
    }

    /**
     * A controller is loaded onto this server. Works out the identity it should
     * carry from what it remembered, from the gate already registered where it
     * is, or, failing both, by giving it a new one.
     *
     * <p>A controller that finds its identity already loaded or registered
     * elsewhere is a copy and receives a new identity of its own.</p>
     *
     * @param storedId      the identity the controller remembered, if any
     * @param storedAddress the stargate address it remembered, if any
     * @param assembled     whether its structure is currently complete
     * @return the identity and address it should carry
     */
    public GateIdentity onGateLoaded(@Nullable GateId storedId, @Nullable GateAddress storedAddress,
            GateLocation location, boolean assembled) {
        // Without a remembered identity, take that of the gate registered at
        // this place, or mint a new one.
        Optional<GateRecord> waiting = storedId != null ? Optional.empty() : standingAt(location);
        // The identity comes from the stored id first, then from the gate registered at this
        // place, and otherwise a new random one is made. A stored id is never replaced by the one
        // registered here.
        GateId id = storedId != null ? storedId
                : waiting.map(GateRecord::id).orElseGet(GateId::random);
        // A brand-new identity, neither remembered nor found at this place.
        boolean minted = storedId == null && waiting.isEmpty();
        GateAddress address = storedAddress;

        // Two controllers answering to one identity: the one arriving second
        // is the copy and takes its own identity.
        GateLocation alreadyLoaded = loadedControllers.get(id);
        // A controller loaded again at its own place is the same controller, not a copy; only a
        // different place counts.
        if (alreadyLoaded != null && !alreadyLoaded.equals(location)) {
            LOGGER.info("Controller identity {} is already loaded at {}, so the copy at {} gets a new identity",
                    id, alreadyLoaded, location);
            id = GateId.random();
            // The copy drops the remembered address so it cannot take the original's address; one
            // is chosen further down.
            address = null;
        }

        // A destroyed gate whose controller loads again stands again here,
        // keeping its addresses.
        Optional<GateRecord> existing = registry.byId(id);
        if (existing.isEmpty()) {
            // Only reached when the id is not registered. The retired addresses are kept, but the
            // old place is replaced by this one and the remembered address is ignored.
            Optional<GateRecord> back = registry.unretire(id);
            if (back.isPresent()) {
                GateRecord restored = complete(
                        new GateRecord(id, back.get().addresses(), location, assembled));
                register(restored);
                LOGGER.info("Destroyed gate {} stands again at {}", id, location);
                loadedControllers.put(id, location);
                return new GateIdentity(id, restored.address());
            }
        }

        // A planet gate reserved one block above where its controller actually
        // stands is moved down to the controller rather than treated as a copy.
        if (existing.isPresent() && planetGates.contains(id)
                && oneBelow(existing.get().location(), location)) {
            LOGGER.info("Planet gate {} reserved at {} stands a block lower, at {}",
                    id, existing.get().location(), location);
            GateRecord lowered = new GateRecord(id, existing.get().addresses(), location,
                    existing.get().assembled());
            replace(lowered);
            existing = Optional.of(lowered);
        }

        if (existing.isPresent() && !existing.get().location().equals(location)) {
            // The identity is registered at another place, so this controller is a copy.
            LOGGER.info("Gate {} is already registered elsewhere, so the controller at {} is a copy and receives a new identity",
                    id, location);
            id = GateId.random();
            address = null;
            // Clearing this sends the copy through the new-registration path below.
            existing = Optional.empty();
        }

        if (existing.isPresent()) {
            // Filling in missing glyph sets comes before the comparison, so a gate that gains an
            // address is written even if its assembled state did not change.
            GateRecord current = complete(existing.get()).withAssembled(assembled);
            // Only write when something changed, so an unchanged gate does not
            // mark the registry dirty on every load.
            if (!current.equals(existing.get())) {
                replace(current);
            }
            loadedControllers.put(id, location);
            return new GateIdentity(id, current.address());
        }

        // Keeps the remembered address if it is still free, otherwise takes a fresh Milky Way one.
        // If none is free, the controller is still tracked as loaded and gets a null address, but
        // it is not registered.
        address = availableAddress(address);
        if (address != null) {
            register(complete(new GateRecord(id, address, location, assembled)));
        }
        loadedControllers.put(id, location);
        // Only a freshly minted identity on an incomplete gate counts as unused.
        if (minted && !assembled) {
            unusedClaims.add(id);
        }
        return new GateIdentity(id, address);
    }

    /**
     * A loaded controller is going away with its chunk. Its registration is
     * kept; only the record of it being loaded is dropped.
     */
    public void onGateUnloaded(GateId id, GateLocation location) {
        // The two-argument remove only drops the entry if it still points at this place, so
        // unloading a controller elsewhere cannot drop the loaded one.
        loadedControllers.remove(id, location);
        unusedClaims.remove(id);
    }

    /**
     * The gate has been completed. Confirms its registration at this place as
     * assembled, or registers it if it is not registered here.
     */
    public GateIdentity onGateAssembled(GateId id, @Nullable GateAddress address, GateLocation location) {
        unusedClaims.remove(id);
        // The registration is looked up by identity, not by the address the
        // controller passes in.
        Optional<GateRecord> existing = registry.byId(id);
        // A registration of this id at another place is not confirmed. Instead a new record is
        // attempted below, and a rejection is only logged.
        if (existing.isPresent() && existing.get().location().equals(location)) {
            GateRecord current = complete(existing.get()).withAssembled(true);
            // Same reasoning as onGateLoaded: only write when something changed.
            if (!current.equals(existing.get())) {
                replace(current);
            }
            return new GateIdentity(id, current.address());
        }

        GateAddress effective = availableAddress(address);
        if (effective != null) {
            register(complete(new GateRecord(id, effective, location, true)));
        }
        return new GateIdentity(id, effective);
    }

    /**
     * The gate has lost its structure. It stays registered, so its identity and
     * address are kept, but it is marked as not assembled.
     *
     * @return the address it is known by, or {@code null} if it has none
     */
    public GateAddress onGateDisassembled(GateId id, @Nullable GateAddress storedAddress, GateLocation location) {
        unusedClaims.remove(id);
        Optional<GateRecord> existing = registry.byId(id);
        // The registered address wins over the one the controller remembered.
        GateAddress address = existing.map(GateRecord::address).orElse(storedAddress);
        if (address != null) {
            // An unregistered gate is registered here as not assembled, but only when it
            // remembered an address.
            replace(existing.map(r -> r.withAssembled(false))
                    .orElseGet(() -> complete(new GateRecord(id, address, location, false))));
            LOGGER.info("Gate {} left the network because its structure is incomplete", id);
        }
        return address;
    }

    /**
     * The controller block was removed. The gate is retired rather than
     * unregistered, so its addresses stay held and it can be brought back.
     */
    public void onGateRemoved(GateId id) {
        unusedClaims.remove(id);
        // A null id is only dropped from the unused set; nothing is retired.
        if (id != null && registry.retire(id)) {
            LOGGER.info("Gate {} was destroyed; its addresses are kept", id);
        }
    }

    /**
     * Forgets an identity that was minted for an incomplete gate and never used,
     * unregistering it entirely.
     *
     * @return {@code true} if the identity was forgotten
     */
    public boolean forgetUnused(GateId id) {
        Optional<GateRecord> claim = id == null ? Optional.empty() : registry.byId(id);
        // Besides being unused, the identity must still be registered and not assembled.
        if (!unusedClaims.contains(id) || claim.isEmpty() || claim.get().assembled()) return false;
        unusedClaims.remove(id);
        registry.unregister(id);
        loadedControllers.remove(id);
        LOGGER.info("Gate {} was set down and taken back at once; it is forgotten", id);
        return true;
    }

    /**
     * Brings a destroyed gate back at a new place in the same dimension, with
     * the addresses it had. An optional stand-in, an unused identity minted for
     * the controller loaded at that place, is given up in its favour.
     *
     * @return the identity the controller should carry, or empty if the gate
     *         cannot be brought back here
     */
    public Optional<GateIdentity> bringBack(GateId id, GateLocation location, @Nullable GateId standIn) {
        if (id == null || id.equals(standIn)) return Optional.empty();
        // A gate that is registered or still loaded somewhere cannot be brought back.
        if (registry.byId(id).isPresent() || loadedControllers.containsKey(id)) return Optional.empty();

        Optional<GateRecord> kept = registry.retired(id);
        // Only a retired gate can return, and only within its old dimension.
        if (kept.isEmpty() || !kept.get().location().dimension().equals(location.dimension())) {
            return Optional.empty();
        }

        // At most one gate stands at a place, unless it is the stand-in itself.
        Optional<GateRecord> there = standingAt(location);
        if (there.isPresent() && !there.get().id().equals(standIn)) return Optional.empty();

        // The stand-in must be an unused identity loaded at this very place,
        // and not assembled or registered elsewhere.
        if (standIn != null) {
            Optional<GateRecord> claim = registry.byId(standIn);
            if (!unusedClaims.contains(standIn)
                    || !location.equals(loadedControllers.get(standIn))
                    || claim.isPresent() && (claim.get().assembled()
                            || !claim.get().location().equals(location))) {
                return Optional.empty();
            }
        }

        // Unretiring comes after every check, so a refused request leaves the retired record in
        // place.
        Optional<GateRecord> back = registry.unretire(id);
        if (back.isEmpty()) return Optional.empty();

        if (standIn != null) {
            registry.unregister(standIn);
            loadedControllers.remove(standIn, location);
            unusedClaims.remove(standIn);
        }

        // The returning gate is always not assembled, even if it was assembled before it was
        // destroyed.
        GateRecord moved = complete(new GateRecord(id, back.get().addresses(), location, false));
        RegistrationResult result = registry.register(moved);
        if (result instanceof RegistrationResult.Rejected rejected) {
            LOGGER.error("Gate {} could not stand again at {}: {}", id, location, rejected.failure());
            return Optional.empty();
        }
        if (standIn != null) loadedControllers.put(id, location);
        LOGGER.info("Gate {} was taken up and stands again at {} as {}", id, location, moved.addresses());
        return Optional.of(new GateIdentity(id, moved.address()));
    }

    /**
     * Whether {@code above} is exactly one block above {@code below} in the same
     * dimension.
     */
    private static boolean oneBelow(GateLocation above, GateLocation below) {
        return above.dimension().equals(below.dimension())
                && above.x() == below.x()
                && above.z() == below.z()
                && above.y() == below.y() + 1;
    }

    /** The gate registered at a place, if any. */
    private Optional<GateRecord> standingAt(GateLocation location) {
        // This is a linear scan over every registered gate and returns the first one at the place.
        return registry.all().stream()
                .filter(record -> record.location().equals(location))
                .findFirst();
    }

    /**
     * Registers the gate of every planet that has one, at the place
     * {@code where} gives for it, under the planet's own identity and address.
     */
    public void reservePlanetGates(Collection<Planet> planets,
            Function<Planet, Optional<GateLocation>> where) {
        for (Planet planet : planets) {
            if (planet.gate().isEmpty() || planet.gateId().isEmpty()) continue;
            // The id is marked as a planet gate even when its place is unknown, so the
            // one-block-lower rule still applies when its controller loads.
            planetGates.add(planet.gateId().get());

            Optional<GateLocation> location = where.apply(planet);
            if (location.isEmpty()) continue;

            GateId id = planet.gateId().get();
            // An id that is already registered is left as it is, wherever it stands.
            if (registry.byId(id).isPresent()) continue;
            // Another gate is already registered at this place.
            if (standingAt(location.get()).isPresent()) continue;

            GateAddress address = planet.gate().get().address();
            // An address kept for a destroyed gate is not taken over.
            if (registry.retiredHolderOf(address).isPresent()) continue;
            // A live gate holding the planet's address has to give it up.
            registry.holderOf(address).ifPresent(holder -> moveOff(holder, address));

            // Reserved planet gates are registered as assembled.
            register(complete(new GateRecord(id, address, location.get(), true)));
            LOGGER.info("Reserved {} for the gate of {}", address, planet.id());
        }
    }

    /**
     * Takes the claimed address away from its holder and gives the holder a
     * fresh one in the same glyph set, keeping its identity and other addresses.
     */
    private void moveOff(GateRecord holder, GateAddress claimed) {
        // Unregistering frees the holder's addresses, claimed included, so the allocation below
        // has to exclude the claimed address explicitly.
        registry.unregister(holder.id());
        java.util.List<GateAddress> others = new ArrayList<>();
        for (GateAddress a : holder.addresses()) if (!a.equals(claimed)) others.add(a);
        Optional<GateAddress> fresh = AddressAllocator.allocate(claimed.glyphSet(), random,
                candidate -> candidate.equals(claimed) || registry.isAddressTaken(candidate));
        // The fresh address goes at the front, which is the one logged as the holder's new
        // address.
        fresh.ifPresent(a -> others.add(0, a));
        if (others.isEmpty()) {
            // Nothing free: the holder stays unregistered.
            LOGGER.error("Gate {} lost {} to a planet and no other address was free", holder.id(), claimed);
            return;
        }
        register(new GateRecord(holder.id(), others, holder.location(), holder.assembled()));
        LOGGER.warn("Gate {} gave up {} to a planet and is now {}", holder.id(), claimed, others.get(0));
    }

    /**
     * Gives every registered gate an address in each glyph set it is missing.
     */
    public void completeAddresses() {
        // This works on a copy because replace changes the registry while the loop runs.
        for (GateRecord record : List.copyOf(registry.all())) {
            GateRecord complete = complete(record);
            if (!complete.equals(record)) replace(complete);
        }
    }

    /**
     * Returns the record with a freshly allocated address added for every glyph
     * set it has none in. Glyph sets without a free address are logged and left
     * out.
     */
    private GateRecord complete(GateRecord record) {
        GateRecord complete = record;
        for (var glyphSet : GlyphSet.ALL) {
            if (complete.address(glyphSet).isPresent()) continue;
            // Each allocation checks only the registry, not addresses added earlier in this loop.
            Optional<GateAddress> allocated = AddressAllocator.allocate(glyphSet, random, registry::isAddressTaken);
            if (allocated.isPresent()) {
                complete = complete.with(allocated.get());
            } else {
                LOGGER.error("Could not find a free {} address for gate {}", glyphSet.id(), record.id());
            }
        }
        return complete;
    }

    /**
     * Returns the address the gate should carry, preferring the one it already
     * had if that is free, otherwise a fresh Milky Way address, or {@code null}
     * if none is free.
     */
    @Nullable
    private GateAddress availableAddress(@Nullable GateAddress preferred) {
        if (preferred != null && !registry.isAddressTaken(preferred)) {
            return preferred;
        }
        Optional<GateAddress> allocated = AddressAllocator.allocate(GlyphSet.MILKY_WAY, random, registry::isAddressTaken);
        if (allocated.isEmpty()) {
            LOGGER.error("Could not find a free Stargate address");
            return null;
        }
        return allocated.get();
    }

    private void replace(GateRecord record) {
        // If the new registration is rejected, the gate stays unregistered; the rejection is only
        // logged.
        registry.unregister(record.id());
        register(record);
    }

    private void register(GateRecord record) {
        RegistrationResult result = registry.register(record);
        if (result instanceof RegistrationResult.Rejected rejected) {
            LOGGER.error("Could not register the gate at {}: {}", record.location(), rejected.failure());
        } else {
            LOGGER.info("Claimed {} gate {} at {} as {}",
                    record.assembled() ? "assembled" : "incomplete", record.id(), record.location(), record.addresses());
        }
    }
}
