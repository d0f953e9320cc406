/*
 * Runs four item checks on the game server. A planet card held in slot 0 gets its address written
 * after one player tick. Each plate, shard and tablet part answers one use with exactly one chat
 * line and stays in hand. A dungeon chest opened through the client gives up a shard by
 * shift-click. Desert pyramid archaeology loot hands out tablet parts only while the player still
 * lacks one. Loot rolls are seeded with a chunk index, so a try at the same index always rolls the
 * same way.
 */
package io.github.branelia.lantea.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.journey.JourneyAdvancements;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J40 planet address cards, J41 location plates and shards, shards in a dungeon chest's loot and the sandstone tablet's parts in desert sand's. */
class AddressAndLocatorJobsTest {

    /**
     * Builds a FakePlayer with a random UUID in the overworld at (26000.5, 80, 1500.5) and places
     * it through the player list. The card and plate tests both use it, so both stand at that same
     * spot, and each caller removes its player itself.
     */
    private static ServerPlayer join(String name) {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.setPos(26000.5, 80, 1500.5);
        start.server().getPlayerList().placeNewPlayer(player);
        return player;
    }

    @Test
    void aCarriedPlanetCardHasTheServerWriteItsAddress() {
        // The server handle is only needed here to remove the player at the end.
        StandInLauncher start = TestStart.server();
        ServerPlayer player = join("CardCarrier");
        // The card names the planet "abydos" but starts with no address, which the next line
        // checks, so the later assertion can only pass if the tick wrote it.
        ItemStack card = GateAddressItem.of(LanteaItems.GATE_ADDRESS.get(), "abydos");
        assertTrue(GateAddressItem.address(card).isEmpty());
        player.getInventory().setItem(0, card);
        player.tick();
        // Slot 0 is read again rather than the local card, so the check holds whether the tick
        // changed that stack or replaced it.
        var written = GateAddressItem.address(player.getInventory().getItem(0));
        assertTrue(written.isPresent(), "J40: the server writes the planet's address on a carried card");
        // The written address must equal what GateAddressItem.written works out for the card's
        // planet in the player's own level, not just be present.
        assertEquals(GateAddressItem.written(player.serverLevel(), GateAddressItem.planet(card).orElseThrow()), written);
        start.server().getPlayerList().remove(player);
    }

    @Test
    void locationPlatesAndShardsAnswerInChat() {
        StandInLauncher start = TestStart.server();
        ServerPlayer player = join("PlateReader");
        // Eight items are used in turn: the plate, the tablet, the three location shards and the
        // three tablet parts.
        for (var plate : new net.minecraft.world.item.Item[] {LanteaItems.LOCATION_PLATE.get(), LanteaItems.SANDSTONE_TABLET.get(),
                LanteaItems.LOCATION_SHARD_BEARING.get(), LanteaItems.LOCATION_SHARD_DISTANCE.get(), LanteaItems.LOCATION_SHARD_TERRAIN.get(),
                LanteaItems.SANDSTONE_TABLET_BEARING.get(), LanteaItems.SANDSTONE_TABLET_DISTANCE.get(), LanteaItems.SANDSTONE_TABLET_TERRAIN.get()}) {
            // Clearing first makes the size check count only the reply to this one use.
            player.clearReceivedMessages();
            ItemStack stack = new ItemStack(plate);
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND);
            assertEquals(1, player.receivedMessages().size(), "J41: one reading a use");
            String key = ((TranslatableContents) player.receivedMessages().get(0).message().getContents()).getKey();
            // The reply must be the "nothing here" key or any lantea key ending in header,
            // bearing, distance or terrain. A plain-text reply would fail earlier, on the
            // TranslatableContents cast.
            assertTrue(key.equals("lantea.location.nothing_here") || key.matches("lantea\\..*\\.(header|bearing|distance|terrain)"), key);
            // Reading does not consume the item: the main hand must still hold it after the use.
            assertFalse(player.getMainHandItem().isEmpty(), "the plate is kept");
        }
        start.server().getPlayerList().remove(player);
    }

    @Test
    void aDungeonChestOpenedByAPlayerSomewhereHoldsAShardHeTakes() {
        ServerLevel level = TestStart.server().server().overworld();
        ServerPlayer player = TestStart.joined(88000.5, 120, 80000.5, 0);
        Minecraft minecraft = Minecraft.getInstance();
        // Any of the three shard kinds counts as a find.
        var shards = java.util.List.of(LanteaItems.LOCATION_SHARD_BEARING.get(), LanteaItems.LOCATION_SHARD_DISTANCE.get(),
                LanteaItems.LOCATION_SHARD_TERRAIN.get());
        // Stays EMPTY until a shard is taken, and both the loop condition and the final assertion
        // test it.
        ItemStack taken = ItemStack.EMPTY;
        try {
            // The chance is decided once per place (here a chunk); some chunk along the row offers one.
            for (int chunk = 0; chunk < 64 && taken.isEmpty(); chunk++) {
                // Each try puts a chest one chunk (16 blocks) further east, e.g. try 3 at x 88048,
                // with at most 64 tries.
                BlockPos at = new BlockPos(88000 + chunk * 16, 120, 80000);
                // Flag 3 updates neighbours and sends the change to clients. The chest's loot
                // table is then seeded with the try's index, so each chunk rolls differently but
                // repeatably.
                level.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
                ((ChestBlockEntity) level.getBlockEntity(at)).setLootTable(
                        ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace("chests/simple_dungeon")), chunk);
                // The spot is 1.5 blocks north of the chest and one block up, and yaw 0 faces
                // south, so he looks at the chest he is about to click.
                TestStart.ground(level, at.getX() + 0.5, at.getY() + 1, at.getZ() - 1.5);
                player.teleportTo(level, at.getX() + 0.5, at.getY() + 1, at.getZ() - 1.5, 0, 0);
                // His client clicks the chest; its screen opens over the client's own menu, which the server fills.
                TestStart.click(Vec3.atCenterOf(at), 1);
                // Fails unless the click opened a container screen on the client.
                ContainerScreen screen = assertInstanceOf(ContainerScreen.class, minecraft.screen, "the chest's screen opens on his client");
                // In a single chest's menu the first 27 slots are the chest's and the rest are his
                // inventory, so only the chest's own slots are searched.
                for (Slot slot : screen.getMenu().slots.subList(0, 27)) {
                    if (!shards.contains(slot.getItem().getItem())) continue;
                    Item shard = slot.getItem().getItem();
                    // Expected count after the move: what he already carried plus the whole stack
                    // in the slot, e.g. 0 + 1 = 1.
                    int carried = player.getInventory().countItem(shard) + slot.getItem().getCount();
                    // Shift held, he clicks the shard: it moves into his inventory.
                    TestStart.clickSlot(screen, slot, true);
                    assertEquals(carried, player.getInventory().countItem(shard), "J41: the shard shift-clicked out of the chest's screen is in his inventory on the server");
                    // Keeps the inventory's own stack, so the finally block can empty it in place.
                    taken = player.getInventory().getItem(player.getInventory().findSlotMatchingItem(new ItemStack(shard)));
                    // Only the first shard found is taken.
                    break;
                }
                // Escape closes the screen on the client, and one server tick lets the close reach
                // the server before both sides are checked.
                TestStart.press(InputConstants.KEY_ESCAPE);
                TestStart.server().tick(1);
                assertNull(minecraft.screen);
                assertSame(player.inventoryMenu, player.containerMenu, "closed on the server too");
                // The chest is removed so the next try starts from bare ground at a new spot.
                level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            }
            assertFalse(taken.isEmpty(), "J41: a shard turns up in a dungeon chest's loot");
        } finally {
            player.closeContainer();
            // The stack is the one held in his inventory, so zeroing its count takes the shard
            // back out of it.
            taken.setCount(0);
            TestStart.server().tick(1);
        }
    }

    @Test
    void desertSandGivesTheTabletPartsAPlayerLacksAndNoneOnceHeCarriesAll() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        // A plain ServerPlayer, unlike the FakePlayer used by join.
        ServerPlayer player = new ServerPlayer(start.server(), level, new GameProfile(UUID.randomUUID(), "Brusher"));
        player.setPos(90600.5, 80, 80600.5);
        start.server().getPlayerList().placeNewPlayer(player);
        List<Item> parts = List.of(LanteaItems.SANDSTONE_TABLET_BEARING.get(), LanteaItems.SANDSTONE_TABLET_DISTANCE.get(),
                LanteaItems.SANDSTONE_TABLET_TERRAIN.get());
        LootTable sand = LootTable.lookup(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace("archaeology/desert_pyramid")));
        // Declared outside the loop so the second loop carries on from the first chunk the first
        // loop did not brush.
        int chunk = 0;
        try {
            // Each place (here a chunk) is decided once; brushed along a row, the parts turn up, each one he lacks.
            for (; chunk < 64 && !parts.stream().allMatch(part -> JourneyAdvancements.pieceCarried(player, part)); chunk++) {
                for (ItemStack found : brush(sand, player, chunk)) {
                    if (!parts.contains(found.getItem())) continue;
                    // The rule under test: each part rolled must be one he does not carry yet.
                    assertFalse(JourneyAdvancements.pieceCarried(player, found.getItem()), found + " is carried already");
                    player.getInventory().add(found);
                    // The part is added and 20 server ticks run before the next roll is checked.
                    start.tick(20);
                }
            }
            assertTrue(parts.stream().allMatch(part -> JourneyAdvancements.pieceCarried(player, part)), "J41: the tablet's parts turn up in desert sand");
            // Brushes 32 more chunks past where the first loop stopped, e.g. stopped at 5 means
            // chunks 5 to 36, and none of them may give a part.
            for (int more = chunk + 32; chunk < more; chunk++) {
                assertTrue(brush(sand, player, chunk).stream().noneMatch(found -> parts.contains(found.getItem())), "none once all are carried");
            }
        } finally {
            start.server().getPlayerList().remove(player);
        }
    }

    /**
     * Rolls the table once, with the origin moved 16 blocks east per chunk index, the player as
     * the looting entity and the index as the seed, so the same index always gives the same items.
     */
    private static List<ItemStack> brush(LootTable sand, ServerPlayer player, int chunk) {
        return sand.getRandomItems(new LootParams.Builder(player.serverLevel())
                .withParameter(LootContextParams.ORIGIN, new Vec3(90600.5 + chunk * 16, 60.5, 80600.5))
                .withParameter(LootContextParams.THIS_ENTITY, player).create(), chunk);
    }
}
