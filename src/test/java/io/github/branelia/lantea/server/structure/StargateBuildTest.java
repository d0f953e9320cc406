/*
 * Drives a stargate through its life in the overworld with a fake player. A kit item used on stone
 * sets down an assembled controller, and the test checks that the registry records and lists it
 * and that an empty-handed click reports it. Mining a ring block then takes the whole gate back as
 * one kit, and setting that kit down again restores the same identity. A second test blocks the
 * gate's space and checks that the kit is refused and kept. Shared helpers build the player and
 * the hit on a block's top and reduce received messages to translation keys, which is how the
 * tests read what the player was told.
 */
package io.github.branelia.lantea.server.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.item.StargateItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.LanteaServerServices;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J1 whole gate from a kit, J3 assembly, J4 take-up, J6 identity, J7 registry list, J8 inspecting a gate. */
class StargateBuildTest {

    /**
     * The test area lies far from the origin; the second test uses X + 20, which keeps each test's
     * ground apart.
     */
    private static final int X = 10040;
    private static final int Z = 40;

    /** A survival player standing south of the spot, looking north. */
    static FakePlayer player(ServerLevel level, BlockPos spot, String name) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        // Standing four and a half blocks south with yaw 180 faces the player north toward the
        // spot; the first test expects the gate to face SOUTH, toward him.
        player.moveTo(spot.getX() + 0.5, spot.getY() + 1, spot.getZ() + 4.5, 180.0F, 0.0F);
        level.addFreshEntity(player);
        return player;
    }

    static BlockHitResult top(BlockPos ground) {
        // The hit lands at the centre of the block's top face with side UP, so using an item on it
        // acts on top of the ground block.
        return new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false);
    }

    static List<String> keys(Player player) {
        // Each received message becomes a key, so assertions compare translation keys and not
        // rendered text.
        return player.receivedMessages().stream().map(Player.ReceivedMessage::message).map(StargateBuildTest::key).toList();
    }

    static String key(Component message) {
        // A message that is not translatable falls back to its plain string.
        return message.getContents() instanceof TranslatableContents t ? t.getKey() : message.getString();
    }

    @Test
    void aKitSetsDownAWholeAssembledGateWithAnIdentityThatItsTakeUpKeeps() {
        var start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos ground = new BlockPos(X, 64, Z);
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        FakePlayer player = player(level, ground, "kit");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.MILKY_WAY_STARGATE.get()));

        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, top(ground));
        // The gate's state is read only after three server ticks have run.
        start.tick(3);

        BlockPos base = ground.above();
        var state = level.getBlockState(base);
        assertTrue(state.is(LanteaBlocks.STARGATE_CONTROLLER.get()));
        assertEquals(Direction.SOUTH, state.getValue(StargateControllerBlock.FACING), "faces the player");
        assertTrue(state.getValue(StargateControllerBlock.ASSEMBLED));
        assertTrue(player.getMainHandItem().isEmpty(), "the kit is used up");
        StargateControllerBlockEntity gate = (StargateControllerBlockEntity) level.getBlockEntity(base);
        GateId id = gate.gateId();
        assertNotNull(id, "an assembled gate gets its identity");
        var services = LanteaServerServices.get(start.server()).orElseThrow();
        assertTrue(services.registry().byId(id).isPresent(), "and a registry record");

        // J7: the registry lists it with its location.
        List<String> listed = start.command("/lantea registry list");
        // The listing has one header line plus one line per registered gate, so the count holds
        // even when other tests left gates behind.
        assertEquals(1 + services.registry().all().size(), listed.size(), "a header and one line a gate: " + listed);
        // The expected entry is the translation key followed by the gate's address and its
        // record's location in brackets.
        assertTrue(listed.contains("lantea.command.registry.entry[" + io.github.branelia.lantea.Gates.address(level, base) + ", "
                + services.registry().byId(id).orElseThrow().location() + "]"), "with its address and place: " + listed);

        // J8: an empty-handed click tells the gate's address and that it stands whole.
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(base), Direction.SOUTH, base, false));
        assertTrue(keys(player).contains("lantea.gate.info"), keys(player).toString());
        assertTrue(keys(player).contains("lantea.gate.structure.assembled"), keys(player).toString());

        // J4: a survival player mining a ring block with a pickaxe takes the whole gate up into one kit carrying the identity.
        BlockPos ring = base.above(3).west(3);
        var ringState = level.getBlockState(ring);
        assertTrue(ringState.is(LanteaBlocks.STARGATE_RING.get()) || ringState.is(LanteaBlocks.STARGATE_CHEVRON.get()), ringState.toString());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        player.gameMode.destroyBlock(ring);
        assertTrue(level.getBlockState(base).isAir(), "the controller is gone");
        assertTrue(level.getBlockState(ring).isAir(), "the ring is gone");
        // Dropped items are searched within 8 blocks of the controller, and exactly one must be
        // the kit.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(8));
        assertEquals(1, drops.size(), "one kit drops");
        ItemStack kit = drops.get(0).getItem();
        assertEquals(id, StargateItem.gateId(kit).orElseThrow());
        // The dropped entity is discarded so later searches do not count it; its stack is reused
        // below.
        drops.get(0).discard();

        // J1: that kit set down again brings the same gate back.
        player.setItemInHand(InteractionHand.MAIN_HAND, kit);
        player.gameMode.useItemOn(player, level, kit, InteractionHand.MAIN_HAND, top(ground));
        start.tick(3);
        assertEquals(id, ((StargateControllerBlockEntity) level.getBlockEntity(base)).gateId());
        // Setting the kit down again must not add a second registry record with the same id.
        assertEquals(1, services.registry().all().stream().filter(r -> r.id().equals(id)).count());
        // The gate is cleared so tests that run later do not find it.
        io.github.branelia.lantea.Gates.clear(level, base, Direction.SOUTH);
    }

    @Test
    void aKitWithoutRoomIsRefusedAndKept() {
        var start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos ground = new BlockPos(X + 20, 64, Z);
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        // Four blocks up and three west of the ground falls inside the space the gate needs,
        // leaving it no room.
        BlockPos inTheWay = ground.above(4).west(3);
        level.setBlock(inTheWay, Blocks.STONE.defaultBlockState(), 3);
        FakePlayer player = player(level, ground, "cramped");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.PEGASUS_STARGATE.get()));

        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, top(ground));

        // Air where the controller would go shows that no gate was set down.
        assertTrue(level.getBlockState(ground.above()).isAir());
        assertFalse(player.getMainHandItem().isEmpty());
        assertTrue(keys(player).contains("lantea.gate.whole.no_room"), keys(player).toString());
        // The blocking stone is removed after the checks.
        level.setBlock(inTheWay, Blocks.AIR.defaultBlockState(), 3);
    }
}
