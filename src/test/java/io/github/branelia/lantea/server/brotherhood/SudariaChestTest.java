/*
 * Drives a joined player through finding the chest on the Sudaria level. It locates the chest's
 * column and lifts the player above it, then ticks the server until the chest is laid. It digs the
 * block on the lid, opens the chest, shift-clicks every filled map into the inventory, and checks
 * that the map has an id and a Brotherhood name. The finally block closes the menu, strips filled
 * maps from the inventory and sends the player back to the overworld, so other tests find him as
 * he joined.
 */
package io.github.branelia.lantea.server.brotherhood;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.core.brotherhood.CryptSite;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** J99: the chest buried on Sudaria, dug out and opened by a player, gives him the map to the Brotherhood's crypt. */
class SudariaChestTest {

    @Test
    void theBuriedChestDugOutAndOpenedGivesTheMapToTheCrypt() {
        ServerLevel sudaria = WorldsCommands.level("sudaria");
        ServerPlayer player = TestStart.joined(88000.5, 120, 80000.5, 0);
        // The spot gives only a column (x and z), because the chest's height is not known until it
        // is laid; that is why the player is first placed at a fixed height of 150.
        CryptSite.Column spot = SudariaChest.spot(sudaria, PlanetSites.of(sudaria)).orElseThrow();
        player.teleportTo(sudaria, spot.x() + 0.5, 150, spot.z() + 0.5, 0, 0);
        try {
            // The chest is laid once its spot ticks round the player.
            for (int i = 0; i < 10 && SudariaChest.laidAt(PlanetSites.of(sudaria)).isEmpty(); i++) TestStart.server().tick(20);
            // The loop allows at most 10 rounds of 20 ticks, 200 ticks in all; if the chest is
            // still not laid, orElseThrow fails the test here.
            BlockPos chest = SudariaChest.laidAt(PlanetSites.of(sudaria)).orElseThrow();
            // Two blocks above the chest puts the player over the earth on its lid, with both that
            // block and the chest in reach.
            player.teleportTo(sudaria, chest.getX() + 0.5, chest.getY() + 2, chest.getZ() + 0.5, 0, 0);
            // The earth on its lid is dug away; then it opens, and the map is taken out.
            player.gameMode.destroyBlock(chest.above());
            // A vanilla chest will not open under a solid block, so the dig must come first. The
            // use is an empty main hand on the chest's centre with the UP face, as a right click
            // on the lid.
            player.gameMode.useItemOn(player, sudaria, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(chest), Direction.UP, chest, false));
            // The cast throws if the use opened no chest menu.
            ChestMenu menu = (ChestMenu) player.containerMenu;
            // A single chest's menu holds its 27 slots first (0 to 26), and the player's inventory
            // comes after them. A quick move on a map slot sends that map into the inventory.
            for (int slot = 0; slot < 27; slot++) {
                if (menu.getSlot(slot).getItem().is(Items.FILLED_MAP)) menu.clicked(slot, 0, ClickType.QUICK_MOVE, player);
            }
            ItemStack map = player.getInventory().items.stream().filter(stack -> stack.is(Items.FILLED_MAP)).findFirst().orElseThrow();
            assertNotNull(map.get(DataComponents.MAP_ID));
            // The hover name is matched on its translation key, and the full name is given as the
            // failure message.
            assertTrue(map.getHoverName().getString().contains("filled_map.lantea.brotherhood"), map.getHoverName().getString());
        } finally {
            player.closeContainer();
            // Taking the maps away keeps a later run's findFirst from picking up a map left over
            // from this one.
            player.getInventory().items.replaceAll(stack -> stack.is(Items.FILLED_MAP) ? ItemStack.EMPTY : stack);
            player.teleportTo(TestStart.server().server().overworld(), 88000.5, 120, 80000.5, 0, 0);
        }
    }
}
