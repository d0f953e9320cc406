// Part of the stand-in for the mod CC: Tweaked.
package dan200.computercraft.api.peripheral;

import javax.annotation.Nullable;
import java.util.Set;

public interface IPeripheral {
    String getType();

    default Set<String> getAdditionalTypes() { return Set.of(); }

    default void attach(IComputerAccess computer) {
    }

    default void detach(IComputerAccess computer) {
    }

    @Nullable
    default Object getTarget() { return null; }

    boolean equals(@Nullable IPeripheral other);
}
