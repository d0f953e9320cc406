/*
 * Tests the handheld GDO's code flow and the operator's code injection on the overworld. A stone
 * floor is laid and a player joined on it, and the GDO is taken in hand by a hotbar key on the
 * client. A sneaking use then reports, through the key of the last translatable message, first no
 * code, then no gate after a code is typed on the client screen, then no wormhole once a gate kit
 * is placed. The `/lantea gdo receive` replies are checked at the same stages, and once a gate
 * stands the injected code is recorded on the GDO. The finally block empties the hand, selects
 * slot one again and clears the space above the floor.
 */
package io.github.branelia.lantea.server.gdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.client.screen.GdoScreen;
import io.github.branelia.lantea.item.GdoItem;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

/** J37 setting and sending a GDO code, J38 the operator's code injection. */
class GdoJobsTest {

    /**
     * Runs a command as the player at permission level 4. It returns only the chat messages that
     * arrived during that command, found by slicing the received list from its size before the
     * call. Messages are turned into plain strings, so replies are compared as their displayed
     * text.
     */
    private static List<String> asPlayer(ServerPlayer player, String command) {
        int before = player.receivedMessages().size();
        player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4), command);
        List<String> said = new ArrayList<>();
        player.receivedMessages().subList(before, player.receivedMessages().size()).forEach(m -> said.add(m.message().getString()));
        return said;
    }

    /**
     * Reads the key of the newest message; it throws if that message is not translatable, or if
     * none has arrived.
     */
    private static String lastKey(ServerPlayer player) {
        var told = player.receivedMessages();
        return ((TranslatableContents) told.get(told.size() - 1).message().getContents()).getKey();
    }

    @Test
    void aCodeSetOnTheGdoIsRefusedWithoutAWormholeAndAnInjectedCodeIsHeard() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos floor = new BlockPos(22000, 69, 7000);
        // A 13 by 13 stone floor, from -6 to +6 on both axes around the centre.
        for (BlockPos p : BlockPos.betweenClosed(floor.offset(-6, 0, -6), floor.offset(6, 0, 6))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        }
        // The player stands on the floor's north edge, yaw 0 facing south toward its centre.
        ServerPlayer player = TestStart.joined(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() - 5.5, 0);
        Minecraft minecraft = Minecraft.getInstance();
        try {
            // J37: the GDO given into his fourth hotbar slot is taken in hand by its number key, on the server too.
            ItemStack gdo = new ItemStack(LanteaItems.GDO.get());
            // Index 3 is the fourth hotbar slot, the one the 4 key selects.
            player.getInventory().setItem(3, gdo);
            TestStart.press(InputConstants.KEY_4);
            // Two ticks let the client's slot change reach the server; assertSame then checks that
            // the very stack given is held.
            start.tick(2);
            assertSame(gdo, player.getMainHandItem());
            // Sneaking makes the use send the code rather than open the screen; with no code set,
            // it reports that.
            player.setShiftKeyDown(true);
            player.gameMode.useItem(player, level, gdo, InteractionHand.MAIN_HAND);
            assertEquals("lantea.gdo.no_code", lastKey(player));
            player.setShiftKeyDown(false);

            // The GDO given on the server is in the client's hand too; used there, it opens the code screen, whose code is set on closing.
            TestStart.click(player.getEyePosition().add(0, 5, 0), 1);
            assertEquals(LanteaItems.GDO.get(), minecraft.player.getMainHandItem().getItem());
            assertInstanceOf(GdoScreen.class, minecraft.screen);
            // Each digit is sent to the open screen as a typed character.
            for (char digit : "1234".toCharArray()) minecraft.keyboardHandler.charTyped(0, digit, 0);
            TestStart.press(InputConstants.KEY_ESCAPE);
            assertNull(minecraft.screen);
            assertEquals("1234", GdoItem.code(player.getMainHandItem()));
            player.setShiftKeyDown(true);
            player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            assertEquals("lantea.gdo.no_gate", lastKey(player));
            // Compared as text because asPlayer returns displayed strings.
            assertTrue(asPlayer(player, "/lantea gdo receive 4321").contains("No gate within 24 blocks"));

            ItemStack kit = new ItemStack(LanteaItems.MILKY_WAY_STARGATE.get());
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.MAIN_HAND, kit);
            // The hit is on the top face of the floor's centre block, so the kit builds its gate
            // there.
            player.gameMode.useItemOn(player, level, kit, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
            player.setItemInHand(InteractionHand.MAIN_HAND, gdo);
            // Five ticks for the placed gate to be set up before the GDO is used near it.
            start.tick(5);

            player.setShiftKeyDown(true);
            player.gameMode.useItem(player, level, gdo, InteractionHand.MAIN_HAND);
            assertEquals("lantea.gdo.no_wormhole", lastKey(player), "J37: a gate, but no outgoing wormhole");
            // The letter in 12a4 makes the command refuse the code.
            assertTrue(asPlayer(player, "/lantea gdo receive 12a4").contains("A code is 4 to 8 digits"));
            assertEquals(List.of("The nearest gate received code 4321"), asPlayer(player, "/lantea gdo receive 4321"));
            // The first entry of the GDO's heard list holds the injected code.
            assertEquals("4321", GdoItem.heard(player.getMainHandItem()).get(0).code(), "J38: the GDO near the gate hears it");
        } finally {
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            TestStart.press(InputConstants.KEY_1);
            start.tick(2);
            // Only the cells from 1 to 8 above the floor are cleared, where the gate stood; the
            // floor stays.
            for (BlockPos p : BlockPos.betweenClosed(floor.offset(-6, 1, -6), floor.offset(6, 8, 6))) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}
