package io.github.branelia.lantea.server.nox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J95: a kill on Nox is a death the ritual of life does not undo, and the traveller's belongings come back when he respawns. */
class KeptBelongingsTest {

    @Test
    void aTravellerWhoKillsHimselfOnNoxDiesAndGetsHisBelongingsBackOnRespawn() {
        ServerPlayer traveller = TestStart.joined(86000.5, 100, 80000.5, 0);
        ServerLevel nox = WorldsCommands.level("nox");
        traveller.teleportTo(nox, 86000.5, 150, 80000.5, 0, 0);
        TestStart.server().tick(2);
        traveller.getInventory().clearContent();
        traveller.getInventory().add(new ItemStack(Items.BREAD, 3));

        Minecraft.getInstance().player.connection.sendCommand("kill");
        assertTrue(traveller.isDeadOrDying(), "the kill stands");
        assertFalse(RitualOfLife.waking(traveller));
        assertTrue(traveller.getInventory().isEmpty(), "nothing is dropped");

        ServerPlayer back = traveller.server.getPlayerList().respawn(traveller, false, Entity.RemovalReason.KILLED);
        assertEquals(3, back.getInventory().countItem(Items.BREAD));
        back.getInventory().clearContent();
    }
}
