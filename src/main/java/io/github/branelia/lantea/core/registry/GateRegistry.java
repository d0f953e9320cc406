/*
 * Declares a store of gate records looked up by id or by address, with registration and an
 * optional retirement lifecycle. The defaults make `retire` a plain unregister and report nothing
 * as retired, so an implementation without retirement still satisfies every method.
 */
package io.github.branelia.lantea.core.registry;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateRecord;

import java.util.Collection;
import java.util.Optional;

public interface GateRegistry {

    RegistrationResult register(GateRecord record);

    boolean unregister(GateId id);

    Optional<GateRecord> byId(GateId id);

    Optional<GateRecord> byAddress(GateAddress address);

    /**
     * May count addresses held outside the active set.
     */
    boolean isAddressTaken(GateAddress address);

    Optional<GateRecord> holderOf(GateAddress address);

    Collection<GateRecord> all();

    default boolean retire(GateId id) {
        return unregister(id);
    }

    default Optional<GateRecord> retiredHolderOf(GateAddress address) {
        return Optional.empty();
    }

    default Optional<GateRecord> retired(GateId id) {
        return Optional.empty();
    }

    default Optional<GateRecord> unretire(GateId id) {
        return Optional.empty();
    }
}
