/*
 * Takes a joined player and his client through a death on Nox. He picks a hotbar slot on the
 * client and is moved to Nox, where the choice must hold on both server and client. Then he is
 * given three bread and carried to the camp. A kill through the client's command must leave him
 * dead, not woken by the ritual, with an empty inventory. After the death screen's respawn button
 * is clicked, the new player holds the bread on both sides and still counts as having found the
 * camp.
 */
package io.github.branelia.lantea.server.nox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J95: a kill on Nox is a death the ritual of life does not undo, and the traveller's belongings come back when he respawns. */
class KeptBelongingsTest {

    @Test
    void aTravellerWhoKillsHimselfOnNoxDiesAndGetsHisBelongingsBackOnRespawn() {
        ServerPlayer traveller = TestStart.joined(86000.5, 100, 80000.5, 0);
        Minecraft minecraft = Minecraft.getInstance();
        // Key 3 selects the third hotbar slot, index 2, which is what the selected checks below
        // expect.
        TestStart.press(InputConstants.KEY_3);
        TestStart.server().tick(2);
        ServerLevel nox = WorldsCommands.level("nox");
        traveller.teleportTo(nox, 86000.5, 150, 80000.5, 0, 0);
        TestStart.server().tick(2);
        assertEquals(2, traveller.getInventory().selected, "the hand he chose is kept into the new level");
        assertEquals(2, minecraft.player.getInventory().selected, "on his client too");
        traveller.getInventory().clearContent();
        traveller.getInventory().add(new ItemStack(Items.BREAD, 3));
        // The camp is reached before the death, so the found check after respawn shows that this
        // state outlives it.
        NoxGuides.carriedToCamp(nox, traveller);

        minecraft.player.connection.sendCommand("kill");
        assertTrue(traveller.isDeadOrDying(), "the kill stands");
        assertFalse(RitualOfLife.waking(traveller));
        assertTrue(traveller.getInventory().isEmpty(), "nothing is dropped");

        // His client shows the death screen; he presses its respawn button.
        TestStart.server().tick(1);
        DeathScreen death = assertInstanceOf(DeathScreen.class, minecraft.screen, "the death screen shows");
        // The first Button among the death screen's children is taken as the respawn button; it is
        // pressed and released one pixel inside its corner.
        Button respawn = (Button) death.children().stream().filter(Button.class::isInstance).findFirst().orElseThrow();
        minecraft.mouseClick(respawn.getX() + 1, respawn.getY() + 1, 0, true);
        minecraft.mouseClick(respawn.getX() + 1, respawn.getY() + 1, 0, false);
        TestStart.server().tick(1);

        // Respawning puts a new player object in the player list under the same UUID, so he is
        // looked up again instead of reusing traveller.
        ServerPlayer back = traveller.server.getPlayerList().getPlayer(traveller.getUUID());
        assertNotSame(traveller, back, "respawned");
        assertTrue(back.isAlive());
        assertNull(minecraft.screen, "the death screen is gone");
        assertEquals(3, back.getInventory().countItem(Items.BREAD));
        assertEquals(3, minecraft.player.getInventory().countItem(Items.BREAD), "his client holds them again");
        assertTrue(NoxGuides.found(back), "he has still found the camp");
        // Undoes what the test set: the camp flag, the bread and the slot choice, with key 1 going
        // back to slot index 0.
        back.getPersistentData().remove("lantea:found_nox_camp");
        back.getInventory().clearContent();
        TestStart.press(InputConstants.KEY_1);
        TestStart.server().tick(1);
    }
}
