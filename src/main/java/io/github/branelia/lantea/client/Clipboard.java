package io.github.branelia.lantea.client;

import net.minecraft.client.Minecraft;

/**
 * Puts text on the system clipboard. An empty string is ignored.
 */
public final class Clipboard {
    private Clipboard() {}

    public static void put(String text) {
        Minecraft minecraft = Minecraft.getInstance();
        // Empty text leaves the current clipboard contents unchanged.
        if (!text.isEmpty()) {
            minecraft.keyboardHandler.setClipboard(text);
        }
    }
}
