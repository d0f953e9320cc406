/*
 * Covers how a jumper protects and carries people. A seated crew member takes no thrown damage
 * from an outsider and cannot be targeted until the ramp is lowered. A joined player builds a
 * stone stair, climbs onto the roof and is moved along when the hull moves. A fake player's walk
 * is stopped by the hull's collision. A player who logs out while standing in the cabin is put
 * back in it, including when the ship is re-created under the same UUID. The movement cases drive
 * the real client's key mappings together with server ticks, and each case releases keys and
 * discards its entities in finally.
 */
package io.github.branelia.lantea.jumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.entity.AthosianEntity;
import io.github.branelia.lantea.registry.LanteaEntities;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J69: those aboard are sheltered from outside blows and hunters, ride along on its roof, and are put back aboard when they come back. */
class JumperShelterTest {

    /**
     * Protection holds while the ramp is up and ends once it is lowered.
     */
    @Test
    void theCrewIsShelteredFromOutsideBlowsAndHiddenFromHuntersWhileTheRampIsUp() {
        ServerLevel level = CraftTesting.overworld();
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(32200.5, 100, 10.5, 180, 0);
        level.addFreshEntity(jumper);
        FakePlayer crew = CraftTesting.player(32200.5, 100, 10.5, 180, 0);
        // The crew member takes seat 1.
        jumper.sit(crew, 1);
        AthosianEntity outsider = LanteaEntities.ATHOSIAN.get().create(level);
        // With no AI, the outsider only does what the case calls on it.
        outsider.setNoAi(true);
        outsider.moveTo(32206.5, 100, 10.5, 90, 0);
        level.addFreshEntity(outsider);
        try {
            float health = crew.getHealth();
            crew.hurt(level.damageSources().thrown(outsider, outsider), 4);
            // Equal health means the 4 points of thrown damage from the outsider were cancelled.
            assertEquals(health, crew.getHealth());
            outsider.setTarget(crew);
            // setTarget leaves the target null while the ramp is up.
            assertNull(outsider.getTarget(), "hidden while the ramp is up");
            jumper.setRampDown(true);
            outsider.setTarget(crew);
            // Once the ramp is down, the same call keeps the crew member as the target.
            assertSame(crew, outsider.getTarget());
        } finally {
            crew.stopRiding();
            crew.discard();
            outsider.discard();
            jumper.discard();
        }
    }

    /**
     * The client walks and jumps up a stair built from clicks, then rides on the roof as the
     * server moves the hull.
     */
    @Test
    void theJoinedPlayerClimbsOntoTheRoofByBlocksHeSetsAndIsCarriedWhenTheJumperMoves() {
        ServerLevel level = CraftTesting.overworld();
        // A 17 by 19 stone floor at y 99 under both the jumper and the player gives ground to walk
        // on and to build against.
        for (int x = 32394; x <= 32410; x++) for (int z = 2; z <= 20; z++) level.setBlock(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), 3);
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(32400.5, 100, 10.5, 180, 0);
        level.addFreshEntity(jumper);
        // Beside the hull, facing it (-x), stone in hand.
        ServerPlayer player = TestStart.joined(32407.5, 100, 10.5, 90);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE, 64));
        LocalPlayer client = Minecraft.getInstance().player;
        KeyMapping forward = Minecraft.getInstance().options.keyUp;
        KeyMapping jump = Minecraft.getInstance().options.keyJump;
        try {
            // Two ticks let the joined client settle before it clicks.
            TestStart.server().tick(2);
            // He sets a stair of stone against the hull, each block on the top face of the one below, the far ones first.
            for (double[] top : new double[][] {{32403.5, 100}, {32403.5, 101}, {32404.5, 100}, {32404.5, 101}, {32405.5, 100}})
                TestStart.click(new Vec3(top[0], top[1], 10.5), 1);
            // The block at y 101 above x 32404 shows that the second layer of the stair was
            // placed.
            assertTrue(level.getBlockState(new BlockPos(32404, 101, 10)).is(Blocks.STONE), "the stair is set");
            // Yaw 90 with level pitch points the client along -x, toward the hull.
            client.setYRot(90);
            client.setXRot(0);
            // Walking into the stair's foot, a block high, stops him.
            forward.setDown(true);
            // Fifteen ticks of walking is enough to reach the foot of the stair.
            TestStart.server().tick(15);
            // The stair's foot block spans x 32405 to 32406. x above 32406.2 with y still about
            // 100 means he is pressed against it without having stepped up.
            assertTrue(client.horizontalCollision && client.getX() > 32406.2 && client.getY() < 100.01, "stopped: " + client.position());
            // Jumping, he climbs the stair onto the roof.
            jump.setDown(true);
            // Standing on ground above y 102.5 and west of x 32402.5, past the stair's top column
            // at 32403, means he is on the roof. The limit is 80 ticks.
            assertTrue(Gates.tickUntil(() -> client.onGround() && client.getY() > 102.5 && client.getX() < 32402.5, 80), "on the roof: " + client.position());
            forward.setDown(false);
            jump.setDown(false);
            TestStart.server().tick(10);
            // A player only just come is not taken along (JumperCarry): his client's player has been here ten seconds.
            while (client.tickCount < 200) TestStart.server().tick(1);
            // The server-side position is taken only once the client's player has lived 200 ticks.
            Vec3 before = player.position();
            // The jumper moves two blocks along -z: he rides along on its roof.
            for (int i = 0; i < 20; i++) {
                // Twenty steps of 0.1, one per tick, move the hull 2 blocks along -z.
                jumper.setPos(jumper.getX(), jumper.getY(), jumper.getZ() - 0.1);
                TestStart.server().tick(1);
            }
            // Five more ticks let the last carry step settle.
            TestStart.server().tick(5);
            // He should have moved the same 2 blocks in z, within 0.2.
            assertEquals(before.z - 2.0, player.getZ(), 0.2, "carried: " + player.position());
            // A squared distance below 1e-6 means the client and server positions agree within
            // 0.001 blocks, and he is still on the roof.
            assertTrue(client.distanceToSqr(player) < 1.0E-6 && client.getY() > 102.5, client.position().toString());
        } finally {
            forward.setDown(false);
            jump.setDown(false);
            // The stone is taken back, and one tick passes before the jumper is discarded.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            TestStart.server().tick(1);
            jumper.discard();
        }
    }

    /**
     * Collision against the hull of a parked jumper.
     */
    @Test
    void aPlayerWalkingIntoAParkedJumperIsStoppedByItsHull() {
        ServerLevel level = CraftTesting.overworld();
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(-47300.5, 100, 2950.5, 180, 0);
        level.addFreshEntity(jumper);
        // The walker starts 10 blocks west of the jumper at yaw -90, facing +x.
        FakePlayer walker = CraftTesting.player(-47310.5, 100, 2950.5, -90, 0);
        try {
            // Forty moves of 0.5 add up to 20 blocks, far enough to pass right through the jumper
            // if nothing stopped him.
            for (int i = 0; i < 40; i++) walker.move(MoverType.SELF, new Vec3(0.5, 0, 0));
            // He must have moved past x -47308 yet stayed more than one block short of the
            // jumper's centre.
            assertTrue(walker.getX() > -47308 && walker.getX() < jumper.getX() - 1, "stopped at the hull: " + walker.getX());
            assertTrue(walker.horizontalCollision);
        } finally {
            walker.discard();
            jumper.discard();
        }
    }

    /**
     * A player who logs out standing in the cabin is placed back there when he logs in again.
     */
    @Test
    void aPlayerWhoLeavesStandingInTheCabinIsPutBackThereOnComingBack() {
        ServerLevel level = CraftTesting.overworld();
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(32300.5, 100, 10.5, 180, 0);
        level.addFreshEntity(jumper);
        // A FakePlayer with its own profile, joined through the player list so that logging out
        // and in goes through the usual path.
        FakePlayer crew = new FakePlayer(level, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "aboard"));
        // Standing in the cabin 2 blocks from the hull's centre in z, at y 101.08.
        crew.moveTo(32300.5, 101.08, 12.5, 180, 0);
        var players = TestStart.server().server().getPlayerList();
        players.placeNewPlayer(crew);
        // Created before try so that finally can discard it whatever happens.
        PuddleJumper back = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        try {
            // The player must count as inside before he leaves, or the rest proves nothing.
            assertTrue(jumper.isInside(crew));
            // Removing him from the player list is his logout.
            players.remove(crew);
            // Back in the world somewhere else, as a save without the ship's motion would put them.
            crew.moveTo(32340.5, 100, 10.5, 0, 0);
            players.placeNewPlayer(crew);
            // Allows up to 40 ticks for him to be put back aboard.
            for (int i = 0; i < 40 && !jumper.isInside(crew); i++) TestStart.server().tick(1);
            assertTrue(jumper.isInside(crew), crew.position().toString());
            // z 12.5 is the exact spot in the cabin where he stood.
            assertEquals(12.5, crew.getZ(), 0.01);

            // He leaves again; the jumper is not there when he comes back, and he leaves again before it is.
            players.remove(crew);
            // With the jumper gone, his next join finds no ship to be put into.
            jumper.discard();
            crew.moveTo(32340.5, 100, 10.5, 0, 0);
            players.placeNewPlayer(crew);
            TestStart.server().tick(5);
            // He leaves again before the ship exists.
            players.remove(crew);
            // The new hull takes the old UUID, so it counts as the same ship.
            back.setUUID(jumper.getUUID());
            back.moveTo(32300.5, 100, 10.5, 180, 0);
            level.addFreshEntity(back);
            // This join happens with the ship present again.
            players.placeNewPlayer(crew);
            for (int i = 0; i < 40 && !back.isInside(crew); i++) TestStart.server().tick(1);
            assertTrue(back.isInside(crew), crew.position().toString());
            // Even after a join with no ship, he is put back at the same cabin spot.
            assertEquals(12.5, crew.getZ(), 0.01);
        } finally {
            // He is removed only if still listed, since a failure may come between a logout and
            // the next join.
            if (players.getPlayers().contains(crew)) players.remove(crew);
            jumper.discard();
            back.discard();
        }
    }
}
