/*
 * Dials from gate a to gate b, 300 blocks apart, and checks what the opening wormhole does. A fake
 * player 2.5 blocks in front of b must die, one 14.5 blocks in front must live, and a stone block
 * in front of a must be broken. Afterwards the test asks the dialing gate to close, then clears
 * both gates and the DHD.
 */
package io.github.branelia.lantea.server.transit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J23 the kawoosh of an opening wormhole kills what stands in it and breaks blocks in its reach. */
class KawooshHazardTest {

    static FakePlayer standing(ServerLevel level, double x, double y, double z, String name) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.moveTo(x, y, z);
        // The player joins through the player list; both players are removed from it again at the
        // end.
        level.getServer().getPlayerList().placeNewPlayer(player);
        return player;
    }

    @Test
    void theKawooshKillsWhatStandsCloseAndBreaksBlocksButSparesTheFarOnes() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(11000, 65, 100);
        BlockPos b = new BlockPos(11000, 65, 400);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, b, Direction.SOUTH, GateKind.MILKY_WAY);
        // A powered DHD goes five blocks south and four east of gate a and is removed at the end.
        Gates.poweredDhd(level, a.south(5).east(4), false);
        // Three blocks up and two south of a is in front of the dialing gate, and must be air once
        // the connection is up.
        BlockPos inTheWay = a.above(3).south(2);
        level.setBlock(inTheWay, Blocks.STONE.defaultBlockState(), 3);
        FakePlayer close = standing(level, b.getX() + 0.5, b.getY() + 2, b.getZ() + 2.5, "close");
        FakePlayer far = standing(level, b.getX() + 0.5, b.getY() + 2, b.getZ() + 14.5, "far");
        GateController from = Gates.controller(level, a);

        Gates.dial(a, Gates.address(level, b));
        // Waits up to 800 ticks for the Connected phase; if it times out, the message shows the
        // state's name.
        assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
        // 50 more ticks pass before the checks.
        TestStart.server().tick(50);

        assertFalse(close.isAlive(), "in front of the incoming gate");
        assertTrue(far.isAlive(), "out of the kawoosh's length");
        assertTrue(level.getBlockState(inTheWay).isAir(), "in front of the dialing gate");
        level.getServer().getPlayerList().remove(close);
        level.getServer().getPlayerList().remove(far);
        // The close request carries the REQUESTED reason and the current tick count; 100 ticks
        // then pass before the gates are cleared.
        from.apply(new io.github.branelia.lantea.core.state.GateEvent.CloseRequested(
                io.github.branelia.lantea.core.connection.CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
        TestStart.server().tick(100);
        Gates.clear(level, a, Direction.SOUTH);
        Gates.clear(level, b, Direction.SOUTH);
        level.removeBlock(a.south(5).east(4), false);
    }
}
