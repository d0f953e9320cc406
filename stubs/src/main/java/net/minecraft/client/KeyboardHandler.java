// Part of the stand-in for the game.
package net.minecraft.client;

public class KeyboardHandler {
    private final Minecraft minecraft;
    /**
     * Kept in memory here; the game uses the system clipboard.
     */
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }

    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        minecraft.keyPress(key, scanCode, action, modifiers);
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        if (minecraft.screen != null) {
            for (char c : Character.toChars(codePoint)) minecraft.screen.charTyped(c, modifiers);
        }
    }
}
