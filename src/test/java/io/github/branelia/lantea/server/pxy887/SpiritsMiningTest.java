/*
 * Checks that breaking a trinium ore block in the pxy887 level adds exhaustion to the miner, while
 * breaking stone in that level or trinium in the overworld adds none. One helper places a block,
 * puts a fake player on top of it, breaks the block through the player's game mode and returns the
 * rise in exhaustion. The test calls that helper three times with different level and block pairs.
 */
package io.github.branelia.lantea.server.pxy887;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.core.pxy887.SpiritsAnger;
import io.github.branelia.lantea.registry.LanteaBlocks;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

/** J97: breaking trinium on PXY-887 wearies the player; stone there, or trinium on another world, does not. */
class SpiritsMiningTest {

    /** How much a survival player's exhaustion rose from breaking the block, placed at the spot. */
    private static float wearinessFrom(ServerLevel level, BlockPos at, BlockState block) {
        // The block is set before the player joins, so the spot holds exactly the block under
        // test.
        level.setBlockAndUpdate(at, block);
        FakePlayer miner = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "trinium_miner"));
        // Centred on top of the block with pitch 90, the player looks straight down at it.
        miner.moveTo(at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, 0.0F, 90.0F);
        level.getServer().getPlayerList().placeNewPlayer(miner);
        try {
            float before = miner.getFoodData().getExhaustionLevel();
            miner.gameMode.destroyBlock(at);
            // The result is a difference, so any exhaustion the player already had does not count.
            return miner.getFoodData().getExhaustionLevel() - before;
        } finally {
            // Runs in finally so the player list is emptied of the miner even if breaking the
            // block throws.
            level.getServer().getPlayerList().remove(miner);
        }
    }

    @Test
    void miningTriniumOnPxy887Wearies() {
        TestStart.server();
        ServerLevel pxy = WorldsCommands.level("pxy887");
        BlockState trinium = LanteaBlocks.STONE_TRINIUM_ORE.get().defaultBlockState();
        // The expected value comes from SpiritsAnger.weariness with argument 0, so the test
        // follows that method rather than a fixed number.
        assertEquals(SpiritsAnger.weariness(0), wearinessFrom(pxy, new BlockPos(50200, 100, 50200), trinium), 1e-6);
        // The stone goes two blocks east of the trinium spot, so it does not reuse that position.
        assertEquals(0.0F, wearinessFrom(pxy, new BlockPos(50202, 100, 50200), Blocks.STONE.defaultBlockState()), 1e-6);
        ServerLevel overworld = TestStart.server().server().overworld();
        assertEquals(0.0F, wearinessFrom(overworld, new BlockPos(50200, 100, 50200), trinium), 1e-6);
    }
}
