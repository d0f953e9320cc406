/*
 * Keeps a short-lived taken flag and places a pane so it clears the box from XaeroMinimap.box().
 * take() stamps the time, taken() holds for HELD_MILLIS, and place() returns {x, y}.
 */
package io.github.branelia.lantea.client;

import io.github.branelia.lantea.integration.xaero.XaeroMinimap;

import java.util.Optional;

import net.minecraft.Util;

public final class LeftPane {

    // Far in the past, so taken() starts out false
    private static long takenAt = Long.MIN_VALUE / 2;

    private static final float CLEAR = 4f;

    private LeftPane() {}

    public static void take() {
        takenAt = Util.getMillis();
    }

    public static boolean taken() {
        // Starting takenAt at half of Long.MIN_VALUE keeps this subtraction from overflowing.
        return Util.getMillis() - takenAt < HELD_MILLIS;
    }

    // Centres the pane vertically, moving it below or beside the minimap when they overlap
    public static float[] place(final float left, final float glassX, final float width, final float height, final int screenHeight) {
        float top = screenHeight / 2f - height / 2f;
        final Optional<int[]> found = XaeroMinimap.box();
        if (found.isEmpty()) return new float[] {left, top};
        final int[] map = found.get();
        // The box is read as x, y, width, height, and these are interval-overlap tests on each
        // axis.
        final boolean across = map[0] < glassX + width && map[0] + map[2] > glassX;
        final boolean along = map[1] < top + height && map[1] + map[3] > top;
        if (across && along) {
            final float below = map[1] + map[3] + CLEAR;
            // With box y 10 and height 100, below is 114, used if 114 + height fits within
            // screenHeight - 4.
            if (below + height <= screenHeight - CLEAR) return new float[] {left, Math.max(top, below)};
            // Otherwise the pane shifts right past the box's right edge, keeping its top.
            return new float[] {left + map[0] + map[2] + CLEAR - glassX, top};
        }
        return new float[] {left, top};
    }

    private static final long HELD_MILLIS = 150;
}
