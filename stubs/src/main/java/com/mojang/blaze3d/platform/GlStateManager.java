// Part of the stand-in for the game.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class GlStateManager {
    private static final Map<Integer, Integer> integers = new HashMap<>();

    /**
     * Reads back only what _glBindFramebuffer stored here and gives 0 for any other name, whereas
     * the game queries OpenGL.
     */
    public static int _getInteger(int name) {
        return integers.getOrDefault(name, 0);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target == 36160 || target == 36009) integers.put(36006, framebuffer);
        if (target == 36160 || target == 36008) integers.put(36010, framebuffer);
    }

    /**
     * Copies no pixels, unlike the game, which blits between framebuffers.
     */
    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
            int dstX1, int dstY1, int mask, int filter) {
    }

    public enum SourceFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_ALPHA_SATURATE(776), SRC_COLOR(768), ZERO(0);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_COLOR(768), ZERO(0);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
