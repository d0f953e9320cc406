// Part of the stand-in for the game.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean mouseGrabbed;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPosition(double x, double y) {
        xpos = x;
        ypos = y;
    }

    /**
     * Both buttons always read as released here, while the game tracks actual presses.
     */
    public boolean isLeftPressed() {
        return false;
    }

    public boolean isRightPressed() {
        return false;
    }

    public Minecraft minecraft() {
        return minecraft;
    }
}
