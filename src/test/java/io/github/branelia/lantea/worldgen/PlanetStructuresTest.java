/*
 * Loads chunks in the Athos and Abydos levels and checks what generation put there. On Athos it
 * checks the necklace frame, camp lake and fallen tree of the caves, and the trees around a far
 * point; on Abydos, the Nagada barrels, the mine pit and the map room. Each check loads chunks
 * first, by getChunk or by moving a player there, and only then reads blocks, entities or block
 * entities. Player checks go through the server's own interaction paths (clicks, useItemOn, menu
 * clicks), and the player's hand, inventory or place is put back in finally blocks. around() lists
 * a square of loaded chunks and count() counts one block kind in a chunk.
 */
package io.github.branelia.lantea.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.core.athos.AthosCaves;
import io.github.branelia.lantea.core.athos.CampLake;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.abydos.AbydosSites;
import io.github.branelia.lantea.server.abydos.NagadaBarrels;
import io.github.branelia.lantea.server.abydos.NagadaTown;
import io.github.branelia.lantea.worldgen.site.SingleSites;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * J75, J93, J94: Athos's and Abydos's structures are built where their placements put them, as their chunks load; the
 * necklace in Athos's caves is taken from its frame by a click; a Nagada barrel's loot is taken by the player who opens
 * it; Athos's trees grow in its forest.
 */
class PlanetStructuresTest {

    @Test
    void athosCavesHangTheNecklaceInItsFrameAndTheCampsLakeHoldsWater() {
        ServerLevel athos = WorldsCommands.level("athos");
        // y is left at 0 because only x and z matter; the frame is searched over a tall box below.
        BlockPos necklace = new BlockPos(AthosCaves.ORIGIN_X + AthosCaves.NECKLACE_X, 0, AthosCaves.ORIGIN_Z + AthosCaves.NECKLACE_Z);
        // Loading the chunk first makes the frame entity present before the entity query.
        athos.getChunk(necklace);
        // The box around the necklace's block is widened by 1 on x and z and by 400 up and down,
        // so the frame is found at whatever height the caves put it; exactly one frame must be
        // there.
        List<ItemFrame> frames = athos.getEntitiesOfClass(ItemFrame.class, new AABB(necklace).inflate(1, 400, 1));
        assertEquals(1, frames.size());
        ItemFrame frame = frames.get(0);
        assertTrue(frame.getItem().is(LanteaItems.ATHOSIAN_NECKLACE.get()));

        // The joined player, standing a cell before the frame, knocks the necklace out with a left click and picks it up;
        // from his hand, a right click hangs it back.
        BlockPos cell = frame.getPos();
        // The player stands half a block west of the frame's cell and one block lower.
        ServerPlayer player = TestStart.joined(athos, cell.getX() - 0.5, cell.getY() - 1, cell.getZ() + 0.5, -90);
        // An empty hand means the left click acts on the frame itself, and the necklace has
        // somewhere to go afterwards.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        try {
            // The frame must be empty right after the click, but the necklace is given up to 40
            // ticks to reach the inventory.
            TestStart.click(frame.getBoundingBox().getCenter(), 0);
            assertTrue(frame.getItem().isEmpty());
            assertTrue(Gates.tickUntil(() -> player.getInventory().contains(new ItemStack(LanteaItems.ATHOSIAN_NECKLACE.get())), 40));
            int slot = player.getInventory().findSlotMatchingItem(new ItemStack(LanteaItems.ATHOSIAN_NECKLACE.get()));
            // removeItemNoUpdate takes the stack out of its slot, so the necklace is held only in
            // the hand when it is hung back.
            player.setItemInHand(InteractionHand.MAIN_HAND, player.getInventory().removeItemNoUpdate(slot));
            TestStart.click(frame.getBoundingBox().getCenter(), 1);
            assertTrue(frame.getItem().is(LanteaItems.ATHOSIAN_NECKLACE.get()));
            // An empty hand shows that the frame took the held stack rather than a copy.
            assertTrue(player.getMainHandItem().isEmpty());
        } finally {
            // Runs even when an assertion fails, so the player never keeps the necklace in hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }

        // The lake's far lobe, east of the camp: its column holds water at the top.
        int lx = 150;
        // CampLake positions are local: they are placed at 600 + x and 8 + z in the world below,
        // so lx 150 is world x 750. The first z that the lake owns at x 150 and that has water at
        // the water level is used; orElseThrow fails if the lake's data has none.
        int lz = java.util.stream.IntStream.rangeClosed(CampLake.minZ(), CampLake.maxZ())
            .filter(z -> CampLake.owns(lx, z) && "minecraft:water".equals(CampLake.get().at(lx, CampLake.WATER_Y, z))).findFirst().orElseThrow();
        BlockPos.MutableBlockPos top = new BlockPos.MutableBlockPos(600 + lx, 120, 8 + lz);
        athos.getChunk(top);
        while (athos.getBlockState(top).isAir() && top.getY() > 0) top.move(Direction.DOWN);
        assertTrue(athos.getBlockState(top).is(Blocks.WATER), athos.getBlockState(top) + " at " + top);

        // The fallen tree's trunk lies on the dug ground of its column, not a mound's height above it.
        AthosCaves.Lying log = AthosCaves.fallenTree().stream().filter(l -> l.y() == 1 && l.state().contains("dark_oak_log")).findFirst().orElseThrow();
        BlockPos.MutableBlockPos trunk = new BlockPos.MutableBlockPos(AthosCaves.ORIGIN_X + log.x(), 120, AthosCaves.ORIGIN_Z + log.z());
        athos.getChunk(trunk);
        while (!athos.getBlockState(trunk).is(Blocks.DARK_OAK_LOG) && trunk.getY() > 0) trunk.move(Direction.DOWN);
        assertTrue(athos.getBlockState(trunk.below()).isSolid(), athos.getBlockState(trunk.below()) + " under the trunk at " + trunk);
    }

    @Test
    void athosForestStandsWithTreesWhereATravellerComes() {
        ServerLevel athos = WorldsCommands.level("athos");
        ServerPlayer traveller = TestStart.joined(86000.5, 100, 80000.5, 0);
        // The teleport lands at y 250, above the land, and two server ticks pass before the
        // position is read.
        traveller.teleportTo(athos, 86000.5, 250, 80000.5, 0, 0);
        TestStart.server().tick(2);
        BlockPos at = traveller.blockPosition();
        // Three log kinds are summed over a 5 x 5 chunk square; count() reads only blocks below y
        // 128.
        long wood = around(athos, at, 2).stream().mapToLong(chunk -> count(chunk, Blocks.OAK_LOG) + count(chunk, Blocks.DARK_OAK_LOG)
            + count(chunk, Blocks.BIRCH_LOG)).sum();
        // Called before the assertion, so it runs whether or not any wood was found.
        TestStart.joined(0.5, 64, 0.5, 0);
        assertTrue(wood > 0, "trees on Athos around " + at);
    }

    @Test
    void nagadasBarrelsTakeTheirLootTheMinesPitHoldsNaquadahAndTheMapRoomItsHub() {
        ServerLevel abydos = WorldsCommands.level("abydos");
        var nagada = AbydosSites.nagada(abydos.getServer()).orElseThrow();
        // Loading the town's chunk first lets NagadaTown.of find the town.
        abydos.getChunk(new BlockPos(nagada.x(), 0, nagada.z()));
        NagadaTown town = NagadaTown.of(abydos).orElseThrow();
        // Block entities of a 9 x 9 chunk square around the town centre are scanned, and the first
        // barrel the town claims as its own is used.
        BarrelBlockEntity barrel = around(abydos, town.centre(), 4).stream().flatMap(chunk -> chunk.getBlockEntities().values().stream())
            .filter(entity -> entity instanceof BarrelBlockEntity && town.ownBarrel(entity.getBlockPos()))
            .map(BarrelBlockEntity.class::cast).findFirst().orElseThrow();
        ServerPlayer player = TestStart.joined(88000.5, 120, 80000.5, 0);
        BlockPos at = barrel.getBlockPos();
        // The player stands centred one block above the barrel.
        player.teleportTo(abydos, at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, 0, 0);
        List<ItemStack> taken = new java.util.ArrayList<>();
        try {
            // An empty hand used on the barrel's top face opens it; the menu is then cast to a
            // chest menu, which throws if something else opened.
            player.gameMode.useItemOn(player, abydos, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
            // Filled from the town's barrel table for its opener, who takes it all: bread, wheat and leather.
            ChestMenu menu = (ChestMenu) player.containerMenu;
            // Each barrel slot is shift-clicked. The stack is copied before the click, because the
            // click changes the slot. A stack counts as taken only if its slot is empty
            // afterwards, so a stack that did not fit into the inventory is left out.
            for (int slot = 0; slot < barrel.getContainerSize(); slot++) {
                ItemStack stack = menu.getSlot(slot).getItem().copy();
                menu.clicked(slot, 0, ClickType.QUICK_MOVE, player);
                if (!stack.isEmpty() && menu.getSlot(slot).getItem().isEmpty()) taken.add(stack);
            }
            // Passing needs both: something was taken, and the barrel was left empty.
            assertTrue(!taken.isEmpty() && barrel.isEmpty(), "the barrel filled from " + NagadaBarrels.LOOT.location() + " and was emptied");
            for (ItemStack stack : taken) {
                assertTrue(stack.is(Items.BREAD) || stack.is(Items.WHEAT) || stack.is(Items.LEATHER), stack.toString());
                assertTrue(player.getInventory().contains(stack), stack + " in the opener's inventory");
            }
        } finally {
            // The menu is closed first, then inventory stacks are cleared and the player is moved
            // back, even after a failed assertion.
            player.closeContainer();
            // isSameItem compares the item only, so every inventory stack of bread, wheat or
            // leather that was taken is cleared, whatever its count.
            player.getInventory().items.replaceAll(held -> taken.stream().anyMatch(stack -> ItemStack.isSameItem(held, stack)) ? ItemStack.EMPTY : held);
            player.teleportTo(TestStart.server().server().overworld(), 88000.5, 120, 80000.5, 0, 0);
        }

        var mine = SingleSites.locate(abydos, LanteaStructures.ABYDOS_MINE_KEY).orElseThrow();
        // Only the mine site's own chunk is scanned, and only below y 128.
        assertTrue(count(abydos.getChunk(mine.chunkX(), mine.chunkZ()), LanteaBlocks.NAQUADAH_ORE.get()) > 0, "naquadah in the pit");

        BlockPos doorway = AbydosSites.mapRoomDoorway(abydos).orElseThrow();
        // The hub may sit in any chunk within two of the doorway's chunk.
        assertTrue(around(abydos, doorway, 2).stream().anyMatch(chunk -> count(chunk, LanteaBlocks.MAP_ROOM_HUB.get()) > 0), "the map room's hub");
    }

    /**
     * Loads and returns the (2r + 1) squared chunks centred on the chunk holding at: radius 2
     * gives 25 chunks, radius 4 gives 81.
     */
    private static List<LevelChunk> around(ServerLevel level, BlockPos at, int radius) {
        ChunkPos centre = new ChunkPos(at);
        List<LevelChunk> chunks = new java.util.ArrayList<>();
        for (int x = centre.x - radius; x <= centre.x + radius; x++) {
            for (int z = centre.z - radius; z <= centre.z + radius; z++) chunks.add(level.getChunk(x, z));
        }
        return chunks;
    }

    /**
     * Counts the block in all 256 columns of the chunk, from the chunk's minimum build height up
     * to y 127; blocks at 128 or above are not counted.
     */
    private static int count(LevelChunk chunk, net.minecraft.world.level.block.Block block) {
        int found = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = chunk.getMinBuildHeight(); y < 128; y++) {
                    // Local x and z are offset by the chunk's first block, because getBlockState
                    // takes world positions: for chunk x 5 the columns run from x 80 to 95.
                    if (chunk.getBlockState(pos.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z)).is(block)) found++;
                }
            }
        }
        return found;
    }
}
