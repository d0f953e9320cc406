/*
 * Tests, against a started server, that a copper power cable line carries a ZPM adapter's energy
 * to a control chair, and that a cable block drops itself only when mined with a pickaxe. Each
 * test builds its blocks in the overworld and drives a player through his game mode as a click
 * would. It then checks block entity state or dropped items, and clears the area in a finally
 * block so later tests find it as it was.
 */
package io.github.branelia.lantea.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.blockentity.ZpmAdapterBlockEntity;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/**
 * J28 power cables: a ZPM adapter's bottom port feeds a cable line whose far end charges a control chair; a cable, made
 * like the iron block, is harvested with a pickaxe only.
 */
class PowerCableJobTest {

    @Test
    void aCableLineCarriesAnAdaptersEnergyToTheChairAtItsOtherEnd() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos floor = new BlockPos(24000, 69, 6000);
        // The stone floor runs from -3 to +5 in x and -3 to +3 in z around floor, a 9 by 7 patch,
        // so the chair's spot and the cables four blocks east all lie inside it.
        for (BlockPos p : BlockPos.betweenClosed(floor.offset(-3, 0, -3), floor.offset(5, 0, 3))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        }
        // The sitter stands at z - 2.5, on the floor's north part, away from the block above floor
        // where the chair goes.
        ServerPlayer sitter = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "CableChairSitter"));
        sitter.setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() - 2.5);
        level.addFreshEntity(sitter);
        try {
            ItemStack chairItem = new ItemStack(LanteaItems.CONTROL_CHAIR.get());
            sitter.setItemInHand(InteractionHand.MAIN_HAND, chairItem);
            // The chair item is used on floor's top face as a right-click would be, so the chair
            // lands at floor.above(); the cast below needs that block entity to exist there.
            sitter.gameMode.useItemOn(sitter, level, chairItem, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
            ControlChairBlockEntity chair = (ControlChairBlockEntity) level.getBlockEntity(floor.above());
            assertNotNull(chair);
            // The line runs under the chair's middle and out east, where an adapter stands on its end.
            for (int x = 0; x <= 4; x++) level.setBlock(floor.east(x), LanteaBlocks.COPPER_POWER_CABLE.get().defaultBlockState(), 3);
            // The adapter stands on the last cable, floor.east(4), so the cable meets its bottom
            // face; placing the block creates the block entity that then receives a zero point
            // module.
            BlockPos adapterPos = floor.east(4).above();
            level.setBlock(adapterPos, LanteaBlocks.ZPM_ADAPTER.get().defaultBlockState(), 3);
            ((ZpmAdapterBlockEntity) level.getBlockEntity(adapterPos)).insert(new ItemStack(LanteaItems.ZERO_POINT_MODULE.get()));

            // The gene strength is set before the empty-handed click on the chair, and the click
            // aims one block above the chair's axis point; isPassenger then shows the sitter
            // mounted.
            AncientGenes.setStrength(sitter, 100);
            sitter.gameMode.useItemOn(sitter, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(chair.axis().add(0, 1, 0), Direction.UP, chair.getBlockPos(), false));
            assertTrue(sitter.isPassenger());
            // Eighty ticks give the energy time to pass from the adapter through the five cables
            // into the chair; the check needs only a stored amount above zero, not a set value.
            start.tick(80);
            assertTrue(chair.capacitorStored() > 0, "the chair is charged through the cable");
            assertTrue(chair.awake());
        } finally {
            // The sitter is dismounted before he is discarded, and the air sweep reaches three
            // blocks above the floor, so it removes the chair, cables, adapter and floor together.
            sitter.stopRiding();
            sitter.discard();
            for (BlockPos p : BlockPos.betweenClosed(floor.offset(-3, 0, -3), floor.offset(5, 3, 3))) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    @Test
    void aCableMinedByHandDropsNothingAndWithAPickaxeItself() {
        ServerPlayer miner = TestStart.joined(86000.5, 100, 80000.5, 0);
        ServerLevel level = miner.serverLevel();
        BlockPos byHand = new BlockPos(86000, 101, 80002);
        BlockPos withPickaxe = byHand.east();
        level.setBlock(byHand, LanteaBlocks.COPPER_POWER_CABLE.get().defaultBlockState(), 3);
        level.setBlock(withPickaxe, LanteaBlocks.COPPER_POWER_CABLE.get().defaultBlockState(), 3);
        // The search box is byHand's block grown by 3 each way, 7 blocks on a side, so it also
        // covers withPickaxe one block east and sees drops from both.
        AABB around = new AABB(byHand).inflate(3);
        try {
            miner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // destroyBlock mines through the player's game mode, so the held tool decides the
            // drop; with an empty hand the cable still breaks but no item entity appears.
            miner.gameMode.destroyBlock(byHand);
            assertTrue(level.getBlockState(byHand).isAir());
            assertTrue(level.getEntitiesOfClass(ItemEntity.class, around).isEmpty(), "a cable needs a pickaxe to drop");

            miner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
            miner.gameMode.destroyBlock(withPickaxe);
            List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, around);
            // Exactly one item: the hand-mined cable spawned none, so this one must come from the
            // pickaxe-mined cable.
            assertEquals(1, dropped.size());
            assertTrue(dropped.get(0).getItem().is(LanteaItems.COPPER_POWER_CABLE.get()));
        } finally {
            miner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Items are discarded and both blocks cleared even after a failed assertion, so no
            // dropped cable is left for a later test.
            level.getEntitiesOfClass(ItemEntity.class, around).forEach(ItemEntity::discard);
            level.setBlock(byHand, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(withPickaxe, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
