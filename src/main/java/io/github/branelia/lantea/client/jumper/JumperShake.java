package io.github.branelia.lantea.client.jumper;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Shakes the camera when the craft the player sits in is hit.
 */
public final class JumperShake {

    /** Degrees of push at the hardest hit. */
    private static final double MOST = 3.0;

    /** The strength at and above which the shake is at full amount. */
    private static final double HARDEST = 2.0;

    /** The decay time of the shake, in ticks. */
    private static final double FADE = 4;

    /** Ticks after which the shake is over. */
    private static final double OVER = 16;

    /**
     * Long.MIN_VALUE marks that no hit has happened yet.
     */
    private static long struckAt = Long.MIN_VALUE;
    private static double amount;

    private JumperShake() {
    }

    /** Starts a shake, scaled by strength, if the player rides the craft hit. */
    public static void knock(Entity craft, double strength) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null
            || minecraft.player.getVehicle() != craft) {
            return;
        }
        // Each hit restarts the shake rather than adding to it.
        struckAt = minecraft.level.getGameTime();
        // A strength of 1 gives 1.5 degrees. A strength of 2 or more gives the full 3.
        amount = MOST * Math.min(1, strength / HARDEST);
    }

    /** The two-axis push for the frame, in degrees, or null once it is quiet. */
    static float[] now(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (struckAt == Long.MIN_VALUE || minecraft.level == null) {
            return null;
        }
        // partialTick smooths the shake between ticks. A negative age, from game time that is
        // earlier than the hit, shows nothing.
        double age = minecraft.level.getGameTime() - struckAt + partialTick;
        if (age < 0 || age > OVER) {
            return null;
        }
        // At 16 ticks the amplitude is e^-4 of the start, about 0.055 degrees from a full hit, so
        // the cut-off is not visible.
        double falling = amount * Math.exp(-age / FADE);
        // Two frequencies on two axes, so the shake does not read as a single sway.
        return new float[] {
            (float) (falling * Math.sin(age * 2.4)),
            (float) (falling * 0.6 * Math.sin(age * 3.1 + 1)) };
    }
}
