package io.github.branelia.lantea;

import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.server.structure.StargateStructureService;
import io.github.branelia.lantea.server.structure.StargateWholeBuild;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.ItemStack;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Gates set down and cleared for the gate job tests (test region x 10000-20000, z 0-10000). */
public final class Gates {

    private Gates() {}

    /** A whole gate set down and settled (assembled, with its identity). */
    public static void setDown(ServerLevel level, BlockPos base, Direction facing, GateKind kind) {
        StargateWholeBuild.setDown(level, base, facing, kind);
        TestStart.server().tick(3);
    }

    /** Every cell of the gate at this base back to air. */
    public static void clear(ServerLevel level, BlockPos base, Direction facing) {
        for (var offset : MilkyWayStargatePattern.parts().keySet()) {
            level.setBlock(StargateStructureService.worldPosition(base, facing, offset), Blocks.AIR.defaultBlockState(), 3);
        }
    }

    public static StargateControllerBlockEntity gate(ServerLevel level, BlockPos base) {
        return (StargateControllerBlockEntity) level.getBlockEntity(base);
    }

    public static GateController controller(ServerLevel level, BlockPos base) {
        return gate(level, base).controller();
    }

    public static LanteaServerServices services() {
        return LanteaServerServices.get(TestStart.server().server()).orElseThrow();
    }

    /** The gate's address as written in its own glyphs ({@code mw:..}). */
    public static String address(ServerLevel level, BlockPos base) {
        var gate = gate(level, base);
        var record = services().registry().byId(gate.gateId()).orElseThrow();
        return AddressCodec.format(services().dialing().written(record, gate.kind().glyphSet()));
    }

    /** A DHD with a master crystal and a full power crystal. */
    public static DhdBlockEntity poweredDhd(ServerLevel level, BlockPos at, boolean pegasus) {
        return powered(level, at, (pegasus ? LanteaBlocks.PEGASUS_DHD : LanteaBlocks.DHD).get());
    }

    /** A DHD or console with a master crystal and a full power crystal. */
    public static DhdBlockEntity powered(ServerLevel level, BlockPos at, net.minecraft.world.level.block.Block device) {
        level.setBlock(at, device.defaultBlockState(), 3);
        DhdBlockEntity dhd = (DhdBlockEntity) level.getBlockEntity(at);
        dhd.masterSlot().setStackInSlot(0, new ItemStack(LanteaItems.DHD_MASTER_CRYSTAL.get()));
        ItemStack power = new ItemStack(LanteaItems.DHD_POWER_CRYSTAL.get());
        DhdCrystalItem.setCharge(power, PowerCrystal.ofPercent(100));
        dhd.powerCrystalSlot().setStackInSlot(0, power);
        return dhd;
    }

    /** {@code /lantea dial} from the console standing in the controller. */
    public static List<String> dial(BlockPos base, String address) {
        return TestStart.server().command(source -> source.withPosition(Vec3.atCenterOf(base)), "/lantea dial " + address);
    }

    /** Ticks until the condition holds, at most this many ticks; true if it held. */
    public static boolean tickUntil(BooleanSupplier done, int most) {
        for (int i = 0; i < most; i++) {
            if (done.getAsBoolean()) return true;
            TestStart.server().tick(1);
        }
        return done.getAsBoolean();
    }

    /** Steps the entity from 1.5 blocks on one side of a south-facing gate's horizon to 0.5 on the other, a tick between. */
    public static void walkThrough(net.minecraft.world.entity.Entity entity, BlockPos base, boolean fromFront) {
        double side = fromFront ? 1.0 : -1.0;
        entity.moveTo(base.getX() + 0.5, base.getY() + 2, base.getZ() + 0.5 + 1.5 * side, 0.0F, 0.0F);
        TestStart.server().tick(1);
        entity.moveTo(base.getX() + 0.5, base.getY() + 2, base.getZ() + 0.5 - 0.5 * side, 0.0F, 0.0F);
        TestStart.server().tick(1);
    }
}
