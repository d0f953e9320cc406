package io.github.branelia.lantea.server.arkhan;

import io.github.branelia.lantea.server.journey.PieceCopies;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Hands out the stela's address piece to a player who reads it.
 */
public final class StelaGift {
    /** Index of the address piece the stela gives. */
    private static final int PIECE = 3;

    /**
     * This key is separate from the map room's, so the two pieces are counted apart.
     */
    private static final String GIVEN = "PraclarushPieceStela";

    private StelaGift() {
    }

    /** Give the reader their piece, once. Returns whether it was given this time. */
    public static boolean offer(ServerPlayer player) {
        // A repeat, or any result other than GIVEN, stays silent and returns false.
        if (PieceCopies.give(player, GIVEN, PIECE) != PieceCopies.Result.GIVEN) {
            return false;
        }
        player.sendSystemMessage(Component.translatable("lantea.stela.piece"));
        return true;
    }
}
