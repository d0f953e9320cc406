/*
 * Hands a player a copy of Praclarush address piece 2 while they stand inside the Heliopolis
 * chamber. A level tick handler polls the Heliopolis dimension every ten ticks. It turns each
 * living, non-spectator player's position into offsets from the fortress origin and asks Chamber
 * whether that point is inside. For players who are inside, enter hands the copy over through
 * PieceCopies under a fixed key and sends a chat line only when the result is GIVEN.
 */
package io.github.branelia.lantea.server.heliopolis;

import io.github.branelia.lantea.core.heliopolis.Chamber;
import io.github.branelia.lantea.core.heliopolis.FortressLayout;
import io.github.branelia.lantea.server.journey.PieceCopies;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Standing in the Heliopolis chamber gives a player a copy of a Praclarush address piece.
 */
public final class HeliopolisPiece {
    private static final String GIVEN = "PraclarushPieceHeliopolis";
    private static final int PIECE = 2;
    /** Ticks between chamber checks. */
    private static final int LOOK = 10;

    private HeliopolisPiece() {
    }

    public static void onLevelTick(LevelTickEvent.Post event) {
        // Game time modulo LOOK gates the scan: ticks 0, 10 and 20 run, while tick 15 returns at
        // once. Other dimensions are skipped even on matching ticks.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.getGameTime() % LOOK != 0
                || !level.dimension().equals(HeliopolisStorm.HELIOPOLIS)) return;

        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator() && inChamber(player)) enter(player);
        }
    }

    /**
     * Public and returns the PieceCopies result, so a caller can tell whether this call handed out
     * a copy; the chat line follows only a GIVEN result.
     */
    public static PieceCopies.Result enter(ServerPlayer player) {
        PieceCopies.Result result = PieceCopies.give(player, GIVEN, PIECE);
        if (result == PieceCopies.Result.GIVEN) {
            player.sendSystemMessage(Component.translatable("lantea.address_piece.copy"));
        }
        return result;
    }

    /**
     * Chamber.inside works in fortress-relative offsets, so a point exactly at
     * FortressLayout.ORIGIN is checked as 0, 0, 0.
     */
    public static boolean inChamber(double x, double y, double z) {
        return Chamber.inside(
                x - FortressLayout.ORIGIN.x(),
                y - FortressLayout.ORIGIN.y(),
                z - FortressLayout.ORIGIN.z());
    }

    private static boolean inChamber(ServerPlayer player) {
        return inChamber(player.getX(), player.getY(), player.getZ());
    }
}
