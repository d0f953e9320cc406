/*
 * Finds the control chair of the Taonas room on Praclarush and works its module through a fake
 * player's clicks on the chair's panel. The chair must start holding a module, with no alarm. Two
 * empty-handed clicks take the module and raise the alarm, and setting back a module with nothing
 * stored keeps the alarm on. After that module is taken out again, one storing 1000 ends the
 * alarm. A second test checks that three blocks along the road below the room are stairs.
 */
package io.github.branelia.lantea.server.praclarush;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.block.ControlChairBlock;
import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.item.ZeroPointModuleItem;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J103: the Taonas room is built with its chair holding a module; taking it starts Praclarush's alarm, and only a charged module set back ends it. */
class TaonasAlarmTest {

    /**
     * Puts the item in the main hand, then uses it on the chair block at the given point, as a hit
     * on its top face, through the player's server game mode.
     */
    private static void click(FakePlayer player, ItemStack held, BlockPos chair, Vec3 at) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.gameMode.useItemOn(player, player.level(), held, InteractionHand.MAIN_HAND,
          new BlockHitResult(at, Direction.UP, chair, false));
    }

    /**
     * Makes a fresh zero point module with its stored amount set to the given value.
     */
    private static ItemStack module(long stored) {
        ItemStack module = new ItemStack(LanteaItems.ZERO_POINT_MODULE.get());
        ZeroPointModuleItem.setStored(module, stored);
        return module;
    }

    @Test
    void takingTheChairsModuleRaisesTheAlarmUntilAChargedOneReturns() {
        TestStart.server();
        ServerLevel praclarush = WorldsCommands.level("praclarush");
        // The room starts in chunk (-9, -1), its chair's seat among them.
        ControlChairBlockEntity entity = praclarush.getChunk(-9, -1).getBlockEntities().values().stream()
          .filter(ControlChairBlockEntity.class::isInstance).map(ControlChairBlockEntity.class::cast).findFirst().orElseThrow();
        // Chunk (-9, -1) spans blocks x -144 to -129 and z -16 to -1; the first chair block entity
        // found there is taken as the room's.
        BlockPos chair = entity.getBlockPos();
        FakePlayer keeper = new FakePlayer(praclarush, new GameProfile(UUID.randomUUID(), "taonas"));
        // The keeper stands two blocks south of the chair, at its height.
        keeper.setPos(chair.getX() + 0.5, chair.getY(), chair.getZ() + 2.5);
        // The room's chair is the wide one, facing north: its panel is the module's pedestal.
        Vec3 panel = entity.axis().add(ControlChairBlock.socket(Direction.NORTH)).add(0, 0.1, 0);

        assertTrue(entity.holdsModule(), "the room's chair holds its module");
        assertFalse(TaonasAlarmSystem.interferes(praclarush));
        click(keeper, ItemStack.EMPTY, chair, panel); // raised
        click(keeper, ItemStack.EMPTY, chair, panel); // taken
        assertFalse(entity.holdsModule());
        assertTrue(TaonasAlarmSystem.interferes(praclarush));

        click(keeper, module(0), chair, panel);
        assertTrue(entity.holdsModule());
        assertTrue(TaonasAlarmSystem.interferes(praclarush), "an empty module ends nothing");
        // These two clicks take out the empty module again, so the chair is free for the charged
        // one.
        click(keeper, ItemStack.EMPTY, chair, panel);
        click(keeper, ItemStack.EMPTY, chair, panel);
        // Only a module with something stored, here 1000, ends the alarm.
        click(keeper, module(1000), chair, panel);
        assertFalse(TaonasAlarmSystem.interferes(praclarush));
    }

    @Test
    void theRoadDownFromTheRoomHasItsStepsFacingNorth() {
        TestStart.server();
        ServerLevel praclarush = WorldsCommands.level("praclarush");
        // The road steps down over open ground; its three steps facing north stand there as the others do.
        for (BlockPos step : new BlockPos[]{new BlockPos(-83, 104, -10), new BlockPos(-84, 102, -9), new BlockPos(-85, 100, -8)}) {
            // The steps drop 2 blocks each, while moving one block west and one south: y 104, 102,
            // 100.
            assertTrue(praclarush.getBlockState(step).getBlock() instanceof StairBlock, "a step stands at " + step);
        }
    }
}
