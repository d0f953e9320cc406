package io.github.branelia.lantea.dematerializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.dematerializer.Mode;
import io.github.branelia.lantea.entity.AthosianEntity;
import io.github.branelia.lantea.jumper.CraftTesting;
import io.github.branelia.lantea.registry.LanteaCreativeTabs;
import io.github.branelia.lantea.registry.LanteaEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J72-J73: the dematerializer takes a creature into its buffer and, switched by the remote's screen, gives it back;
 *  J115: it stands in its creative tab. */
class DematerializerTest {

    private static final BlockPos AT = new BlockPos(30200, 104, 10);

    private static List<AthosianEntity> athosians(ServerLevel level) {
        return level.getEntitiesOfClass(AthosianEntity.class, new AABB(AT).inflate(6));
    }

    private static boolean tickUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) TestStart.server().tick(1);
        return done.getAsBoolean();
    }

    @Test
    void theBeamTakesACreatureInAndTheRemoteScreenTurnsItToGiveItBack() {
        ServerLevel level = CraftTesting.overworld();
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) level.setBlock(AT.offset(dx, -4, dz), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(AT, Dematerializers.BLOCK.get().defaultBlockState(), 3);
        DematerializerBlockEntity block = (DematerializerBlockEntity) level.getBlockEntity(AT);

        // An operator beside it fits an adapter on its side.
        FakePlayer player = CraftTesting.player(30202.5, 103, 10.5, 90, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Dematerializers.ADAPTER.get()));
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(AT), Direction.EAST, AT, false));
        assertTrue(level.getBlockState(AT).getValue(DematerializerBlock.ADAPTER).fitted());
        assertTrue(player.getMainHandItem().isEmpty());

        AthosianEntity person = LanteaEntities.ATHOSIAN.get().create(level);
        // Held still, so it stands where the beam falls.
        person.setNoAi(true);
        person.moveTo(30200.5, 101, 10.5, 0, 0);
        level.addFreshEntity(person);
        Object computer = new Object();
        DematerializerComputers.startBeam(block, computer);
        try {
            assertTrue(tickUntil(() -> block.buffer().size() == 1), "taken into the buffer");
            assertFalse(person.isAlive());
            assertTrue(athosians(level).isEmpty());

            NetworkRegistry.setClient(() -> null, () -> player);
            try {
                PacketDistributor.sendToServer(new DematerializerNetwork.ModeC2S(AT, Mode.REMATERIALIZE));
            } finally {
                NetworkRegistry.setClient(() -> null, () -> null);
            }
            assertEquals(Mode.REMATERIALIZE, block.mode());
            assertTrue(tickUntil(() -> block.buffer().size() == 0), "given back");
            assertEquals(1, athosians(level).size());
        } finally {
            DematerializerComputers.stopBeam(block, computer);
            athosians(level).forEach(AthosianEntity::discard);
            player.discard();
            level.setBlock(AT, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void releasingSomeoneNotHeldSaysSo() {
        FakePlayer player = CraftTesting.player(30210.5, 100, 10.5, 0, 0);
        assertEquals(List.of("Nobody of them is held in a buffer"), CraftTesting.command(player, "/lantea dematerializer release"));
        player.discard();
    }

    @Test
    void theShipsTabHoldsTheDematerializerItsRemoteAndItsAdapter() {
        CreativeModeTab ships = LanteaCreativeTabs.SHIPS.get();
        ships.buildContents(new CreativeModeTab.ItemDisplayParameters(true, TestStart.server().server().registryAccess()));
        for (var item : List.of(Dematerializers.BLOCK_ITEM.get(), Dematerializers.REMOTE.get(), Dematerializers.ADAPTER.get())) {
            assertTrue(ships.contains(new ItemStack(item)), "J115: " + item + " is in its tab");
        }
    }
}
