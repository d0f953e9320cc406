/*
 * Checks that the necklace tooltip on the joined client shows the raid outlook of the player's
 * level. The player moves to athos holding the necklace. The tooltip line must first match
 * RaidCalendar's current outlook for athos, must read tonight after the arm command, and must read
 * none after the player joins again.
 */
package io.github.branelia.lantea.server.wraith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.wraith.RaidOutlook;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.WorldsCommands;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

/** J77: players are sent their world's raid outlook, which the necklace's tooltip then shows on their client. */
class RaidOutlookSyncTest {

    /** The outlook line of the tooltip of the necklace in the joined client's hand, or null for none. */
    private static Component necklaceLine() {
        // The tooltip is built on the client, so it shows only what has reached the client; the
        // first line whose key has the outlook prefix is returned.
        Minecraft client = Minecraft.getInstance();
        assertTrue(client.player.getMainHandItem().is(LanteaItems.ATHOSIAN_NECKLACE.get()));
        List<Component> lines = client.player.getMainHandItem()
                .getTooltipLines(Item.TooltipContext.of(client.level), client.player, TooltipFlag.NORMAL);
        return lines.stream().filter(line -> key(line).startsWith("lantea.wraith.outlook.")).findFirst().orElse(null);
    }

    private static String key(Component line) {
        // A null or non-translatable line yields an empty key, which never matches the outlook
        // prefix.
        return line != null && line.getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }

    @Test
    void aPlayerOnAthosIsToldTonightOnceAthosIsArmedAndOneOnEarthIsToldNone() {
        var start = TestStart.server();
        ServerLevel athos = WorldsCommands.level("athos");
        ServerPlayer player = TestStart.joined(60500.5, 100, 500.5, 0);
        player.teleportTo(athos, 60500.5, 100, 500.5, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.ATHOSIAN_NECKLACE.get()));
        // 20 ticks pass so the server's state can reach the client before the tooltip is read.
        start.tick(20);
        Component line = necklaceLine();
        // When no outlook line is shown, the expected value must be null.
        assertEquals(RaidCalendar.outlook(athos).line(), line == null ? null : key(line));

        // The command is sent from the client as the joined player.
        Minecraft.getInstance().player.connection.sendCommand("lantea wraith arm");
        start.tick(20);
        assertEquals(RaidOutlook.TONIGHT, RaidCalendar.outlook(athos));
        line = necklaceLine();
        assertEquals("lantea.wraith.outlook.tonight", key(line));
        assertEquals("The Wraith will come tonight", line.getString());

        // Joining again puts the player at these coordinates without the teleport to athos; the
        // tooltip must then show none.
        TestStart.joined(60500.5, 100, 500.5, 0);
        start.tick(20);
        try {
            assertEquals("lantea.wraith.outlook.none", key(necklaceLine()));
        } finally {
            // The hand is emptied in finally so later tests with the joined player do not start
            // holding the necklace.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
