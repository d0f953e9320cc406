package io.github.branelia.lantea.server.journey;

import io.github.branelia.lantea.item.GateAddressItem;
import io.github.branelia.lantea.item.GateAddressPieceItem;
import io.github.branelia.lantea.registry.LanteaItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Gives a player their own copy of a written address piece, once per flag. */
public final class PieceCopies {

    /** What giving someone their copy came to. */
    public enum Result { GIVEN, ALREADY, NONE }

    private static final String ROOT = "lantea";

    private static final String PRACLARUSH = "lantea:praclarush";

    private PieceCopies() {}

    /**
     * Gives {@code player} their copy of {@code piece} of the Praclarush address, once per {@code flag}.
     *
     * <p>Nothing is given while the address has not been written yet.
     */
    public static Result give(ServerPlayer player, String flag, int piece) {
        // getCompound hands back a new empty tag when the key is absent, and that tag is not
        // attached to its parent, so both levels are put back after the flag is set.
        CompoundTag persisted = player.getPersistentData()
                .getCompound("PlayerPersisted");
        CompoundTag lantea = persisted.getCompound(ROOT);
        if (lantea.getBoolean(flag)) {
            return Result.ALREADY;
        }
        // Checked before the flag is set, so a player who asks before the address is written can
        // still get their copy later.
        if (GateAddressItem.written(player.serverLevel(), PRACLARUSH).isEmpty()) {
            return Result.NONE;
        }
        // The flag is set before the item exists, so each flag gives out at most one copy.
        lantea.putBoolean(flag, true);
        persisted.put(ROOT, lantea);
        player.getPersistentData().put("PlayerPersisted", persisted);
        ItemStack copy = GateAddressPieceItem
                .of(LanteaItems.GATE_ADDRESS_PIECE.get(), "praclarush", piece);
        // A full inventory drops the copy at the player's feet rather than losing it.
        if (!player.getInventory().add(copy)) {
            player.drop(copy, false);
        }
        return Result.GIVEN;
    }
}
