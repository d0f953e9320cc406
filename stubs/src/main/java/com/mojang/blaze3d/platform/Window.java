// Part of the stand-in for the game.
package com.mojang.blaze3d.platform;

public class Window implements AutoCloseable {
    private int width;
    private int height;
    private double guiScale = 1.0;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(1.0);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Screen and framebuffer sizes are the same values here; the game keeps them apart.
     */
    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(guiScale);
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
        guiScaledWidth = (int) Math.ceil(width / scale);
        guiScaledHeight = (int) Math.ceil(height / scale);
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public long getWindow() {
        return 0L;
    }

    @Override
    public void close() {
    }
}
