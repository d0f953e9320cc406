/*
 * Covers a Milky Way gate's controller with a held block and checks what it shows, how it sounds,
 * where blocks may not go and what mining does. Gates.setDown builds the gate facing south, and a
 * fake mason stands three and a half blocks south of the base, facing north. One stack of four
 * stone bricks is reused throughout, so its count shows which clicks actually placed something.
 * Mining goes through onDestroyedByPlayer directly. At the end the drops, the mason and the gate
 * are cleared.
 */
package io.github.branelia.lantea.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.registry.LanteaBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J5 covering gate pieces: a held full block covers a foot piece, mining takes the cover first, the opening takes no blocks. */
class GateCoverTest {

    @Test
    void aCoveredFootPieceSoundsLikeItsCoverWhichComesOffFirstAndTheOpeningStaysClear() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos base = new BlockPos(12400, 65, 100);
        Gates.setDown(level, base, Direction.SOUTH, GateKind.MILKY_WAY);
        FakePlayer mason = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "mason"));
        mason.moveTo(base.getX() + 0.5, base.getY(), base.getZ() + 3.5, 180.0F, 0.0F);
        level.getServer().getPlayerList().placeNewPlayer(mason);

        ItemStack stone = new ItemStack(Items.STONE_BRICKS, 4);
        mason.setItemInHand(InteractionHand.MAIN_HAND, stone);
        // The click on the base's south face uses one brick as the cover, 4 → 3. After it, showing
        // reports stone bricks and the sound type becomes stone.
        mason.gameMode.useItemOn(mason, level, stone, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(base), Direction.SOUTH, base, false));
        assertEquals(3, stone.getCount());
        assertEquals(Blocks.STONE_BRICKS.defaultBlockState(), GateCover.showing(level, base, level.getBlockState(base)));
        assertEquals(SoundType.STONE, level.getBlockState(base).getSoundType(level, base, mason));

        // A block placed against the ring's inner side would land in the opening: refused.
        BlockPos ring = base.above().west(2);
        assertTrue(level.getBlockState(ring).getBlock() instanceof StargatePartBlock, level.getBlockState(ring).toString());
        mason.gameMode.useItemOn(mason, level, stone, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ring).add(0.5, 0, 0), Direction.EAST, ring, false));
        assertTrue(level.getBlockState(ring.east()).isAir(), "the opening stays clear");
        // The count stays at 3, so the refused click spent no brick.
        assertEquals(3, stone.getCount());

        // Mining the covered controller takes the cover off and leaves the gate standing.
        var state = level.getBlockState(base);
        // Calls the block's player-destroy hook with willHarvest true. The controller must remain,
        // showing must return null, and a stone-brick item must lie within three blocks.
        state.getBlock().onDestroyedByPlayer(state, level, base, mason, true, level.getFluidState(base));
        assertTrue(level.getBlockState(base).is(LanteaBlocks.STARGATE_CONTROLLER.get()));
        assertEquals(null, GateCover.showing(level, base, level.getBlockState(base)));
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(3)).stream()
                .anyMatch(item -> item.getItem().is(Items.STONE_BRICKS)), "the cover drops");
        // Dropped items near the base are discarded so they do not linger in the shared overworld.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(3)).forEach(ItemEntity::discard);
        level.getServer().getPlayerList().remove(mason);
        Gates.clear(level, base, Direction.SOUTH);
    }
}
