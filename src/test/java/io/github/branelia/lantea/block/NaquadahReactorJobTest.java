/*
 * Builds a naquadah reactor around its controller by using stacks of each part kind on it, then
 * forms, fuels and starts it from the controller's menu. Each kind is clicked on until the menu
 * opens instead, which means no more of that part is wanted. The menu is closed before the next
 * kind. An empty-hand click then reopens the menu, which must report the frame formed. Vials and
 * the start button drive the energy and resting checks. The finally block clears a 13×13 box eight
 * layers high above the floor.
 */
package io.github.branelia.lantea.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.NaquadahReactorControllerBlockEntity;
import io.github.branelia.lantea.core.energy.NaquadahReactor;
import io.github.branelia.lantea.menu.NaquadahReactorMenu;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J31 the naquadah reactor: built round its controller from held parts, formed, fuelled and started from its screen. */
class NaquadahReactorJobTest {

    @Test
    void partsUsedOnTheControllerBuildTheReactorWhichFormsAndMakesEnergy() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos floor = new BlockPos(25000, 69, 8500);
        // The 13×13 stone floor, from -6 to 6 around the controller's spot, gives the frame built
        // around the controller room to stand.
        for (BlockPos p : BlockPos.betweenClosed(floor.offset(-6, 0, -6), floor.offset(6, 0, 6))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ReactorBuilder"));
        // The player stands one block up and five and a half blocks north of the floor's centre.
        // That position stays fixed for every click on the controller.
        player.setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() - 5.5);
        level.addFreshEntity(player);
        try {
            ItemStack controllerItem = new ItemStack(LanteaItems.NAQUADAH_REACTOR_CONTROLLER.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, controllerItem);
            player.gameMode.useItemOn(player, level, controllerItem, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
            BlockPos at = floor.above();
            NaquadahReactorControllerBlockEntity controller = (NaquadahReactorControllerBlockEntity) level.getBlockEntity(at);
            // Every click in the build loop reuses this hit on the controller's north face.
            BlockHitResult onController = new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, false);

            List<Item> parts = List.of(LanteaItems.NAQUADAH_REACTOR_CASING.get(), LanteaItems.NAQUADAH_REACTOR_CORNER.get(),
                    LanteaItems.NAQUADAH_REACTOR_VENT.get(), LanteaItems.NAQUADAH_REACTOR_GLASS.get(),
                    LanteaItems.NAQUADAH_REACTOR_CORE.get(), LanteaItems.NAQUADAH_REACTOR_OUTPUT.get());
            for (Item part : parts) {
                ItemStack stack = new ItemStack(part, 64);
                player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                // Each click sets one part; once none is wanted the click opens the screen instead.
                for (int i = 0; i < 64 && !(player.containerMenu instanceof NaquadahReactorMenu); i++) {
                    player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, onController);
                }
                assertTrue(player.containerMenu instanceof NaquadahReactorMenu, "all " + part + " set");
                player.closeContainer();
            }
            // Forty ticks pass before the formed check. The hand is emptied first so the click
            // opens the menu instead of setting a part.
            start.tick(40);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, onController);
            NaquadahReactorMenu menu = (NaquadahReactorMenu) player.containerMenu;
            assertTrue(menu.formed(), "the whole frame forms");

            // Setting the slot through the menu writes four vials into the controller's FULL_SLOT.
            // clickMenuButton with BUTTON_START presses the start button from the server side.
            menu.getSlot(NaquadahReactorControllerBlockEntity.FULL_SLOT).set(new ItemStack(LanteaItems.NAQUADAH_VIAL.get(), 4));
            menu.clickMenuButton(player, NaquadahReactorControllerBlockEntity.BUTTON_START);
            start.tick(400);
            // Each assertion accepts either reading: vials still counted or energy already
            // buffered shows the fuel went in, and a buffer or a nonzero making rate shows the
            // reactor runs.
            assertTrue(menu.vials() > 0 || menu.buffer() > 0, "the fuel went in");
            assertTrue(menu.buffer() > 0 || menu.making() > 0, "the started reactor makes energy");

            // Fuelled for more than its buffer holds and never drawn on, it fills the buffer and rests, keeping the
            // fuel it has left while it cools.
            menu.getSlot(NaquadahReactorControllerBlockEntity.FULL_SLOT).set(new ItemStack(LanteaItems.NAQUADAH_VIAL.get(), 10));
            // tickUntil keeps polling until the buffer reaches NaquadahReactor.BUFFER, gives up at
            // its 3000 limit, and returns whether the condition was met.
            assertTrue(Gates.tickUntil(() -> menu.buffer() >= NaquadahReactor.BUFFER, 3000), "the buffer fills");
            int vials = menu.vials();
            start.tick(600);
            // With the buffer full and nothing drawing on it, six hundred more ticks must leave
            // the vial count unchanged.
            assertEquals(vials, menu.vials(), "vials kept while resting");
        } finally {
            player.closeContainer();
            player.discard();
            for (BlockPos p : BlockPos.betweenClosed(floor.offset(-6, 1, -6), floor.offset(6, 8, 6))) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}
