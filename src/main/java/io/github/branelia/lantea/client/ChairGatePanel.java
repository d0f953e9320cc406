package io.github.branelia.lantea.client;

import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.client.archive.ArchiveNavigator;
import io.github.branelia.lantea.core.chair.NearbyStars;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.ChairGateC2S;
import io.github.branelia.lantea.network.packet.ChairGateS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Client state of the control chair's gate panel. While open it asks the server about the gate
 * near the chair every {@link #QUERY_TICKS} ticks and sends the player's choices back.
 */
public final class ChairGatePanel {
    /** The rows the chair's HUD holds up at once; the rest scroll in beyond them. */
    public static final int SHOWN = 8;

    /**
     * Ticks between refresh queries while the panel is open; at 20 ticks a second that is one
     * query a second.
     */
    private static final int QUERY_TICKS = 20;

    private static boolean open;
    private static boolean listing;
    private static int selected;

    /**
     * Latest server answer. It is null until the first answer arrives and is kept after the panel
     * closes; status and rows both read from it.
     */
    private static @Nullable ChairGateS2C info;
    private static int sinceQuery;

    private ChairGatePanel() {}

    public static boolean open() {
        return open;
    }

    /** Toggles the panel; opening it closes the archive and queries the server at once. */
    public static void press() {
        open = !open;
        listing = false;
        selected = 0;
        if (open) {
            // Opening the gate panel leaves the archive, so only one of the two lists takes the
            // keys.
            ArchiveNavigator.leave();
            query();
        }
    }

    /** Closes the panel and its destination list. */
    public static void leave() {
        open = false;
        listing = false;
    }

    public static void receive(ChairGateS2C answer) {
        info = answer;
        // A fresh answer can shorten the rows, so the selection is pulled back into range; with no
        // rows the -1 bound becomes 0.
        selected = Math.max(0, Math.min(selected, rows().size() - 1));
    }

    public static void tick() {
        // The counter only advances while open, and each query resets it, so opening restarts the
        // one-second cycle.
        if (open && ++sinceQuery >= QUERY_TICKS) {
            query();
        }
    }

    private static void query() {
        sinceQuery = 0;
        // The refresh query carries action 0 and no address.
        LanteaNetwork.sendToServer(new ChairGateC2S(ChairGateC2S.QUERY, ""));
    }

    /**
     * The panel's opening line: no gate, several gates, or the one gate's distance and state.
     * Blank until the first answer lands.
     */
    public static String status() {
        if (info == null) {
            return "";
        }
        if (info.found() == 0) {
            return Component.translatable("lantea.chair_gate.none").getString();
        }
        if (info.found() > 1) {
            return Component.translatable("lantea.chair_gate.many").getString();
        }
        // The state is lower-cased with Locale.ROOT so the translation key is the same in every
        // player locale.
        return Component.translatable(
            info.pegasus() ? "lantea.chair_gate.pegasus" : "lantea.chair_gate.milky_way",
            info.distance(),
            Component.translatable("lantea.chair_gate.state."
                + info.state().toLowerCase(Locale.ROOT))).getString();
    }

    /** One panel row: its text and whether Enter does anything with it. */
    public record Row(Component label, boolean live) {}

    public static boolean listing() {
        return listing;
    }

    /**
     * The top-level menu (dial or close, then the network entry last), or, while listing, one
     * row per destination with its distance.
     */
    public static List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        if (info == null) {
            return rows;
        }
        if (!listing) {
            if (info.found() == 1) {
                if (info.open()) {
                    rows.add(new Row(Component.translatable("lantea.chair_gate.close"), true));
                } else {
                    // Dialling is live only when the gate is idle and has somewhere to go, so
                    // Enter never steps into an empty list.
                    boolean idle = "IDLE".equals(info.state());
                    rows.add(new Row(Component.translatable("lantea.chair_gate.dial"),
                        idle && !info.destinations().isEmpty()));
                }
            }
            // This row is always present and always last; enter() identifies it by position.
            rows.add(new Row(Component.translatable("lantea.chair_gate.network"), true));
            return rows;
        }
        // While listing, row i is destination i; enter() relies on this to dial by index.
        for (ChairGateS2C.Destination destination : info.destinations()) {
            MutableComponent label = Component.empty()
                .append(AddressCodec.find(destination.address())
                    .map(AddressComponents::of)
                    .orElse(Component.literal(destination.address())))
                .append(Component.literal("  "))
                .append(distance(destination));
            rows.add(new Row(label, true));
        }
        return rows;
    }

    public static int selected() {
        // Clamped on read because the rows can shrink between answers; the -1 from an empty list
        // becomes 0.
        return Math.max(0, Math.min(selected, rows().size() - 1));
    }

    public static void move(int step) {
        int count = rows().size();
        if (count > 0) {
            // Wraps around: from row 0, a step of -1 with three rows lands on row 2.
            selected = Math.floorMod(selected() + step, count);
        }
    }

    /**
     * Acts on the selected row: the last top-level row opens the network, the other closes an
     * open gate or steps into the destination list; a destination row dials it.
     */
    public static void enter() {
        List<Row> rows = rows();
        if (rows.isEmpty() || info == null) {
            return;
        }
        Row row = rows.get(selected());
        if (!row.live()) {
            return;
        }
        if (!listing) {
            if (selected() == rows.size() - 1) {
                // The last row is the network entry.
                LanteaNetwork.sendToServer(new ChairGateC2S(ChairGateC2S.NETWORK, ""));
                leave();
            } else if (info.open()) {
                LanteaNetwork.sendToServer(new ChairGateC2S(ChairGateC2S.CLOSE, ""));
            } else {
                listing = true;
                selected = 0;
            }
            return;
        }

        // selected() indexes the destinations directly because each listed row is one destination.
        ChairGateS2C.Destination destination = info.destinations().get(selected());
        LanteaNetwork.sendToServer(new ChairGateC2S(ChairGateC2S.DIAL, destination.address()));
        leave();
    }

    /** Steps out of the destination list, or shuts the panel. */
    public static void back() {
        if (listing) {
            listing = false;
            selected = 0;
            return;
        }
        open = false;
    }

    private static Component distance(ChairGateS2C.Destination destination) {
        // A negative value means that measure is absent. The fallback order is blocks, then light
        // years, then the dimension name.
        if (destination.distance() >= 0) {
            return Component.translatable("lantea.chair_gate.blocks", destination.distance());
        }
        if (destination.lightYears() >= 0) {
            return Component.translatable("lantea.chair_gate.light_years",
                NearbyStars.lightYearsText(destination.lightYears()));
        }
        return Component.literal(dimension(destination.dimension()));
    }

    /** "minecraft:the_end" to "The End". */
    private static String dimension(String id) {
        // With no colon, indexOf gives -1, so the whole id is used.
        String path = id.substring(id.indexOf(':') + 1);
        StringBuilder name = new StringBuilder();
        for (String word : path.split("_")) {
            // Empty pieces from doubled or edge underscores are skipped, so no stray spaces
            // appear.
            if (!word.isEmpty()) {
                name.append(name.length() == 0 ? "" : " ")
                    .append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1));
            }
        }
        return name.toString();
    }
}
