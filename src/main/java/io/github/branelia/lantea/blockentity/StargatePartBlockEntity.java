/*
 * Keeps, for one block of a stargate structure, the position of the controller it is linked to and
 * an optional cover block state, and sends both to clients. On server load it drops a link that
 * StargateStructureService says can no longer include this position, clears the ASSEMBLED flag,
 * and asks nearby controllers to be scheduled. Both setters return early when the value is
 * unchanged; otherwise they mark the entity dirty and push a block update from the server. The
 * full saved tag doubles as the update tag, so the client's loadAdditional receives the same
 * fields and redraws when either one changed.
 */
package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.GateCells;
import io.github.branelia.lantea.block.GateCover;
import io.github.branelia.lantea.block.StargatePartBlock;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.server.structure.StargateStructureService;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class StargatePartBlockEntity extends BlockEntity implements GateCover.Holder {
    private static final String KEY_CONTROLLER = "Controller";

    @Nullable
    private BlockPos controllerPos;
    @Nullable
    private BlockState cover;

    public StargatePartBlockEntity(final BlockPos pos, final BlockState state) {
        super(LanteaBlockEntities.STARGATE_PART.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.level instanceof final ServerLevel serverLevel) {
            // Drop a stored controller link that can no longer belong to this part.
            if (this.controllerPos != null && !StargateStructureService.isPotentialMemberOf(this.worldPosition, this.controllerPos)) {
                this.controllerPos = null;
                final BlockState state = this.getBlockState();
                if (state.hasProperty(StargatePartBlock.ASSEMBLED) && state.getValue(StargatePartBlock.ASSEMBLED)) {
                    // ASSEMBLED is only rewritten when the state has it and it is true, so an
                    // unassembled part is not set again.
                    serverLevel.setBlock(this.worldPosition, state.setValue(StargatePartBlock.ASSEMBLED, false), Block.UPDATE_CLIENTS);
                }
                this.setChanged();
            }

            // Runs on every server load, whether or not the link was kept.
            StargateStructureService.scheduleNearbyControllers(serverLevel, this.worldPosition);
            if (GateCover.shown(this.getBlockState())) serverLevel.getChunkSource().getLightEngine().checkBlock(this.worldPosition);
        }
    }

    @Nullable
    public BlockPos controllerPos() {
        return this.controllerPos;
    }

    public void setControllerPos(@Nullable final BlockPos controllerPos) {
        // The stored value is an immutable copy, so a mutable position passed in cannot change
        // later; the equality check is made on that copy.
        final BlockPos immutable = controllerPos == null ? null : controllerPos.immutable();
        if (Objects.equals(this.controllerPos, immutable)) return;
        this.controllerPos = immutable;
        // A cover is dropped into the world and cleared only on the server, and only when linking
        // to a controller on a different Y: a part at y=64 linked to a controller at y=70 loses
        // its cover, while unlinking (null) or a same-height controller keeps it.
        if (this.cover != null && immutable != null && immutable.getY() != this.worldPosition.getY()
                && this.level != null && !this.level.isClientSide) {
            GateCover.drop(this.level, this.worldPosition, this.cover);
            this.cover = null;
        }
        this.setChanged();
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    @Nullable
    public BlockState cover() {
        return this.cover;
    }

    @Override
    public void setCover(@Nullable final BlockState cover) {
        if (Objects.equals(this.cover, cover)) return;
        this.cover = cover;
        this.setChanged();
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public ModelData getModelData() {
        // Rendering data is built from the level, the controller link and the cover together.
        return GateCells.modelData(this.level, this.controllerPos, this.worldPosition, this.cover);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        final BlockPos controllerBefore = this.controllerPos;
        // The controller is stored as a packed long; a missing key means the part is unlinked.
        this.controllerPos = tag.contains(KEY_CONTROLLER) ? BlockPos.of(tag.getLong(KEY_CONTROLLER)) : null;
        final BlockState before = this.cover;
        this.cover = GateCover.load(tag);
        // Values from before the load are compared so a redraw happens only when the cover or the
        // controller actually changed.
        if (!Objects.equals(before, this.cover) || !Objects.equals(controllerBefore, this.controllerPos)) GateCover.redraw(this.level, this);
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // No key is written when unlinked, which loadAdditional reads back as null.
        if (this.controllerPos != null) tag.putLong(KEY_CONTROLLER, this.controllerPos.asLong());
        GateCover.save(tag, this.cover);
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // The client gets the same controller and cover fields as a save, which loadAdditional
        // decodes.
        return this.saveWithoutMetadata(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
