/*
 * Checks the journey advancements tied to the three Praclarush address pieces. In the first test a
 * fake player carries pieces 1 and 2, which must finish the piece advancement but not the address
 * one; piece 3 then finishes both, and exactly one address chat line is sent. The second test
 * joins a client player with all three pieces and clicks the address advancement in the
 * advancements screen. The clipboard must then hold the value of the click event on the
 * advancement's description.
 */
package io.github.branelia.lantea.server.journey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.item.GateAddressPieceItem;
import io.github.branelia.lantea.registry.LanteaItems;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J104: carrying the Praclarush address pieces fills the journey's advancements, and the last one tells the address. */
class PraclarushPiecesTest {

    /**
     * Looks up the advancement by id on the player's server and asks for the player's progress on
     * it; getOrStartProgress gives a fresh, unfinished progress when none exists, so an unearned
     * advancement reads false.
     */
    private static boolean done(FakePlayer player, net.minecraft.resources.ResourceLocation id) {
        AdvancementHolder holder = player.server.getAdvancements().get(id);
        return player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /**
     * Counts the received messages whose contents are a translation with the address key, so the
     * count shows how many times the address was told.
     */
    private static long addressLines(FakePlayer player) {
        return player.receivedMessages().stream().map(Player.ReceivedMessage::message).map(Component::getContents)
          .filter(contents -> contents instanceof TranslatableContents t && t.getKey().equals("lantea.journey.praclarush_address.chat"))
          .count();
    }

    @Test
    void carryingAllThreePiecesRevealsTheAddressOnce() {
        var start = TestStart.server();
        ServerLevel overworld = start.server().overworld();
        FakePlayer player = new FakePlayer(overworld, new GameProfile(UUID.randomUUID(), "pieces"));
        player.setPos(47000.5, 100, 0.5);
        overworld.addFreshEntity(player);
        Item piece = LanteaItems.GATE_ADDRESS_PIECE.get();

        player.getInventory().add(GateAddressPieceItem.of(piece, "praclarush", 1));
        player.getInventory().add(GateAddressPieceItem.of(piece, "praclarush", 2));
        // Only pieces 1 and 2 are carried here, so after these ticks the piece advancement must be
        // done while the address one stays open.
        start.tick(40);
        assertTrue(done(player, JourneyAdvancements.PRACLARUSH_PIECE));
        assertFalse(done(player, JourneyAdvancements.PRACLARUSH_ADDRESS));

        player.getInventory().add(GateAddressPieceItem.of(piece, "praclarush", 3));
        start.tick(60);
        assertTrue(done(player, JourneyAdvancements.PRACLARUSH_PIECES));
        assertTrue(done(player, JourneyAdvancements.PRACLARUSH_ADDRESS));
        // One line after 60 ticks with all three pieces shows the address is told once, not on
        // every tick.
        assertEquals(1, addressLines(player));
        player.discard();
    }

    /** J104: the address advancement his, a click on it in the advancements screen puts the address on his clipboard. */
    @Test
    void clickingTheAddressAdvancementInTheAdvancementsScreenCopiesTheAddress() throws ReflectiveOperationException {
        var start = TestStart.server();
        ServerLevel overworld = start.server().overworld();
        TestStart.ground(overworld, 47100.5, 100, 0.5);
        // Unlike the fake player above, this joined player has a connected client, which the
        // screen and clipboard checks need.
        ServerPlayer player = TestStart.joined(47100.5, 100, 0.5, 0);
        Item piece = LanteaItems.GATE_ADDRESS_PIECE.get();
        for (int n = 1; n <= 3; n++) player.getInventory().add(GateAddressPieceItem.of(piece, "praclarush", n));
        start.tick(25);
        Minecraft minecraft = Minecraft.getInstance();
        try {
            // Presses whatever key the client's options bind to advancements; the tick that
            // follows lets the client open the screen.
            TestStart.press(minecraft.options.keyAdvancements.getKey().getValue());
            start.tick(1);
            AdvancementsScreen screen = assertInstanceOf(AdvancementsScreen.class, minecraft.screen, "the advancements key opens the screen");
            AdvancementWidget widget = screen.getAdvancementWidget(minecraft.player.connection.getAdvancements().get(JourneyAdvancements.PRACLARUSH_ADDRESS));
            // The mouse goes to the middle of the widget, where the screen's window and the scroll of its tab show it.
            int x = (screen.width - 252) / 2 + 9 + (int) scroll(screen, "scrollX") + widget.getX() + 13;
            // Like x, this centres the window: on a screen 240 high, (240 - 140) / 2 puts the
            // window's top at 50, and from there it adds 18, the tab's vertical scroll, the
            // widget's y and 13.
            int y = (screen.height - 140) / 2 + 18 + (int) scroll(screen, "scrollY") + widget.getY() + 13;
            // The x and y above are GUI coordinates, but the mouse handler's position is in window
            // pixels, so each is multiplied by the GUI scale; at scale 2, x 100 becomes pixel 200.
            double scale = minecraft.getWindow().getGuiScale();
            minecraft.mouseHandler.setPosition(x * scale, y * scale);
            start.tick(1);
            minecraft.mouseClick(x, y, 0, true);
            minecraft.mouseClick(x, y, 0, false);

            // The expected address is read from the server's copy of the advancement: the value of
            // the click event on its description, which must start with mw: and equal the
            // clipboard.
            String written = start.server().getAdvancements().get(JourneyAdvancements.PRACLARUSH_ADDRESS).value().display().orElseThrow()
              .getDescription().getStyle().getClickEvent().getValue();
            assertTrue(written.startsWith("mw:"), written);
            assertEquals(written, minecraft.keyboardHandler.getClipboard());
        } finally {
            // Runs even when an assertion fails, closing the screen and emptying the joined
            // player's inventory.
            minecraft.setScreen(null);
            player.getInventory().clearContent();
        }
    }

    /**
     * Reads a private field of the advancements screen by name through reflection; a missing name
     * throws and fails the test.
     */
    private static double scroll(AdvancementsScreen screen, String name) throws ReflectiveOperationException {
        Field field = AdvancementsScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getDouble(screen);
    }
}
