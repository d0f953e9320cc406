package io.github.branelia.lantea.server.galaxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.core.galaxy.PlanetDays;
import io.github.branelia.lantea.server.athos.AthosClockKeeper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J87: a planet's sky turns with its own day, Athos keeps its own clock once someone has come, and a bed a player sets down sleeps a planet's night away. */
class PlanetClocksTest {

    @Test
    void abydosTurnsByItsLongDayAndAthosRunsShiftedFromEarth() {
        DimensionType abydos = WorldsCommands.level("abydos").dimensionType();
        // Three quarters into Abydos's 36000-tick day is its midnight (an Earth day would be in its morning).
        assertEquals(0.5F, abydos.timeOfDay(27000L), 1.0E-6F);
        assertEquals(3, abydos.moonPhase(3L * PlanetDays.ABYDOS));

        ServerLevel athos = WorldsCommands.level("athos");
        FakePlayer traveller = new FakePlayer(athos, new GameProfile(UUID.randomUUID(), "athos-clock"));
        traveller.setPos(-47300.5, 100, 2900.5);
        TestStart.server().server().getPlayerList().placeNewPlayer(traveller);
        try {
            TestStart.server().tick(1);
            long shift = AthosClockKeeper.shift(athos);
            assertNotEquals(0L, shift);
            assertEquals(TestStart.server().server().overworld().getDayTime() + shift, athos.getDayTime());
        } finally {
            TestStart.server().server().getPlayerList().remove(traveller);
        }
    }

    @Test
    void aBedOnAbydosSleepsThroughAbydossNightToItsSunrise() {
        ServerLevel abydos = WorldsCommands.level("abydos");
        ServerLevel overworld = TestStart.server().server().overworld();
        long before = overworld.getDayTime();
        ServerPlayer player = TestStart.joined(88000.5, 120, 80000.5, 0);
        player.teleportTo(abydos, 88000.5, 120, 80000.5, 0, 0);
        // He stands on the sand and, with a red bed in his hand, right-clicks the sand before him: the bed lies there,
        // its head beyond its foot the way he faces.
        BlockPos.MutableBlockPos ground = new BlockPos.MutableBlockPos(88000, 120, 79999);
        while (abydos.getBlockState(ground).isAir()) ground.move(Direction.DOWN);
        BlockPos foot = ground.above();
        player.teleportTo(abydos, 88000.5, foot.getY(), 80000.5, 180, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.RED_BED));
        try {
            TestStart.click(Vec3.atCenterOf(ground).add(0, 0.4, 0), 1);
            assertEquals(Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH), abydos.getBlockState(foot));
            assertEquals(BedPart.HEAD, abydos.getBlockState(foot.north()).getValue(BedBlock.PART));
            assertTrue(player.getMainHandItem().isEmpty());

            // Abydos's noon while the Earth is at night: no sleep. Abydos's midnight in the Earth's morning: he lies down.
            overworld.setDayTime(45000L);
            TestStart.click(Vec3.atCenterOf(foot), 1);
            assertFalse(player.isSleeping());
            overworld.setDayTime(27000L);
            TestStart.click(Vec3.atCenterOf(foot), 1);
            assertTrue(player.isSleeping() && abydos.getBlockState(foot.north()).getValue(BedBlock.OCCUPIED));

            long sunrise = PlanetDays.nextSunrise(abydos.getDayTime(), PlanetDays.ABYDOS);
            for (int tick = 0; tick < 120 && player.isSleeping(); tick++) TestStart.server().tick(1);
            assertFalse(player.isSleeping());
            assertEquals(sunrise, abydos.getDayTime());
            assertFalse(abydos.getBlockState(foot.north()).getValue(BedBlock.OCCUPIED));
        } finally {
            player.stopSleepInBed(true, true);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            abydos.setBlock(foot, Blocks.AIR.defaultBlockState(), 3);
            abydos.setBlock(foot.north(), Blocks.AIR.defaultBlockState(), 3);
            player.teleportTo(overworld, 88000.5, 120, 80000.5, 0, 0);
            overworld.setDayTime(before);
        }
    }
}
