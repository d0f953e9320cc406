package io.github.branelia.lantea.client.lifesigns;

import io.github.branelia.lantea.core.lifesigns.LifeSigns;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The signs the device is showing, and only while they are fresh and a
 * level is loaded.
 */
public final class LifeSignsView {

    /** How many game ticks a received set of signs stays shown. */
    private static final long STALE = 10L + 5L + 10L;

    private static List<LifeSigns.Sign> signs = List.of();
    /**
     * Long.MIN_VALUE means no set has been received yet.
     */
    private static long at = Long.MIN_VALUE;

    private LifeSignsView() {}

    public static void accept(List<LifeSigns.Sign> look) {
        // The list is kept as given, not copied.
        signs = look;
        at = now();
    }

    public static List<LifeSigns.Sign> fresh() {
        var now = now();
        // A set is shown for up to 25 ticks after it arrives. With no level loaded, nothing is
        // shown.
        return now == Long.MIN_VALUE || now < at || now - at > STALE ? List.of() : signs;
    }

    private static long now() {
        var level = Minecraft.getInstance().level;
        // Long.MIN_VALUE stands for "no level".
        return level == null ? Long.MIN_VALUE : level.getGameTime();
    }
}
