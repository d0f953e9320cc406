/*
 * Drives the Brotherhood chamber's pedestal trial with a fake tester. chamber builds the chamber
 * and finds its pedestal. aim places the tester so that his straight-down gaze lands on a chosen
 * plate point, and click uses the pedestal with whatever he holds, so the point worked is set by
 * the aim before each click. lay uses aim and click to swap in a chosen square, and test presses
 * the print and keeps clicking until the verdict. One test lays the square that BrotherhoodLock
 * gives for the level's seed and expects the ZPM plate released; the other swaps two corners and
 * expects failure and poison.
 */
package io.github.branelia.lantea.server.brotherhood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.block.BrotherhoodPedestalBlock;
import io.github.branelia.lantea.blockentity.BrotherhoodPedestalBlockEntity;
import io.github.branelia.lantea.blockentity.BrotherhoodZpmPlateBlockEntity;
import io.github.branelia.lantea.core.brotherhood.BrotherhoodLock;
import io.github.branelia.lantea.core.brotherhood.PedestalPlan;
import io.github.branelia.lantea.item.BrotherhoodTileItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/**
 * J99: the chamber's pedestal trial. The tiles are laid on the tilted plate where the player looks; pressing the
 * print and holding on runs the test, which releases the ZPM plate for this world's star square and poisons the
 * tester for any other.
 */
class BrotherhoodTrialTest {

    /**
     * Keeps together what each helper needs: the level, the pedestal's position, its block entity
     * and the tester.
     */
    private record Chamber(ServerLevel level, BlockPos pedestal, BrotherhoodPedestalBlockEntity entity, FakePlayer tester) {}

    private static Chamber chamber(double x) {
        ServerLevel level = TestStart.server().server().overworld();
        // The chamber is built from the point (x, 100, 0.5); its reply names the pedestal after "
        // at " as "x, y, z".
        String said = WorldsCommands.run(level, new Vec3(x, 100, 0.5), "/lantea brotherhood chamber").get(0);
        String[] xyz = said.substring(said.indexOf(" at ") + 4).split(", ");
        BlockPos pedestal = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        FakePlayer tester = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "tester"));
        // The tester is added to the level, unlike a player used only for its hand.
        level.addFreshEntity(tester);
        return new Chamber(level, pedestal, (BrotherhoodPedestalBlockEntity) level.getBlockEntity(pedestal), tester);
    }

    /** Stands the tester 1.5 above the pedestal's base, looking straight down at plate point (u, v). */
    private static void aim(Chamber c, double u, double v) {
        // Looking straight down, v is affine in the eye's depth: two readings near the middle fix it.
        double v0 = PedestalPlan.onPlate(0.5, 1.5, 0.4, 0, -1, 0)[1];
        // Readings at eye depths 0.4 and 0.6 fix the line; interpolating gives the depth for v.
        // For example, with v0 = 0.3 and v1 = 0.7, a target of 0.5 gives ez = 0.4 + 0.2 × 0.5 =
        // 0.5.
        double v1 = PedestalPlan.onPlate(0.5, 1.5, 0.6, 0, -1, 0)[1];
        double ez = 0.4 + 0.2 * (v - v0) / (v1 - v0);
        Direction facing = c.level.getBlockState(c.pedestal).getValue(BrotherhoodPedestalBlock.FACING);
        // u runs along the facing's clockwise side and depth runs against the facing, so both are
        // turned into world x and z offsets from the pedestal's centre.
        Direction right = facing.getClockWise();
        double wx = (u - 0.5) * right.getStepX() + (0.5 - ez) * facing.getStepX();
        double wz = (u - 0.5) * right.getStepZ() + (0.5 - ez) * facing.getStepZ();
        // Subtracting the eye height puts his eyes exactly 1.5 above the pedestal's base, the
        // height the readings above assumed.
        c.tester.setPos(c.pedestal.getX() + 0.5 + wx, c.pedestal.getY() + 1.5 - c.tester.getEyeHeight(), c.pedestal.getZ() + 0.5 + wz);
        // Pitch 90 looks straight down, matching the direction (0, -1, 0) used with onPlate.
        c.tester.setXRot(90);
    }

    private static void click(Chamber c, ItemStack held) {
        c.tester.setItemInHand(InteractionHand.MAIN_HAND, held);
        c.tester.gameMode.useItemOn(c.tester, c.level, held, InteractionHand.MAIN_HAND,
          new BlockHitResult(Vec3.atCenterOf(c.pedestal), Direction.UP, c.pedestal, false));
    }

    /** Lifts the eight loose tiles and lays {@code square} instead (its centre stays the fixed 5). */
    private static void lay(Chamber c, int[] square) {
        List<ItemStack> tiles = new ArrayList<>();
        // Seat 4 is skipped in both loops because the centre tile stays fixed.
        for (int seat = 0; seat < 9; seat++) {
            if (seat == 4) continue;
            aim(c, PedestalPlan.seatU(seat), PedestalPlan.seatV(seat));
            click(c, ItemStack.EMPTY);
            // An empty-handed click on a seat lifts its tile into his hand; the stack in hand is
            // kept before the next click replaces it.
            tiles.add(c.tester.getMainHandItem());
        }
        for (int seat = 0; seat < 9; seat++) {
            if (seat == 4) continue;
            int wanted = square[seat];
            // Each seat takes the lifted tile whose number matches; orElseThrow fails the test if
            // the square asks for a number none of the lifted tiles has.
            ItemStack tile = tiles.stream().filter(t -> BrotherhoodTileItem.number(t) == wanted).findFirst().orElseThrow();
            aim(c, PedestalPlan.seatU(seat), PedestalPlan.seatV(seat));
            click(c, tile);
        }
        // The pedestal's tiles, read in seat order, must equal the square with 5 in the centre.
        assertEquals(List.of(square[0], square[1], square[2], square[3], 5, square[5], square[6], square[7], square[8]),
          java.util.Arrays.stream(c.entity.tiles()).boxed().toList());
    }

    /** Presses the print and keeps touching it until the verdict. */
    private static void test(Chamber c) {
        StandInLauncher start = TestStart.server();
        // The print lies PRINT_OFF along u from the plate's centre at v 0.5.
        aim(c, 0.5 + PedestalPlan.PRINT_OFF, 0.5);
        click(c, ItemStack.EMPTY);
        assertTrue(c.entity.testing());
        // The test runs for up to 1200 ticks; after each tick the print is clicked again while
        // testing goes on, which is the holding on.
        for (int tick = 0; tick < 1200 && c.entity.testing(); tick++) {
            start.tick(1);
            if (c.entity.testing()) click(c, ItemStack.EMPTY);
        }
        // Still testing after 1200 ticks fails here.
        assertFalse(c.entity.testing());
    }

    @Test
    void theWorldsSquareReleasesThePlate() {
        Chamber c = chamber(46500.5);
        // BrotherhoodLock.square gives the star square for this level's seed.
        lay(c, BrotherhoodLock.square(c.level.getSeed()));
        test(c);
        assertTrue(c.entity.passed());
        // plate() gives the position of the ZPM plate this pedestal releases.
        assertTrue(((BrotherhoodZpmPlateBlockEntity) c.level.getBlockEntity(c.entity.plate())).released());
        c.tester.discard();
    }

    @Test
    void anyOtherSquarePunishesTheTester() {
        Chamber c = chamber(46800.5);
        int[] wrong = BrotherhoodLock.square(c.level.getSeed());
        int first = wrong[0];
        // Swapping seats 0 and 2, the top row's two corners, changes the laid square from the
        // level's own.
        wrong[0] = wrong[2];
        wrong[2] = first;
        lay(c, wrong);
        test(c);
        assertFalse(c.entity.passed());
        assertFalse(((BrotherhoodZpmPlateBlockEntity) c.level.getBlockEntity(c.entity.plate())).released());
        assertTrue(c.tester.hasEffect(MobEffects.POISON));
        c.tester.discard();
    }
}
