package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.registry.LanteaBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A reactor output port. It holds no power of its own; on its output side it
 * hands out the socket of the formed controller it is attached to.
 */
public class NaquadahReactorOutputBlockEntity extends BlockEntity {
    /**
     * The position is stored packed into a long and the side as its 3D data value.
     */
    private static final String KEY_CONTROLLER = "Controller";
    private static final String KEY_OUT = "Out";

    /** The controller this port is attached to. */
    @Nullable
    private BlockPos controller;
    /** The side this port serves. */
    @Nullable
    private Direction out;

    public NaquadahReactorOutputBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.NAQUADAH_REACTOR_OUTPUT.get(), pos, state);
    }

    /** Attaches this port to a controller and the side it serves. */
    public void attach(BlockPos controller, Direction out) {
        // Only a real change marks the entity dirty; immutable() keeps a caller's mutable position
        // from shifting the stored one later.
        if (!controller.equals(this.controller) || out != this.out) {
            this.controller = controller.immutable();
            this.out = out;
            setChanged();
        }
    }

    /** Detaches this port from its controller. */
    public void detach() {
        if (controller != null) {
            controller = null;
            out = null;
            setChanged();
        }
    }

    @Nullable
    private NaquadahReactorControllerBlockEntity controller() {
        // The loaded check comes first so a port never reaches into an unloaded chunk; a missing,
        // foreign or unformed controller counts as none.
        if (level == null || controller == null || !level.isLoaded(controller)) {
            return null;
        }
        return level.getBlockEntity(controller)
                instanceof NaquadahReactorControllerBlockEntity own && own.formed() ? own : null;
    }

    /**
     * The controller's energy socket on the output side; null on any other
     * side or when no formed controller is loaded.
     */
    @Nullable
    public IEnergyStorage energyAt(@Nullable Direction side) {
        // A null side, or any port without a side, gets nothing, since out never equals a non-null
        // side while unset.
        NaquadahReactorControllerBlockEntity own = side != null && side == out ? controller() : null;
        return own == null ? null : own.socket();
    }

    /** The GregTech counterpart to {@link #energyAt}, under the same side rule. */
    @Nullable
    public Object gregTechAt(@Nullable Direction side) {
        NaquadahReactorControllerBlockEntity own = side != null && side == out ? controller() : null;
        return own == null ? null : own.gregTechSocket();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        controller = tag.contains(KEY_CONTROLLER) ? BlockPos.of(tag.getLong(KEY_CONTROLLER)) : null;
        out = tag.contains(KEY_OUT) ? Direction.from3DDataValue(tag.getInt(KEY_OUT)) : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Both keys are written only as a pair, so a half-set port saves as detached and loads
        // back with both null.
        if (controller != null && out != null) {
            tag.putLong(KEY_CONTROLLER, controller.asLong());
            tag.putInt(KEY_OUT, out.get3DDataValue());
        }
    }
}
