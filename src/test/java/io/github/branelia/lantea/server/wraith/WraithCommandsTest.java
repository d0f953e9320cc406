/*
 * Tests the wraith commands and a necklace drop. Arming the overworld a second time must report
 * that it is raided already, and striking an item frame that holds the necklace must drop the
 * necklace. A cull must fail without a gate within 128 blocks; once a gate stands, it must send
 * raiding darts out near that gate. A cull from the joined client near a gate, with three still
 * townsfolk in front of it, must have a dart's beam take one of them. Each test removes the
 * entities and blocks it made.
 */
package io.github.branelia.lantea.server.wraith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.dematerializer.DartBeams;
import io.github.branelia.lantea.entity.AthosianEntity;
import io.github.branelia.lantea.jumper.CraftTesting;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.structure.StargateStructureService;
import io.github.branelia.lantea.server.structure.StargateWholeBuild;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/**
 * J75-J76: arming a world for raids, the necklace torn from its frame, and an operator's cull sending darts through the
 * nearest gate, whose beams take the townsfolk at the camp.
 */
class WraithCommandsTest {

    @Test
    void armingTwiceSaysTheWorldIsRaidedAlready() {
        FakePlayer operator = CraftTesting.player(31400.5, 100, 10.5, 0, 0);
        CraftTesting.command(operator, "/lantea wraith arm");
        assertTrue(RaidCalendar.isArmed(CraftTesting.overworld()));
        // The second arm must print exactly this one line.
        assertEquals(List.of("This world is raided already"), CraftTesting.command(operator, "/lantea wraith arm"));
        operator.discard();
    }

    @Test
    void aTornFrameDropsTheNecklace() {
        ServerLevel level = CraftTesting.overworld();
        ItemFrame frame = new ItemFrame(level, new BlockPos(61000, 100, 61000), Direction.SOUTH);
        frame.setItem(new ItemStack(LanteaItems.ATHOSIAN_NECKLACE.get()));
        level.addFreshEntity(frame);
        // Two blocks south of the frame with yaw 180, the player faces north at it.
        FakePlayer player = CraftTesting.player(61000.5, 100, 61002.5, 180, 0);
        player.attack(frame);
        // The drops are read straight after the attack, within 2 blocks of the frame.
        List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(frame.getPos()).inflate(2));
        try {
            assertTrue(frame.getItem().isEmpty());
            assertEquals(1, dropped.size());
            assertTrue(dropped.get(0).getItem().is(LanteaItems.ATHOSIAN_NECKLACE.get()));
        } finally {
            dropped.forEach(ItemEntity::discard);
            frame.discard();
            player.discard();
        }
    }

    @Test
    void aCullWantsAGateNearAndSendsDartsThroughIt() {
        ServerLevel level = CraftTesting.overworld();
        FakePlayer operator = CraftTesting.player(31600.5, 100, 300.5, 0, 0);
        // The operator is at z 300.5 and no gate stands yet, so the first cull must fail with this
        // message.
        assertEquals(List.of("No gate within 128 blocks"), CraftTesting.command(operator, "/lantea wraith cull"));

        BlockPos gate = new BlockPos(31600, 100, 250);
        // The gate goes 50.5 blocks north of the operator, inside the 128-block reach; three ticks
        // pass before its controller is read.
        StargateWholeBuild.setDown(level, gate, Direction.SOUTH, GateKind.MILKY_WAY);
        TestStart.server().tick(3);
        GateController controller = ((StargateControllerBlockEntity) level.getBlockEntity(gate)).controller();
        try {
            List<String> said = CraftTesting.command(operator, "/lantea wraith cull");
            assertEquals(List.of("Wraith raid on the gate at 31600 100 250"), said);
            assertTrue(WraithRaids.raiding(controller.gateId()));
            boolean came = false;
            // Polls one tick at a time, up to 3000 ticks, and stops as soon as a raiding dart is
            // within 96 blocks of the gate.
            for (int i = 0; i < 3000 && !came; i++) {
                TestStart.server().tick(1);
                came = !level.getEntitiesOfClass(WraithDart.class, new AABB(gate).inflate(96), WraithDart::raiding).isEmpty();
            }
            assertTrue(came, "darts came through the gate: " + controller.state());
        } finally {
            // Darts within 256 blocks are discarded whether they are raiding or not.
            level.getEntitiesOfClass(WraithDart.class, new AABB(gate).inflate(256)).forEach(WraithDart::discard);
            // Each part offset of the Milky Way pattern is turned into a world position for a
            // south-facing gate at this spot and set to air, which removes the whole structure.
            for (var offset : MilkyWayStargatePattern.parts().keySet())
                level.setBlock(StargateStructureService.worldPosition(gate, Direction.SOUTH, offset), Blocks.AIR.defaultBlockState(), 3);
            operator.discard();
        }
    }

    @Test
    void theDartsOfACullBeamUpTheTownsfolkAtTheCamp() {
        ServerLevel level = CraftTesting.overworld();
        ServerPlayer operator = TestStart.joined(86000.5, 100, 80044.5, 0);
        BlockPos gate = new BlockPos(86000, 100, 80040);
        Gates.setDown(level, gate, Direction.SOUTH, GateKind.MILKY_WAY);
        // No town here: the raid sweeps a camp 48 blocks before the gate, on the ground, where three townsfolk stand still.
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, 86000, 80088);
        List<AthosianEntity> folk = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            AthosianEntity one = LanteaEntities.ATHOSIAN.get().create(level);
            // The three stand at x 85998.5, 86000.5 and 86002.5, two blocks apart around the
            // gate's x.
            one.moveTo(85998.5 + 2 * i, ground, 80088.5, 0, 0);
            // With no AI they stay where they were placed.
            one.setNoAi(true);
            level.addFreshEntity(one);
            folk.add(one);
        }
        GateController controller = Gates.controller(level, gate);
        try {
            Minecraft.getInstance().player.connection.sendCommand("lantea wraith cull");
            assertTrue(WraithRaids.raiding(controller.gateId()));
            // Waits up to 1200 ticks for any dart of this raid to hold something in its beam.
            assertTrue(Gates.tickUntil(() -> WraithRaids.darts(controller.gateId()).stream().anyMatch(dart -> DartBeams.held(dart) > 0), 1200),
                "a dart's beam took someone");
            // At least one of the three townsfolk must have been removed.
            assertTrue(folk.stream().anyMatch(AthosianEntity::isRemoved));
        } finally {
            // The raid is stopped before its darts and townsfolk are discarded.
            WraithRaids.stop(level.getServer(), controller.gateId());
            level.getEntitiesOfClass(WraithDart.class, new AABB(gate).inflate(256)).forEach(WraithDart::discard);
            level.getEntitiesOfClass(AthosianEntity.class, new AABB(gate).inflate(256)).forEach(AthosianEntity::discard);
            Gates.clear(level, gate, Direction.SOUTH);
            TestStart.joined(0.5, 64, 0.5, 0); // back at the spawn, away from the chunks the darts loaded
        }
    }
}
