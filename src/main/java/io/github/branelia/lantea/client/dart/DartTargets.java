package io.github.branelia.lantea.client.dart;

import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.DartDockC2S;
import io.github.branelia.lantea.network.packet.DartTargetsS2C;

import net.minecraft.client.Minecraft;

/**
 * The client-side menu of docking targets offered by the server for the
 * dart the player is piloting.
 */
final class DartTargets {

    /** Ticks the menu stays shown after the last offer or move. */
    private static final int SHOWN_TICKS = 160;

    private static int dart = -1;
    private static int[] kinds = new int[0];
    private static int[] metres = new int[0];
    private static boolean[] obstructed = new boolean[0];
    private static int picked;
    private static long since;

    private DartTargets() {
    }

    /** A fresh offer from the server. */
    static void offer(DartTargetsS2C offer) {
        // A new offer replaces the previous one and resets the pick to the first target.
        dart = offer.dart();
        kinds = offer.kinds();
        metres = offer.metres();
        obstructed = offer.obstructed();
        picked = 0;
        since = now();
    }

    static boolean shown() {
        Minecraft minecraft = Minecraft.getInstance();
        // Hidden with no targets, no level or player, or more than 160 ticks since the last offer
        // or move.
        if (metres.length == 0 || minecraft.level == null || minecraft.player == null || now() - since > SHOWN_TICKS) {
            return false;
        }
        /* Only while the player still pilots the dart the offer was for. */
        return minecraft.player.getVehicle() instanceof WraithDart flown
                && flown.getId() == dart && flown.getControllingPassenger() == minecraft.player;
    }

    static void move(int by) {
        // Wraps both ways: with 3 targets, picked 0 and by -1 give 2. With no targets, floorMod
        // throws ArithmeticException.
        picked = Math.floorMod(picked + by, metres.length);
        since = now();
    }

    /** Sends the picked target to the server and closes the menu. */
    static void choose() {
        // Sends the index into the current offer.
        LanteaNetwork.sendToServer(new DartDockC2S(picked));
        clear();
    }

    /**
     * The pick and the time are left alone. The empty arrays alone hide the menu.
     */
    static void clear() {
        kinds = new int[0];
        metres = new int[0];
        obstructed = new boolean[0];
        dart = -1;
    }

    static int count() {
        return metres.length;
    }

    static int picked() {
        return picked;
    }

    static int metres(int index) {
        // There is no bounds check here, so the index must be below count().
        return metres[index];
    }

    static boolean gate(int index) {
        // Kind 0 reads as a gate. Indices past the kinds array read as not a gate.
        return index < kinds.length && kinds[index] == 0;
    }

    static boolean obstructed(int index) {
        return index < obstructed.length && obstructed[index];
    }

    /** The client level's game time, or 0 without a level. */
    private static long now() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }
}
