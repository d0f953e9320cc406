/*
 * Checks that no player can break a Brotherhood stone by calling a joined fake player's game-mode
 * break methods directly. A glass block beside the stone shows that breaking works for other
 * blocks. The player switches between survival and creative as the steps go. The finally block
 * removes the player and sets both spots back to air.
 */
package io.github.branelia.lantea.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.registry.LanteaBlocks;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action;
import org.junit.jupiter.api.Test;

/**
 * J81: a Brotherhood chamber block, in #lantea:indestructible by the mod's data, withstands a player's left click and
 * break, in survival and in creative; an untagged block beside it breaks, and one of hardness -1 only in creative.
 */
class ChamberGuardTest {

    @Test
    void noPlayerBreaksTheChamberStone() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos guarded = new BlockPos(50100, 90, 50100), plain = guarded.east();
        level.setBlockAndUpdate(guarded, LanteaBlocks.BROTHERHOOD_STONE.get().defaultBlockState());
        level.setBlockAndUpdate(plain, Blocks.GLASS.defaultBlockState());
        FakePlayer miner = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "chamber_miner"));
        // The miner stands one block up and two and a half blocks south, with yaw 180 so it faces
        // north toward both blocks.
        miner.moveTo(guarded.getX() + 0.5, guarded.getY() + 1, guarded.getZ() + 2.5, 180.0F, 0.0F);
        // Joining the player list makes the fake player a server player like a logged-in one. The
        // finally block removes it again.
        level.getServer().getPlayerList().placeNewPlayer(miner);
        try {
            assertEquals(false, miner.gameMode.destroyBlock(guarded));
            assertTrue(level.getBlockState(guarded).is(LanteaBlocks.BROTHERHOOD_STONE.get()), "it stays in survival");
            miner.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
            // START is the opening of a left click. In creative it would break an ordinary block
            // at once, so the stone must still stand after it.
            miner.gameMode.handleBlockBreakAction(guarded, Action.START, Direction.UP);
            assertTrue(level.getBlockState(guarded).is(LanteaBlocks.BROTHERHOOD_STONE.get()), "a left click does not break it");
            assertEquals(false, miner.gameMode.destroyBlock(guarded));
            assertTrue(level.getBlockState(guarded).is(LanteaBlocks.BROTHERHOOD_STONE.get()), "breaking it is refused");

            // The player is still in creative here, so the glass going proves that the refusals
            // above come from the stone and not from the player.
            miner.gameMode.destroyBlock(plain);
            assertTrue(level.getBlockState(plain).isAir(), "an untagged block breaks");

            // A block that cannot be mined (hardness -1) but is not guarded stays in survival; creative breaks it.
            level.setBlockAndUpdate(plain, Blocks.BEDROCK.defaultBlockState());
            // In survival, destroyBlock on bedrock returns false and leaves the block in place.
            miner.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
            assertEquals(false, miner.gameMode.destroyBlock(plain));
            miner.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
            miner.gameMode.destroyBlock(plain);
            assertTrue(level.getBlockState(plain).isAir(), "creative breaks it");
        } finally {
            level.getServer().getPlayerList().remove(miner);
            level.setBlockAndUpdate(guarded, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(plain, Blocks.AIR.defaultBlockState());
        }
    }
}
