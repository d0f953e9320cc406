package io.github.branelia.lantea.core.dhd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * How the keys of the controllers, in the world, go down and come back up.
 *
 * <p>Each key, once pressed, sinks, is held a moment and rises again; how far
 * it is sunk is worked out here from when it was pressed.
 *
 * <p>Everything is per device, so a keypress on one DHD does not move the keys
 * of another.
 */
public final class DhdKeyPresses {

    /** Depth each key travels. */
    public static final double KEY_DEPTH = 0.004;

    /** Depth the dome travels. */
    public static final double DOME_DEPTH = 0.0035;

    /** How long the press takes, how long the key stays down, how long it
     *  takes to come back. */
    public static final double DOWN = 4.0;
    /**
     * One press runs DOWN + HELD + UP = 17 units, and travel() is 0 outside [0, 17).
     */
    public static final double HELD = 5.0;
    public static final double UP = 8.0;

    /**
     * A device stays here until clear(); moving() drops its finished presses but never the device.
     */
    private static final Map<Long, Device> DEVICES = new HashMap<>();

    private static final class Device {
        /** Each key that is still moving and when it was pressed. */
        final Map<Integer, Double> pressedAt = new HashMap<>();
        /** The typed sequence as last seen. */
        List<Integer> typed = List.of();
    }

    private DhdKeyPresses() {}

    /** A key was struck at {@code now}. */
    public static void press(long dhd, int key, double now) {
        // Unlike seeTyped(), this restarts a key even while it is still moving.
        DEVICES.computeIfAbsent(dhd, d -> new Device()).pressedAt.put(key, now);
    }

    /** The sequence typed so far: any key that has appeared since the last
     *  call just went down. */
    public static void seeTyped(long dhd, List<Integer> typed, double now) {
        final Device device = DEVICES.computeIfAbsent(dhd, d -> new Device());
        if (typed.equals(device.typed)) {
            return;
        }
        final List<Integer> before = device.typed;
        // Only when the sequence simply grew past what was there is the tail
        // news; a key still in motion is not restarted.
        final boolean grew = typed.size() > before.size()
                && typed.subList(0, before.size()).equals(before);
        // A shorter or changed sequence presses nothing and is only recorded.
        if (grew) {
            for (final int key : typed.subList(before.size(), typed.size())) {
                final Double at = device.pressedAt.get(key);
                // A key pressed at 10 and typed again at 20 is left alone, because the gap of 10
                // is within 17.
                if (at == null || now - at > DOWN + HELD + UP) {
                    device.pressedAt.put(key, now);
                }
            }
        }
        // This is a copy, so later changes to the caller's list do not alter what was seen.
        device.typed = new ArrayList<>(typed);
    }

    /** How far the key rests below its rim right now. */
    public static double sink(long dhd, int key, double now) {
        final Device device = DEVICES.get(dhd);
        final Double at = device == null ? null : device.pressedAt.get(key);
        if (at == null) {
            return 0;
        }
        return (key == DhdKeys.DOME ? DOME_DEPTH : KEY_DEPTH) * travel(now - at);
    }

    /** Whether any key here is still on its way; also drops presses that are
     *  over or lie too far in the future. */
    public static boolean moving(long dhd, double now) {
        final Device device = DEVICES.get(dhd);
        if (device == null) {
            return false;
        }
        boolean any = false;
        final Iterator<Double> presses = device.pressedAt.values().iterator();
        while (presses.hasNext()) {
            final double t = now - presses.next();
            // A press more than 100 units ahead is dropped; one less far ahead is kept but does
            // not count until it starts.
            if (t >= DOWN + HELD + UP || t < -100) {
                presses.remove();
            } else if (t >= 0) {
                any = true;
            }
        }
        return any;
    }

    /** 0 at rest, 1 at full travel, back to 0 - eased both ways. */
    static double travel(double t) {
        if (t < 0) {
            return 0;
        } else if (t < DOWN) {
            return ease(t / DOWN);
        } else if (t < DOWN + HELD) {
            return 1;
        } else if (t < DOWN + HELD + UP) {
            // At t = 13, (13 - 9) / 8 = 0.5, so the key is half way back up.
            return 1 - ease((t - DOWN - HELD) / UP);
        } else {
            return 0;
        }
    }

    private static double ease(double x) {
        // This is 3x² - 2x³: 0 at 0, 0.5 at 0.5, 1 at 1, with no speed at either end.
        return x * x * (3 - 2 * x);
    }

    /** Forget every device. */
    public static void clear() {
        DEVICES.clear();
    }
}
