package io.github.branelia.lantea.server.registry;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The gate a controller ended up with, as the registry resolved it.
 *
 * <p>The id and address can differ from what the block entity stored: two blocks
 * can carry the same id (a copy-pasted structure), and the address is
 * {@code null} when no free one could be had.
 */
public record GateIdentity(GateId id, @Nullable GateAddress address) {

    /**
     * Only the id must be present; a null address is how the registry reports that no free address
     * was found.
     */
    public GateIdentity {
        Objects.requireNonNull(id, "id");
    }
}
