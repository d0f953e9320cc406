/*
 * Builds a Milky Way gate from its frame item through a fake builder's clicks and follows the
 * cages' progress. The frame item, used on top of a stone block, sets cages in the gate's pattern
 * with the controller's cage at the base. use() puts a stack in hand and clicks the cage's south
 * face. The controller cage is fed step by step, and a chevron cage is finished from its listed
 * materials. Then every cell is handed its whole part, and after the take-down delay the base must
 * hold an assembled controller.
 */
package io.github.branelia.lantea.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.GateFrameBlockEntity;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.core.structure.StargateStructurePart;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.structure.StargateStructureService;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J2 building a gate from material cages: the frame goes up, materials (vanilla ones too) fill a cage step by step, finished cages become the gate. */
class GateFrameBlockTest {

    @Test
    void aFrameFilledCageByCageBecomesAnAssembledGate() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos ground = new BlockPos(12200, 64, 100);
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        BlockPos base = ground.above();
        FakePlayer builder = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "builder"));
        builder.moveTo(base.getX() + 0.5, base.getY(), base.getZ() + 4.5, 180.0F, 0.0F);
        level.getServer().getPlayerList().placeNewPlayer(builder);

        ItemStack frame = new ItemStack(LanteaItems.MILKY_WAY_GATE_FRAME.get());
        builder.setItemInHand(InteractionHand.MAIN_HAND, frame);
        // The hit is on the top face of the stone, so the frame's base cage lands one block up, at
        // base.
        builder.gameMode.useItemOn(builder, level, frame, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false));
        assertTrue(level.getBlockState(base).is(LanteaBlocks.GATE_FRAME_CAGE.get()), level.getBlockState(base).toString());

        // The controller's cage takes naquadah ingots for its first step, and only as many as it misses.
        GateFrameBlockEntity controllerCage = (GateFrameBlockEntity) level.getBlockEntity(base);
        ItemStack ingots = new ItemStack(LanteaItems.NAQUADAH_INGOT.get(), 10);
        // The player offers ten ingots and seven are left, so the first step took the 3 it was
        // missing and reached step 1.
        use(builder, level, base, ingots);
        assertEquals(1, controllerCage.progress().step());
        assertEquals(7, ingots.getCount());
        assertFalse(controllerCage.finished());
        // Its second step takes a vanilla redstone block, through the loader's #c:storage_blocks/redstone.
        for (ItemStack material : List.of(new ItemStack(LanteaItems.NAQUADAH_PLATE.get()),
                new ItemStack(LanteaItems.NAQUADAH_NUGGET.get()), new ItemStack(Items.REDSTONE_BLOCK))) use(builder, level, base, material);
        assertEquals(2, controllerCage.progress().step());

        // A chevron's cage is finished with vanilla gold ingots, stained glass and glowstone dust.
        BlockPos chevron = MilkyWayStargatePattern.parts().entrySet().stream().filter(e -> e.getValue() == StargateStructurePart.CHEVRON)
                .map(e -> StargateStructureService.worldPosition(base, Direction.SOUTH, e.getKey())).findFirst().orElseThrow();
        for (ItemStack material : List.of(new ItemStack(LanteaItems.TITANIUM_PLATE.get(), 2), new ItemStack(LanteaItems.NAQUADAH_INGOT.get()),
                new ItemStack(Items.GOLD_INGOT, 2), new ItemStack(Items.RED_STAINED_GLASS), new ItemStack(Items.GLOWSTONE_DUST))) use(builder, level, chevron, material);
        assertTrue(((GateFrameBlockEntity) level.getBlockEntity(chevron)).finished());

        // Each cage handed its whole part is finished; the last one sets the gate down.
        for (var cell : MilkyWayStargatePattern.parts().entrySet()) {
            BlockPos at = StargateStructureService.worldPosition(base, Direction.SOUTH, cell.getKey());
            use(builder, level, at, GateFrameBlock.wholePart(GateKind.MILKY_WAY, cell.getValue()));
        }
        // The cages are taken down over TAKE_DOWN_TICKS. Five extra ticks give room before the
        // base is checked for the assembled controller.
        TestStart.server().tick(GateFrameBlock.TAKE_DOWN_TICKS + 5);
        assertTrue(level.getBlockState(base).is(LanteaBlocks.STARGATE_CONTROLLER.get()), level.getBlockState(base).toString());
        assertTrue(level.getBlockState(base).getValue(StargateControllerBlock.ASSEMBLED));
        // The stack of exactly 3 ingots matches what the controller's first step consumed.
        assertTrue(builder.getInventory().contains(s -> s.is(LanteaItems.NAQUADAH_INGOT.get()) && s.getCount() == 3),
                "the laid ingots came back when the cage was handed its whole part");
        level.getServer().getPlayerList().remove(builder);
        Gates.clear(level, base, Direction.SOUTH);
    }

    /**
     * Package-private, so other tests in this package can use it too. It clicks the block's centre
     * on its south face with the given stack in the main hand.
     */
    static void use(FakePlayer player, ServerLevel level, BlockPos at, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.SOUTH, at, false));
    }
}
