package io.github.branelia.lantea.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.network.packet.AddressCardC2S;
import io.github.branelia.lantea.network.packet.AddressCardC2S.Action;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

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
        level.addFreshEntity(player);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.ADDRESS_CARD.get()));
            ItemStack planet = GateAddressItem.of(LanteaItems.GATE_ADDRESS.get(), "abydos");
            String abydos = AddressCodec.format(GateAddressItem.written(level, GateAddressItem.planet(planet).orElseThrow()).orElseThrow());

            send(player, new AddressCardC2S(false, Action.ADD, 0, "not an address"));
            send(player, new AddressCardC2S(false, Action.ADD, 0, abydos));
            send(player, new AddressCardC2S(false, Action.ADD, 0, abydos));
            var told = player.receivedMessages();
            assertEquals("lantea.address_card.duplicate", ((TranslatableContents) told.get(told.size() - 1).message().getContents()).getKey());
            send(player, new AddressCardC2S(false, Action.RENAME, 0, "Abydos"));
            var notes = AddressCardItem.notes(player.getMainHandItem());
            assertEquals(1, notes.size());
            assertEquals("Abydos", notes.entries().get(0).label());
            assertEquals(abydos, AddressCodec.format(notes.entries().get(0).address()));

            // A card and one sheet of paper craft a copy; the card itself comes back.
            ItemStack card = player.getMainHandItem();
            CraftingInput grid = CraftingInput.of(2, 1, List.of(card, new ItemStack(Items.PAPER)));
            var recipe = start.server().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, level,
                    ResourceLocation.fromNamespaceAndPath("lantea", "address_card_copy")).orElseThrow().value();
            ItemStack copy = recipe.assemble(grid, level.registryAccess());
            assertEquals(notes.entries(), AddressCardItem.notes(copy).entries());
            assertTrue(recipe.getRemainingItems(grid).get(0).is(LanteaItems.ADDRESS_CARD.get()));

            start.tick(20);
            send(player, new AddressCardC2S(false, Action.REMOVE, 0, ""));
            assertTrue(AddressCardItem.notes(player.getMainHandItem()).isEmpty());
        } finally {
            player.discard();
        }
    }
}
