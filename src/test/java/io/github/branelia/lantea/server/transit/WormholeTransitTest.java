/*
 * Two end-to-end transit tests between two south-facing Milky Way gates 300 blocks apart. The
 * first uses fake players and an item. A traveller walked into the front of the dialing gate is
 * held and unharmed, comes out in front of the far gate and can be hurt again. A diamond makes the
 * same trip, a player entering from the back dies, and the link then closes by itself. The second
 * test uses the joined client player: the forward key walks him into the horizon, and after
 * release the test checks that client and server agree on his position and facing at the far gate.
 */
package io.github.branelia.lantea.server.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J22 travel through a wormhole (held unharmed, things carried, the one-way rule), J21 auto-close once everyone is through. */
class WormholeTransitTest {

    @Test
    void aTravellerComesOutOfTheFarGateTheWrongWayKillsAndTheGateThenShuts() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(10600, 65, 100);
        BlockPos b = new BlockPos(10600, 65, 400);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, b, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.poweredDhd(level, a.south(5), false);
        GateController from = Gates.controller(level, a);
        Gates.dial(a, Gates.address(level, b));
        assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
        TestStart.server().tick(60); // the kawoosh is over

        FakePlayer traveller = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "traveller"));
        // Two blocks south of a is in front of it, since the gates face south.
        traveller.moveTo(a.getX() + 0.5, a.getY() + 2, a.getZ() + 2.0);
        level.getServer().getPlayerList().placeNewPlayer(traveller);
        // The last argument says whether the entity enters from the front: true here, false for
        // the wrong-way player below.
        Gates.walkThrough(traveller, a, true);
        assertTrue(InTransit.held(traveller), "held in the wormhole");
        // Health is read before a 5-point generic hit so the next check can show the hit had no
        // effect.
        float health = traveller.getHealth();
        traveller.hurt(level.damageSources().generic(), 5.0F);
        assertEquals(health, traveller.getHealth(), "no harm comes to the held");
        // Done once he is within 8 blocks of b's centre and no longer held, with a limit of 400
        // ticks.
        assertTrue(Gates.tickUntil(() -> traveller.distanceToSqr(b.getCenter()) < 8 * 8 && !InTransit.held(traveller), 400),
                traveller.position().toString());
        // A z greater than b's centre puts him south of the far gate, on its front side.
        assertTrue(traveller.getZ() > b.getZ() + 0.5, "out of the front of the far gate: " + traveller.position());
        traveller.hurt(level.damageSources().generic(), 5.0F);
        // The second hit is compared against the health read before the first hit.
        assertTrue(traveller.getHealth() < health, "out of the wormhole, harm reaches the traveller again");

        // A thing is carried too, and comes out of the far gate.
        ItemEntity thrown = new ItemEntity(level, a.getX() + 0.5, a.getY() + 2, a.getZ() + 2.0, new ItemStack(Items.DIAMOND));
        level.addFreshEntity(thrown);
        Gates.walkThrough(thrown, a, true);
        assertTrue(Gates.tickUntil(() -> level.getEntitiesOfClass(ItemEntity.class, new AABB(b).inflate(6))
                .stream().anyMatch(item -> item.getItem().is(Items.DIAMOND)), 400), "the diamond came through");
        // Diamonds near b are discarded after the check.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(b).inflate(6)).forEach(ItemEntity::discard);

        FakePlayer wrongWay = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "wrong way"));
        // z - 1 places him north of a, behind its horizon.
        wrongWay.moveTo(a.getX() + 0.5, a.getY() + 2, a.getZ() - 1.0);
        level.getServer().getPlayerList().placeNewPlayer(wrongWay);
        Gates.walkThrough(wrongWay, a, false);
        assertFalse(wrongWay.isAlive(), "the back of an outgoing horizon kills");

        // J21: with everyone through and nobody near the dialing gate, it shuts after the quiet time.
        assertTrue(Gates.tickUntil(() -> from.state() == GateState.IDLE, 8 * 20 + 300), from.state().name());
        // The far gate must be idle too.
        assertEquals(GateState.IDLE, Gates.controller(level, b).state());
        level.getServer().getPlayerList().remove(traveller);
        level.getServer().getPlayerList().remove(wrongWay);
        Gates.clear(level, a, Direction.SOUTH);
        Gates.clear(level, b, Direction.SOUTH);
        level.removeBlock(a.south(5), false);
    }

    @Test
    void theJoinedPlayerWalksThroughAndStandsAtTheFarGateOnHisClientToo() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(82500, 100, 80100);
        BlockPos b = new BlockPos(82500, 100, 80400);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, b, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.poweredDhd(level, a.south(5).east(4), false);
        GateController from = Gates.controller(level, a);
        // This is the real client's forward key; pressing it makes the client move the player as a
        // user would.
        KeyMapping forward = Minecraft.getInstance().options.keyUp;
        try {
            Gates.dial(a, Gates.address(level, b));
            assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
            TestStart.server().tick(60); // the kawoosh is over
            // Ground in front of both gates, level with the top of the gate's foot.
            for (BlockPos gate : List.of(a, b))
                for (BlockPos pos : BlockPos.betweenClosed(gate.offset(-3, 0, 1), gate.offset(3, 0, 6))) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            // Facing the horizon from in front, on the ground; the forward key walks him in.
            ServerPlayer player = TestStart.joined(a.getX() + 0.5, a.getY() + 1, a.getZ() + 2.0, 180);
            forward.setDown(true);
            // The key stays down until he is held, for up to 100 ticks, and is released at once so
            // he does not keep walking after arrival.
            assertTrue(Gates.tickUntil(() -> InTransit.held(player), 100), player.position().toString());
            forward.setDown(false);
            // Release at the far gate may take up to 400 ticks.
            assertTrue(Gates.tickUntil(() -> !InTransit.held(player), 400), "released at the far gate");
            // Pushed out of the far gate, he turns west at once and walks: his client moves him, and the server follows.
            LocalPlayer client = Minecraft.getInstance().player;
            double arrivedX = client.getX();
            // A quarter turn is added to the yaw he arrived with; the next checks expect this to
            // move him toward smaller x.
            float west = client.getYRot() + 90.0F;
            client.setYRot(west);
            forward.setDown(true);
            // The key is held for three ticks, then released.
            TestStart.server().tick(3);
            forward.setDown(false);
            // He must have moved more than 0.02 blocks toward smaller x on the client.
            assertTrue(client.getX() < arrivedX - 0.02, "he walked west on his client: " + client.position());
            assertEquals(west, player.getYRot(), 1.0E-3F, "facing where he turned");
            // A squared distance under 1e-6 means client and server positions lie within 0.001
            // blocks.
            assertTrue(client.distanceToSqr(player) < 1.0E-6, player.position() + " on the server, " + client.position() + " on the client");
            TestStart.server().tick(40);
            // Neither his client's moves from the hold above nor anything else took him from the far gate.
            assertTrue(player.distanceToSqr(b.getCenter()) < 8 * 8, player.position().toString());
            assertTrue(client.distanceToSqr(player) < 0.1, client.position() + " on the client");
        } finally {
            // Released in finally so a failed check does not leave the key pressed for later
            // tests.
            forward.setDown(false);
            from.apply(new GateEvent.CloseRequested(CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
            // The result is ignored here, so cleanup goes on whether or not the gate reached IDLE.
            Gates.tickUntil(() -> from.state() == GateState.IDLE, 400);
            Gates.clear(level, a, Direction.SOUTH);
            Gates.clear(level, b, Direction.SOUTH);
            for (BlockPos gate : List.of(a, b))
                for (BlockPos pos : BlockPos.betweenClosed(gate.offset(-3, 0, 1), gate.offset(3, 0, 6))) level.removeBlock(pos, false);
            level.removeBlock(a.south(5).east(4), false);
        }
    }
}
