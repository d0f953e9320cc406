/*
 * Tests the address card two ways. First, AddressCardC2S requests go to the server as a
 * FakePlayer, and the notes stored on the held card are checked, followed by the copy recipe.
 * Second, the real card screen is opened on the client and driven by mouse and keys. Rows are
 * clicked at positions worked out from the screen's private panel origin. A rename is started on
 * the third row, the first row is removed while the name is typed, and the name must stay with its
 * address.
 */
package io.github.branelia.lantea.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.client.screen.AddressCardScreen;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressNotes;
import io.github.branelia.lantea.network.packet.AddressCardC2S;
import io.github.branelia.lantea.network.packet.AddressCardC2S.Action;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J39 the address card: the book screen's requests (add, refuse a duplicate, rename, remove) and the copy recipe. */
class AddressCardJobTest {

    /**
     * Points both NetworkRegistry.setClient suppliers at the player for this one send. The finally
     * block sets them back to null even if sending throws, so no later send runs with this player
     * still set.
     */
    private static void send(ServerPlayer from, AddressCardC2S request) {
        NetworkRegistry.setClient(() -> from, () -> from);
        try {
            PacketDistributor.sendToServer(request);
        } finally {
            NetworkRegistry.setClient(() -> null, () -> null);
        }
    }

    @Test
    void theCardKeepsNamedAddressesAndPaperCopiesIt() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "CardWriter"));
        player.setPos(26500.5, 80, 2500.5);
        // Added with addFreshEntity rather than through the player list, and discarded in the
        // finally block.
        level.addFreshEntity(player);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.ADDRESS_CARD.get()));
            ItemStack planet = GateAddressItem.of(LanteaItems.GATE_ADDRESS.get(), "abydos");
            // The card's address in text form, as the server writes it for "abydos" in this level.
            // orElseThrow fails the test if no address is written.
            String abydos = AddressCodec.format(GateAddressItem.written(level, GateAddressItem.planet(planet).orElseThrow()).orElseThrow());

            // Text that is not an address is sent first; the size check below (one entry after
            // three adds) shows it added nothing.
            send(player, new AddressCardC2S(false, Action.ADD, 0, "not an address"));
            send(player, new AddressCardC2S(false, Action.ADD, 0, abydos));
            // The same address a second time is refused, and the last chat line must carry the
            // duplicate key.
            send(player, new AddressCardC2S(false, Action.ADD, 0, abydos));
            var told = player.receivedMessages();
            assertEquals("lantea.address_card.duplicate", ((TranslatableContents) told.get(told.size() - 1).message().getContents()).getKey());
            send(player, new AddressCardC2S(false, Action.RENAME, 0, "Abydos"));
            // Read from the main-hand stack again after the requests, giving one entry with the
            // new label and the formatted address unchanged.
            var notes = AddressCardItem.notes(player.getMainHandItem());
            assertEquals(1, notes.size());
            assertEquals("Abydos", notes.entries().get(0).label());
            assertEquals(abydos, AddressCodec.format(notes.entries().get(0).address()));

            // A card and one sheet of paper craft a copy; the card itself comes back.
            ItemStack card = player.getMainHandItem();
            // A 2x1 grid: the card on the left, one paper on the right.
            CraftingInput grid = CraftingInput.of(2, 1, List.of(card, new ItemStack(Items.PAPER)));
            // The id lantea:address_card_copy is passed as the last-used recipe, which is tried
            // first. orElseThrow fails if no recipe matches the grid.
            var recipe = start.server().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, level,
                    ResourceLocation.fromNamespaceAndPath("lantea", "address_card_copy")).orElseThrow().value();
            ItemStack copy = recipe.assemble(grid, level.registryAccess());
            assertEquals(notes.entries(), AddressCardItem.notes(copy).entries());
            // Slot 0 of the remaining items is an address card, so crafting hands the card back
            // along with the copy.
            assertTrue(recipe.getRemainingItems(grid).get(0).is(LanteaItems.ADDRESS_CARD.get()));

            start.tick(20);
            // Removing index 0 takes out the only entry, leaving the card's notes empty.
            send(player, new AddressCardC2S(false, Action.REMOVE, 0, ""));
            assertTrue(AddressCardItem.notes(player.getMainHandItem()).isEmpty());
        } finally {
            player.discard();
        }
    }

    /** The left mouse button pressed and let go on the card screen's row: its label (-1) or its button (0 copy, 1 rename, 2 remove). */
    private static void clickRow(AddressCardScreen screen, int row, int button) throws ReflectiveOperationException {
        // Reads the private panelX and panelY by reflection, so renaming either field makes this
        // throw NoSuchFieldException.
        int[] panel = new int[2];
        String[] names = {"panelX", "panelY"};
        for (int i = 0; i < 2; i++) {
            var field = AddressCardScreen.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            panel[i] = field.getInt(screen);
        }
        // The panel's header is 30 high and its rows 22; the three 40-wide buttons, 3 apart, end 8 short of its right edge.
        double x = button < 0 ? panel[0] + 50 : panel[0] + 320 - 8 - 3 * 40 - 2 * 3 + button * 43 + 20;
        // Row middle: header 30, rows 22 high, +11, so row 2 is at panelY + 85.
        double y = panel[1] + 30 + row * 22 + 11;
        // A press then a release of button 0, the left mouse button, at the same point.
        Minecraft.getInstance().mouseClick(x, y, 0, true);
        Minecraft.getInstance().mouseClick(x, y, 0, false);
    }

    @Test
    void aNameTypedOnTheCardScreenStaysWithItsAddressWhenAnEarlierRowIsRemoved() throws Exception {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        TestStart.ground(level, 26600.5, 80, 2500.5);
        ServerPlayer player = TestStart.joined(26600.5, 80, 2500.5, 0);
        Minecraft minecraft = Minecraft.getInstance();
        // Three distinct Milky Way addresses, all with blank labels.
        var first = AddressCodec.parse("mw:01-02-03-04-05-06");
        var second = AddressCodec.parse("mw:07-08-09-10-11-12");
        var third = AddressCodec.parse("mw:13-14-15-16-17-18");
        ItemStack card = new ItemStack(LanteaItems.ADDRESS_CARD.get());
        AddressCardItem.setNotes(card, AddressNotes.of(List.of(new AddressNotes.Entry(first, ""),
                new AddressNotes.Entry(second, ""), new AddressNotes.Entry(third, ""))));
        player.setItemInHand(InteractionHand.MAIN_HAND, card);
        try {
            start.tick(2);
            // Aimed 5 blocks above his eyes rather than at a block; the next line fails unless the
            // card's screen is what opened.
            TestStart.click(player.getEyePosition().add(0, 5, 0), 1);
            AddressCardScreen screen = assertInstanceOf(AddressCardScreen.class, minecraft.screen);
            // Row 2's rename button, then its label to focus it, then "Home" typed one character
            // at a time.
            clickRow(screen, 2, 1);
            clickRow(screen, 2, -1);
            for (char c : "Home".toCharArray()) minecraft.keyboardHandler.charTyped(0L, c, 0);
            // While the name is typed, the first row goes.
            clickRow(screen, 0, 2);
            start.tick(2);
            // Enter ends the edit after the first row's removal has gone through.
            TestStart.press(InputConstants.KEY_RETURN);
            start.tick(2);

            var entries = AddressCardItem.notes(player.getMainHandItem()).entries();
            // The first row is gone, and "Home" sits with the third address, now at index 1, not
            // with whichever row took its old index.
            assertEquals(List.of(new AddressNotes.Entry(second, ""), new AddressNotes.Entry(third, "Home")), entries);
        } finally {
            // Closes the screen and empties his hand even when an assertion fails.
            minecraft.setScreen(null);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
