/*
 * Makes the day time sway 350 either side of 12,000, with a period of 12,000 game time. It also
 * records which thread draws the sky and at what time, so calls from that thread can be told
 * apart.
 */
package io.github.branelia.lantea.core.praclarush;

public final class PraclarushSun {
    public static final double MIDDLE = 12_000.0;
    public static final double SWAY = 350.0;
    public static final double PERIOD = 12_000.0;

    private static volatile Thread drawingThread;
    private static volatile double drawnGameTime;

    private PraclarushSun() {
    }

    public static void drawnAt(Thread thread, double gameTime) {
        drawnGameTime = gameTime;
        drawingThread = thread;
    }

    public static boolean askedByTheSky() {
        return Thread.currentThread() == drawingThread;
    }

    public static float drawnTimeOfDay() {
        return timeOfDay(drawnGameTime);
    }

    public static double dayTime(double gameTime) {
        return MIDDLE + SWAY * Math.sin(gameTime / PERIOD * Math.PI * 2);
    }

    public static float timeOfDay(double gameTime) {
        double d = dayTime(gameTime) / 24_000.0 - 0.25;
        d -= Math.floor(d);
        // At day time 12,000, d is 0.25 and the result is about 0.2155.
        double e = 0.5 - Math.cos(d * Math.PI) / 2;
        return (float) ((d * 2 + e) / 3);
    }
}
