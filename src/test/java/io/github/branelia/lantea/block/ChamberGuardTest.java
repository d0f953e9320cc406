package io.github.branelia.lantea.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.registry.LanteaBlocks;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagStore;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action;
import org.junit.jupiter.api.Test;

/**
 * J81: a block in #lantea:indestructible withstands a player's left click and break, in survival and in creative; an
 * untagged block beside it breaks, and one of hardness -1 only in creative. The mod names no member of the tag (its
 * data file is empty), so the test binds one.
 */
class ChamberGuardTest {

    @Test
    void taggedBlocksCannotBeBrokenByAPlayer() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos guarded = new BlockPos(50100, 90, 50100), plain = guarded.east();
        level.setBlockAndUpdate(guarded, Blocks.STONE_BRICKS.defaultBlockState());
        level.setBlockAndUpdate(plain, Blocks.GLASS.defaultBlockState());
        FakePlayer miner = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "chamber_miner"));
        miner.moveTo(guarded.getX() + 0.5, guarded.getY() + 1, guarded.getZ() + 2.5, 180.0F, 0.0F);
        level.getServer().getPlayerList().placeNewPlayer(miner);
        TagStore.bind(ChamberGuard.INDESTRUCTIBLE, List.of(ResourceLocation.withDefaultNamespace("stone_bricks")));
        try {
            miner.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
            miner.gameMode.handleBlockBreakAction(guarded, Action.START, Direction.UP);
            assertTrue(level.getBlockState(guarded).is(Blocks.STONE_BRICKS), "a left click does not break it");
            miner.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
            assertEquals(false, miner.gameMode.destroyBlock(guarded));
            assertTrue(level.getBlockState(guarded).is(Blocks.STONE_BRICKS), "breaking it is refused");

            miner.gameMode.destroyBlock(plain);
            assertTrue(level.getBlockState(plain).isAir(), "an untagged block breaks");

            // A block that cannot be mined (brotherhood stone, hardness -1) stays in survival; creative breaks it.
            level.setBlockAndUpdate(plain, LanteaBlocks.BROTHERHOOD_STONE.get().defaultBlockState());
            assertEquals(false, miner.gameMode.destroyBlock(plain));
            assertTrue(level.getBlockState(plain).is(LanteaBlocks.BROTHERHOOD_STONE.get()), "it stays in survival");
            miner.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
            miner.gameMode.destroyBlock(plain);
            assertTrue(level.getBlockState(plain).isAir(), "creative breaks it");
        } finally {
            TagStore.bind(Registries.BLOCK.location(), ChamberGuard.INDESTRUCTIBLE.location(), List.of(), true);
            level.getServer().getPlayerList().remove(miner);
            level.setBlockAndUpdate(guarded, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(plain, Blocks.AIR.defaultBlockState());
        }
    }
}
