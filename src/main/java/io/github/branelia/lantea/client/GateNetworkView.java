package io.github.branelia.lantea.client;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.ChairGateC2S;
import io.github.branelia.lantea.network.packet.GateNetworkS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/** The client's mirror of the chair's gate directory. The server builds it; this
    keeps what arrives while the network is shown and says which gates sit in a
    given dimension.

    The view asks once a second while the network is shown and forgets what it
    holds the moment it is not. */
public final class GateNetworkView {
    private GateNetworkView() {}

    /** Gates shown per page. */
    public static final int SHOWN = 8;
    /** How often the network is asked again, in ticks. */
    private static final int QUERY_TICKS = 20;

    @Nullable
    private static GateNetworkS2C latest;
    private static int sinceQuery;

    /** The address hovered and the moment of it, so a click can copy the address
        under it. */
    @Nullable
    private static String hovered;
    private static long hoveredAt;

    /** The address last copied, and when. */
    @Nullable
    private static String copied;
    private static long copiedAt;

    /** How long a hover still counts for a click. */
    private static final long HOVER_NANOS = 200_000_000L;
    /** The world hovered, and the world selected for paging. */
    @Nullable
    private static String worldHovered;
    private static long worldHoveredAt;
    @Nullable
    private static String selected;

    /** Store an answer from the server. */
    public static void receive(GateNetworkS2C network) {
        // A new answer replaces the whole previous one; nothing is merged.
        latest = network;
    }

    /** Drive queries: only while this chair shows the network, asking again now
        and then; otherwise forget what is held. */
    public static void tick(Optional<ControlChairBlockEntity> chair) {
        // With no chair or a hidden network, drop the held answer, the counter and the paging
        // choice. Showing the network again then starts empty, and known() stays false until a
        // fresh answer arrives.
        if (chair.isEmpty() || !chair.get().networkShown()) {
            latest = null;
            sinceQuery = 0;
            selected = null;
            return;
        }
        // Pre-increment, so the first ask goes out on the QUERY_TICKS-th shown tick and then once
        // every QUERY_TICKS ticks, not on the tick the network appears.
        if (++sinceQuery >= QUERY_TICKS) {
            sinceQuery = 0;
            LanteaNetwork.sendToServer(new ChairGateC2S(ChairGateC2S.NETWORK_QUERY, ""));
        }
    }

    /** The gates held in this dimension. */
    public static List<GateNetworkS2C.Gate> in(String dimension) {
        // A fresh list each call. It is empty when nothing is held or no gate's dimension id
        // matches exactly.
        List<GateNetworkS2C.Gate> found = new ArrayList<>();
        if (latest != null) {
            for (GateNetworkS2C.Gate gate : latest.gates()) {
                if (gate.dimension().equals(dimension)) {
                    found.add(gate);
                }
            }
        }
        return found;
    }

    /** Every gate held. */
    public static List<GateNetworkS2C.Gate> all() {
        return latest == null ? List.of() : latest.gates();
    }

    /** How many gates the server left out of the answer. */
    public static int more() {
        return latest == null ? 0 : latest.more();
    }

    /** The worlds held. */
    public static List<GateNetworkS2C.World> worlds() {
        return latest == null ? List.of() : latest.worlds();
    }

    /** The world owning a dimension id, where one is held. */
    public static Optional<GateNetworkS2C.World> world(String dimension) {
        // The first world with that id wins if several share it.
        return worlds().stream().filter(w -> w.dimension().equals(dimension)).findFirst();
    }

    /** The world with the given name, where one is held. */
    public static Optional<GateNetworkS2C.World> named(String name) {
        return worlds().stream().filter(w -> w.name().equals(name)).findFirst();
    }

    /** Whether the directory has answered at all - separates "held nothing" from
        "not yet heard". */
    public static boolean known() {
        return latest != null;
    }

    /** Say which address is under the cursor, so a click on it can copy the right
        gate. */
    public static void hover(@Nullable String address) {
        hovered = address;
        hoveredAt = System.nanoTime();
    }

    /** The address last hovered. */
    @Nullable
    public static String hovered() {
        return hovered;
    }

    /** Copy the address the cursor was last over. True only when an address was
        hovered moments ago. */
    public static boolean copyHovered() {
        // The hover must have been renewed within HOVER_NANOS (0.2 s) before the click.
        // Subtracting nanoTime values keeps the gap right even if the clock wraps.
        if (hovered == null || System.nanoTime() - hoveredAt > HOVER_NANOS) {
            return false;
        }
        Clipboard.put(hovered);
        // Only the latest copy is remembered, and sinceCopied reads it.
        copied = hovered;
        copiedAt = System.nanoTime();
        return true;
    }

    /** The key of a world for selection: its dimension id, or empty for none. */
    public static String key(@Nullable GateNetworkS2C.World world) {
        return world == null ? "" : world.dimension();
    }

    /** Say which world is under the cursor. */
    public static void hoverWorld(@Nullable String world) {
        worldHovered = world;
        worldHoveredAt = System.nanoTime();
    }

    /** The world last hovered. */
    @Nullable
    public static String worldHovered() {
        return worldHovered;
    }

    /** Select the world under the cursor, for flipping its list pages. True only
        when a world was hovered moments ago; the same world clicked again lets go. */
    public static boolean selectHovered() {
        if (worldHovered == null || System.nanoTime() - worldHoveredAt > HOVER_NANOS) {
            return false;
        }
        // Clicking the selected world again clears the selection; any other world replaces it.
        selected = worldHovered.equals(selected) ? null : worldHovered;
        return true;
    }

    /** The world selected for paging, if one is. */
    @Nullable
    public static String selected() {
        return selected;
    }

    /** Seconds since this address was copied, or huge if it never was. */
    public static float sinceCopied(String address) {
        // Only the last copied address has a time. For example, copied 1_500_000_000 ns ago gives
        // 1.5 s. Every other address gives Float.MAX_VALUE.
        return address.equals(copied) ? (System.nanoTime() - copiedAt) / 1_000_000_000f : Float.MAX_VALUE;
    }
}
