/*
 * Connects the mod's energy blocks and zero point module item to GregTech's energy capabilities.
 * register binds each listed block entity type's energy-container capability to whatever its
 * gregTechAt(side) returns, and gives the module item an electric-item view that can only
 * discharge. The static factories build those per-block objects: chair and gate containers that
 * feed network packets into their buffers, and a generator container that only exposes output.
 * cell wraps an externally dischargeable electric item as an EnergyCell, while takesEnergy, push,
 * pushWithin and wouldTake look a neighbour's container up through the level and send or size
 * packets for it.
 */
package io.github.branelia.lantea.integration.gregtech;

import com.gregtechceu.gtceu.api.capability.GTCapability;
import com.gregtechceu.gtceu.api.capability.IElectricItem;
import com.gregtechceu.gtceu.api.capability.IEnergyContainer;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.blockentity.NaquadahGeneratorBlockEntity;
import io.github.branelia.lantea.blockentity.NaquadahGeneratorConnectorBlockEntity;
import io.github.branelia.lantea.blockentity.NaquadahReactorOutputBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.blockentity.ZpmAdapterBlockEntity;
import io.github.branelia.lantea.blockentity.ZpmHubBaseBlockEntity;
import io.github.branelia.lantea.core.chair.ChairCapacitor;
import io.github.branelia.lantea.core.energy.GateEnergyBuffer;
import io.github.branelia.lantea.core.energy.SafePackets;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.GateCableInput;
import io.github.branelia.lantea.energy.ZeroPointFlow;
import io.github.branelia.lantea.item.ZeroPointModuleItem;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class GregTechPower {
    private GregTechPower() {
    }

    public static void register(RegisterCapabilitiesEvent event) {
        // The factories below return Object, so the cast to IEnergyContainer happens here; a
        // gregTechAt result of null passes through the cast and means no capability on that side.
        event.registerBlockEntity(GTCapability.CAPABILITY_ENERGY_CONTAINER, LanteaBlockEntities.STARGATE_CONTROLLER.get(),
                (StargateControllerBlockEntity block, Direction side) -> (IEnergyContainer) block.gregTechAt(side));
        event.registerBlockEntity(GTCapability.CAPABILITY_ENERGY_CONTAINER, LanteaBlockEntities.NAQUADAH_GENERATOR.get(),
                (NaquadahGeneratorBlockEntity block, Direction side) -> (IEnergyContainer) block.gregTechAt(side));
        event.registerBlockEntity(GTCapability.CAPABILITY_ENERGY_CONTAINER, LanteaBlockEntities.NAQUADAH_GENERATOR_CONNECTOR.get(),
                (NaquadahGeneratorConnectorBlockEntity block, Direction side) -> (IEnergyContainer) block.gregTechAt(side));
        event.registerBlockEntity(GTCapability.CAPABILITY_ENERGY_CONTAINER, LanteaBlockEntities.NAQUADAH_REACTOR_OUTPUT.get(),
                (NaquadahReactorOutputBlockEntity block, Direction side) -> (IEnergyContainer) block.gregTechAt(side));
        event.registerBlockEntity(GTCapability.CAPABILITY_ENERGY_CONTAINER, LanteaBlockEntities.ZPM_HUB_BASE.get(),
                (ZpmHubBaseBlockEntity block, Direction side) -> (IEnergyContainer) block.gregTechAt(side));
        event.registerBlockEntity(GTCapability.CAPABILITY_ENERGY_CONTAINER, LanteaBlockEntities.ZPM_ADAPTER.get(),
                (ZpmAdapterBlockEntity block, Direction side) -> (IEnergyContainer) block.gregTechAt(side));
        event.registerBlockEntity(GTCapability.CAPABILITY_ENERGY_CONTAINER, LanteaBlockEntities.CONTROL_CHAIR.get(),
                (ControlChairBlockEntity block, Direction side) -> (IEnergyContainer) block.gregTechAt(side));
        // Each capability query builds a fresh wrapper around the queried stack, so charge is
        // always read from the stack itself rather than cached in the wrapper.
        event.registerItem(GTCapability.CAPABILITY_ELECTRIC_ITEM, (stack, context) -> new ModuleElectricItem(stack),
                LanteaItems.ZERO_POINT_MODULE.get());
    }

    /**
     * Returns empty when the stack has no GregTech electric item or that item refuses external
     * discharge. Stored and capacity are read live on every call, not captured when the cell is
     * made.
     */
    public static Optional<EnergyCell> cell(ItemStack stack) {
        IElectricItem item = stack.getCapability(GTCapability.CAPABILITY_ELECTRIC_ITEM);
        if (item == null || !item.canProvideChargeExternally()) {
            return Optional.empty();
        }
        return Optional.of(new EnergyCell() {
            @Override
            public long stored() {
                return item.getCharge();
            }

            @Override
            public long capacity() {
                return item.getMaxCharge();
            }

            @Override
            public long extract(long requested, boolean simulate) {
                // Tier Integer.MAX_VALUE passes any tier check in the item, and ignoreLimit plus
                // externally are both true, so a zero point module's transfer cap is not applied
                // here. A non-positive request returns 0 without calling the item.
                return requested <= 0L ? 0L : item.discharge(requested, Integer.MAX_VALUE, true, true, simulate);
            }
        });
    }

    /**
     * The suppliers are evaluated on every transfer, so the capacitor sees the current time and
     * charged flag; changed runs only when energy actually moved.
     */
    public static Object chairInput(ChairCapacitor capacitor, LongSupplier now, BooleanSupplier charged,
                                    Runnable changed) {
        return new ChairEnergyContainer(capacitor, now, charged, changed);
    }

    public static Object gateInput(GateCableInput cable) {
        return new GateEnergyContainer(cable);
    }

    /**
     * Output-only view for generator-like blocks: it accepts nothing from the network and
     * changeEnergy leaves the stored value alone, so stored energy is only ever changed by the
     * caller's own code. Stored is read live from the supplier, while capacity, voltage and
     * amperage are fixed when the view is made.
     */
    public static Object generatorOutput(LongSupplier stored, long capacity, long voltage, long amperage) {
        return new IEnergyContainer() {
            @Override
            public long acceptEnergyFromNetwork(Direction side, long voltage, long amperage) {
                return 0L;
            }

            @Override
            public boolean inputsEnergy(Direction side) {
                return false;
            }

            public boolean outputsEnergy(Direction side) {
                return true;
            }

            public long changeEnergy(long differenceAmount) {
                return 0L;
            }

            public long getEnergyStored() {
                return stored.getAsLong();
            }

            public long getEnergyCapacity() {
                return capacity;
            }

            @Override
            public long getInputAmperage() {
                return 0L;
            }

            @Override
            public long getInputVoltage() {
                return 0L;
            }

            public long getOutputVoltage() {
                return voltage;
            }

            public long getOutputAmperage() {
                return amperage;
            }
        };
    }

    /**
     * True only when the neighbour exposes a container on that side and that container accepts
     * input from it.
     */
    public static boolean takesEnergy(@Nullable BlockEntity block, Direction side) {
        IEnergyContainer container = container(block, side);
        return container != null && container.inputsEnergy(side);
    }

    /**
     * Queries with a null side, so the answer depends only on whether the block's provider returns
     * a container for the side-less lookup, not on any direction.
     */
    public static boolean carriesEnergy(@Nullable BlockEntity block) {
        return container(block, null) != null;
    }

    /**
     * acceptEnergyFromNetwork returns amperes taken, so the result is converted to energy: 2 amps
     * accepted at 512 V returns 1024. The voltage and amperage are the caller's, unchecked against
     * the target's input limits.
     */
    public static long push(@Nullable BlockEntity block, Direction side, long voltage, long amperage) {
        IEnergyContainer target = container(block, side);
        if (target == null || !target.inputsEnergy(side)) {
            return 0L;
        }
        return target.acceptEnergyFromNetwork(side, voltage, amperage) * voltage;
    }

    /**
     * Unlike push, the packet size comes from the target's own input voltage and amperage, bounded
     * by budget, so the target is never offered more than it declares it can take.
     */
    public static long pushWithin(@Nullable BlockEntity block, Direction side, long budget) {
        if (budget <= 0L) {
            return 0L;
        }
        IEnergyContainer target = container(block, side);
        if (target == null || !target.inputsEnergy(side)) {
            return 0L;
        }
        SafePackets packets = SafePackets.within(target.getInputVoltage(), target.getInputAmperage(), budget);
        // When the budget cannot fill even one packet, the target is not called at all.
        if (packets.amperage() <= 0L) {
            return 0L;
        }
        return target.acceptEnergyFromNetwork(side, packets.voltage(), packets.amperage()) * packets.voltage();
    }

    /**
     * Sizes packets exactly as pushWithin does but sends nothing; the total depends only on the
     * target's declared input limits and the budget, not on how much free space the target has.
     */
    public static long wouldTake(@Nullable BlockEntity block, Direction side, long budget) {
        if (budget <= 0L) {
            return 0L;
        }
        IEnergyContainer target = container(block, side);
        if (target == null || !target.inputsEnergy(side)) {
            return 0L;
        }
        return SafePackets.within(target.getInputVoltage(), target.getInputAmperage(), budget).total();
    }

    @Nullable
    private static IEnergyContainer container(@Nullable BlockEntity block, @Nullable Direction side) {
        // A missing block or one not yet placed in a level yields null; side may be null for a
        // side-less lookup.
        Level level = block == null ? null : block.getLevel();
        if (level == null) {
            return null;
        }
        return level.getCapability(GTCapability.CAPABILITY_ENERGY_CONTAINER, block.getBlockPos(), block.getBlockState(), block, side);
    }

    /**
     * Adapts a ChairCapacitor to GregTech; every side accepts input and the limits reported are
     * the capacitor's constants.
     */
    private record ChairEnergyContainer(ChairCapacitor capacitor, LongSupplier now, BooleanSupplier charged,
                                        Runnable changed) implements IEnergyContainer {
        @Override
        public long acceptEnergyFromNetwork(Direction side, long voltage, long amperage) {
            long accepted = capacitor.acceptPackets(voltage, amperage, now.getAsLong(), charged.getAsBoolean());
            if (accepted > 0L) {
                changed.run();
            }
            return accepted;
        }

        @Override
        public boolean inputsEnergy(Direction side) {
            return true;
        }

        public long changeEnergy(long differenceAmount) {
            // Positive amounts insert and negative ones take, so the return is signed: a request
            // of -500 takes up to 500 and returns minus what was taken.
            long delta = differenceAmount >= 0L
                    ? capacitor.insert(differenceAmount, now.getAsLong(), charged.getAsBoolean(), false)
                    : -capacitor.take(-differenceAmount, false);
            if (delta != 0L) {
                changed.run();
            }
            return delta;
        }

        public long getEnergyStored() {
            return capacitor.stored();
        }

        public long getEnergyCapacity() {
            return ChairCapacitor.CAPACITY;
        }

        @Override
        public long getInputAmperage() {
            return ChairCapacitor.MAX_AMPERAGE;
        }

        @Override
        public long getInputVoltage() {
            return ChairCapacitor.MAX_VOLTAGE;
        }
    }

    /**
     * Adapts the gate's cable buffer; when cableBuffer is empty every operation returns 0, so a
     * gate without a buffer behaves as a full, inert sink.
     */
    private record GateEnergyContainer(GateCableInput cable) implements IEnergyContainer {
        @Override
        public long acceptEnergyFromNetwork(Direction side, long voltage, long amperage) {
            Optional<GateEnergyBuffer> buffer = cable.cableBuffer();
            if (buffer.isEmpty()) {
                return 0L;
            }
            // Whether zero point flow is active is passed in so the buffer can account for it when
            // accepting.
            long accepted = buffer.get().acceptPackets(voltage, amperage, cable.now(), ZeroPointFlow.active());
            // Packets above the gate's input voltage are reported to the gate.
            if (voltage > GateEnergyBuffer.MAX_VOLTAGE) {
                // This report happens after acceptPackets and regardless of how much of the packet
                // was accepted.
                cable.voltageRefused(voltage);
            }
            return accepted;
        }

        @Override
        public boolean inputsEnergy(Direction side) {
            return true;
        }

        public long changeEnergy(long differenceAmount) {
            // Same sign convention as the chair: positive inserts, negative extracts and is
            // returned negated.
            return cable.cableBuffer()
                    .map(buffer -> differenceAmount >= 0L
                            ? buffer.insert(differenceAmount, false, ZeroPointFlow.active())
                            : -buffer.extract(-differenceAmount, false))
                    .orElse(0L);
        }

        public long getEnergyStored() {
            return cable.cableBuffer().map(GateEnergyBuffer::stored).orElse(0L);
        }

        public long getEnergyCapacity() {
            return GateEnergyBuffer.CAPACITY;
        }

        @Override
        public long getInputAmperage() {
            return GateEnergyBuffer.MAX_AMPERAGE;
        }

        @Override
        public long getInputVoltage() {
            return GateEnergyBuffer.MAX_VOLTAGE;
        }
    }

    /**
     * Discharge-only electric item view of a zero point module; charging always returns 0 and
     * chargeable is false.
     */
    private record ModuleElectricItem(ItemStack stack) implements IElectricItem {
        @Override
        public boolean canProvideChargeExternally() {
            return true;
        }

        public boolean chargeable() {
            return false;
        }

        public boolean isDischargeMode() {
            return false;
        }

        /**
         * Discharge mode is fixed at false, so the setter stores nothing.
         */
        public void setDischargeMode(boolean discharge) {
        }

        public long charge(long amount, int tier, boolean ignoreLimit, boolean simulate) {
            return 0L;
        }

        @Override
        public long discharge(long amount, int tier, boolean ignoreLimit, boolean externally, boolean simulate) {
            // Only single, unstacked modules discharge, and only into tier 7 or higher.
            if (stack.getCount() != 1 || tier < ZeroPointModuleItem.TIER || amount <= 0L) {
                return 0L;
            }
            // A call through cell() sets ignoreLimit, so its request is not capped; other callers
            // are held to TRANSFER_LIMIT per call.
            long requested = ignoreLimit ? amount : Math.min(amount, ZeroPointModuleItem.TRANSFER_LIMIT);
            // The actual energy comes out of the module's own cell for this stack, which honours
            // simulate so a simulated call leaves the charge unchanged.
            return ZeroPointModuleItem.cell(stack).extract(requested, simulate);
        }

        public long getTransferLimit() {
            return 131072L;
        }

        @Override
        public long getMaxCharge() {
            return ZeroPointModuleItem.CAPACITY;
        }

        @Override
        public long getCharge() {
            // Charge is read from the stack on every call, so it always matches what discharge
            // last removed.
            return ZeroPointModuleItem.stored(stack);
        }

        public int getTier() {
            return ZeroPointModuleItem.TIER;
        }
    }
}
