package io.github.branelia.lantea.jumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.client.jumper.JumperControls;
import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.gene.AncientGenes;
import io.github.branelia.lantea.server.structure.StargateStructureService;
import io.github.branelia.lantea.server.structure.StargateWholeBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J62-J63: dialing from a jumper, its dial command, and the autopilot taking it to the open gate. */
class JumperGateTest {

    private static LanteaServerServices services() {
        return LanteaServerServices.get(TestStart.server().server()).orElseThrow();
    }

    private static GateController gate(ServerLevel level, BlockPos base) {
        StargateWholeBuild.setDown(level, base, Direction.SOUTH, GateKind.MILKY_WAY);
        TestStart.server().tick(3);
        return ((StargateControllerBlockEntity) level.getBlockEntity(base)).controller();
    }

    private static void clear(ServerLevel level, BlockPos base) {
        for (var offset : MilkyWayStargatePattern.parts().keySet())
            level.setBlock(StargateStructureService.worldPosition(base, Direction.SOUTH, offset), Blocks.AIR.defaultBlockState(), 3);
    }

    /** A DHD beside the gate with its master crystal and a full power crystal, to pay for the dial. */
    private static void dhd(ServerLevel level, BlockPos at) {
        level.setBlock(at, LanteaBlocks.DHD.get().defaultBlockState(), 3);
        DhdBlockEntity dhd = (DhdBlockEntity) level.getBlockEntity(at);
        dhd.masterSlot().setStackInSlot(0, new ItemStack(LanteaItems.DHD_MASTER_CRYSTAL.get()));
        ItemStack power = new ItemStack(LanteaItems.DHD_POWER_CRYSTAL.get());
        DhdCrystalItem.setCharge(power, PowerCrystal.ofPercent(100));
        dhd.powerCrystalSlot().setStackInSlot(0, power);
    }

    /** The far gate's address as gate {@code from} dials it. */
    private static GateAddress addressOf(GateController from, GateController to) {
        GlyphSet glyphs = from.host().kind().glyphSet();
        var record = services().registry().byId(to.gateId()).orElseThrow();
        return services().dialing().dialedFrom(from, services().dialing().written(record, glyphs));
    }

    private static boolean tickUntil(BooleanSupplier done, int most) {
        for (int i = 0; i < most && !done.getAsBoolean(); i++) TestStart.server().tick(1);
        return done.getAsBoolean();
    }

    @Test
    void thePilotDialsTheNearestGateFromTheJumperWithItsKeys() {
        ServerLevel level = CraftTesting.overworld();
        BlockPos a = new BlockPos(30600, 100, 100);
        BlockPos b = new BlockPos(30600, 100, 400);
        GateController from = gate(level, a);
        GateController to = gate(level, b);
        dhd(level, a.east(6));
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(30600.5, 100, 140.5, 180, 0);
        level.addFreshEntity(jumper);
        FakePlayer pilot = CraftTesting.player(30600.5, 100, 140.5, 180, 0);
        AncientGenes.setStrength(pilot, 100);
        jumper.sit(pilot, PuddleJumper.PILOT);
        GateAddress address = addressOf(from, to);
        List<Integer> keys = new ArrayList<>(address.symbols());
        keys.add(address.glyphSet().pointOfOrigin());
        NetworkRegistry.setClient(() -> null, () -> pilot);
        try {
            PacketDistributor.sendToServer(new JumperNetwork.DialC2S(jumper.getId(), address.glyphSet().id(), keys));
            assertTrue(from.state() != GateState.IDLE, from.state().name());
            assertTrue(tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
        } finally {
            NetworkRegistry.setClient(() -> null, () -> null);
            pilot.stopRiding();
            jumper.discard();
            pilot.discard();
            from.apply(new io.github.branelia.lantea.core.state.GateEvent.CloseRequested(
                io.github.branelia.lantea.core.connection.CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
            tickUntil(() -> from.state() == GateState.IDLE && to.state() == GateState.IDLE, 400);
            clear(level, a);
            clear(level, b);
            level.removeBlock(a.east(6), false);
        }
    }

    @Test
    void theAutopilotKeyOfAGeneCarryingPilotSetsItsClientOnCourseIntoTheOpenGate() {
        ServerLevel level = CraftTesting.overworld();
        BlockPos a = new BlockPos(70600, 100, 100);
        BlockPos b = new BlockPos(70600, 100, 400);
        GateController from = gate(level, a);
        GateController to = gate(level, b);
        dhd(level, a.east(6));
        ServerPlayer pilot = TestStart.joined(70600.5, 100, 130.5, 180);
        AncientGenes.setStrength(pilot, 100);
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(70600.5, 100, 130.5, 180, 0);
        level.addFreshEntity(jumper);
        jumper.sit(pilot, PuddleJumper.PILOT);
        int key = JumperControls.AUTOPILOT.getKey().getValue();
        try {
            GateAddress address = addressOf(from, to);
            List<Integer> keys = new ArrayList<>(address.symbols());
            keys.add(address.glyphSet().pointOfOrigin());
            PacketDistributor.sendToServer(new JumperNetwork.DialC2S(jumper.getId(), address.glyphSet().id(), keys));
            assertTrue(tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
            tickUntil(() -> JumperDial.surgeLeft(services(), from) == 0, 400);
            Minecraft.getInstance().keyPress(key, 0, InputConstants.PRESS, 0);
            Minecraft.getInstance().keyPress(key, 0, InputConstants.RELEASE, 0);
            TestStart.server().tick(1);
            // The course came to the client, which flies it; the server's hull follows up to the horizon.
            assertTrue(Minecraft.getInstance().player.getVehicle() instanceof PuddleJumper seen && seen.onAutopilot());
            assertTrue(tickUntil(() -> jumper.getZ() < 110, 400), jumper.position().toString());
        } finally {
            pilot.stopRiding();
            level.getEntitiesOfClass(PuddleJumper.class, new net.minecraft.world.phys.AABB(b).inflate(64)).forEach(PuddleJumper::discard);
            jumper.discard();
            from.apply(new io.github.branelia.lantea.core.state.GateEvent.CloseRequested(
                io.github.branelia.lantea.core.connection.CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
            tickUntil(() -> from.state() == GateState.IDLE && to.state() == GateState.IDLE, 400);
            clear(level, a);
            clear(level, b);
            level.removeBlock(a.east(6), false);
        }
    }

    @Test
    void theDialCommandOpensTheGateAndFlySetsTheJumperOnCourseIntoIt() {
        ServerLevel level = CraftTesting.overworld();
        BlockPos a = new BlockPos(30800, 100, 100);
        BlockPos b = new BlockPos(30800, 100, 400);
        GateController from = gate(level, a);
        GateController to = gate(level, b);
        dhd(level, a.east(6));
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(30800.5, 100, 130.5, 180, 0);
        level.addFreshEntity(jumper);
        FakePlayer operator = CraftTesting.player(30806.5, 100, 130.5, 0, 0);
        try {
            List<String> said = CraftTesting.command(operator, "/lantea jumper dial " + AddressCodec.format(addressOf(from, to)));
            assertEquals(1, said.size());
            assertTrue(said.get(0).startsWith("The jumper dials"), said.toString());
            assertTrue(tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
            // Once the kawoosh has settled the autopilot flies it in.
            tickUntil(() -> JumperDial.surgeLeft(services(), from) == 0, 400);
            assertEquals(List.of("Puddle Jumper on its way into the gate"), CraftTesting.command(operator, "/lantea jumper fly"));
            assertTrue(jumper.onAutopilot());
            // The course flies it up to the horizon (going through is JumperThroughGateTest's).
            assertTrue(tickUntil(() -> jumper.getZ() < 110, 400), jumper.position().toString());
            assertEquals(103.5, jumper.getY() + jumper.hullMiddle(), 0.05, "lined up on the horizon's middle");
        } finally {
            level.getEntitiesOfClass(PuddleJumper.class, new net.minecraft.world.phys.AABB(b).inflate(64)).forEach(PuddleJumper::discard);
            jumper.discard();
            operator.discard();
            from.apply(new io.github.branelia.lantea.core.state.GateEvent.CloseRequested(
                io.github.branelia.lantea.core.connection.CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
            tickUntil(() -> from.state() == GateState.IDLE && to.state() == GateState.IDLE, 400);
            clear(level, a);
            clear(level, b);
            level.removeBlock(a.east(6), false);
        }
    }
}
