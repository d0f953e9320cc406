/*
 * Tracks a sliding plate: release() records when it starts sliding out, take() records when it is
 * taken and starts sliding back, and out(now) turns those times into an eased 0 to 1 offset. On
 * the server, settle() mirrors that motion into the mandala block's DISC state and schedules a
 * block tick while it is still moving. On the client, setBlockState records when the disc state
 * last changed. The release time, taken flag and taken time are saved and also sent whole to
 * clients.
 */
package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.BrotherhoodMandalaBlock;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BrotherhoodZpmPlateBlockEntity extends BlockEntity {
    /**
     * Durations in ticks for sliding out and sliding back.
     */
    public static final int SLIDE = 40;
    public static final int RETURN = 40;

    private static final String KEY_VERSION = "Version";
    private static final String KEY_OUT = "Out";
    private static final String KEY_TAKEN = "Taken";
    private static final String KEY_TAKEN_AT = "TakenAt";
    private static final int VERSION = 2;

    /**
     * Long.MIN_VALUE means not yet released or not yet taken; released() and settle() test against
     * it.
     */
    private long out = Long.MIN_VALUE;
    private boolean taken;
    private long takenAt = Long.MIN_VALUE;
    /**
     * Client-side only and never saved: the game time at which the DISC value was last seen to
     * change.
     */
    private long discSeen = Long.MIN_VALUE;

    public BrotherhoodZpmPlateBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.BROTHERHOOD_ZPM_PLATE.get(), pos, state);
    }

    public boolean released() {
        return out != Long.MIN_VALUE;
    }

    public long outAt() {
        return out;
    }

    public boolean taken() {
        return taken;
    }

    public long takenAt() {
        return takenAt;
    }

    // How far the plate is slid out, from 0 (in) to 1 (fully out).
    public float out(double now) {
        if (!released()) {
            return 0f;
        }
        if (!taken) {
            return eased((float) ((now - out) / SLIDE));
        }
        // Taken with no recorded time, which happens when take() ran without a level, reads as
        // fully in.
        if (takenAt == Long.MIN_VALUE) {
            return 0f;
        }
        // The return starts from the offset reached at takenAt; taken twenty ticks after release,
        // it falls from 0.5 to 0 over RETURN ticks.
        return eased((takenAt - out) / (float) SLIDE) * (1f - eased((float) ((now - takenAt) / RETURN)));
    }

    /**
     * Smoothstep on t clamped to 0..1, so values outside the slide window hold at the ends.
     */
    private static float eased(float t) {
        float c = Math.min(1f, Math.max(0f, t));
        return c * c * (3f - 2f * c);
    }

    public void release(long now) {
        // Only the first release counts; later calls keep the original start time.
        if (!released()) {
            out = now;
            changed();
            settle();
        }
    }

    public void take() {
        if (taken) {
            return;
        }
        taken = true;
        // Without a level, taken is still set but takenAt stays unset.
        if (level != null) {
            takenAt = level.getGameTime();
            if (!level.isClientSide) {
                level.playSound(null, worldPosition, SoundEvents.PISTON_CONTRACT,
                        SoundSource.BLOCKS, 1f, 0.5f);
            }
        }
        changed();
        settle();
    }

    // Brings the block's disc state in line with the slide and schedules a tick while it moves.
    public void settle() {
        if (level != null && !level.isClientSide
                && getBlockState().getBlock() instanceof BrotherhoodMandalaBlock) {
            // left is the number of ticks until the current motion ends; a plate that is not
            // released, or taken with no time, rests IN.
            long left = 0;
            BrotherhoodMandalaBlock.Disc disc = BrotherhoodMandalaBlock.Disc.IN;
            if (released() && !taken) {
                left = out + SLIDE - level.getGameTime();
                disc = BrotherhoodMandalaBlock.Disc.OUT;
            } else if (released() && takenAt != Long.MIN_VALUE) {
                left = takenAt + RETURN - level.getGameTime();
            }
            if (left > 0) {
                disc = BrotherhoodMandalaBlock.Disc.MOVING;
                // Example: released at tick 100 and settled at tick 110, left is 30, so the disc
                // is MOVING and a tick is scheduled 31 ticks later.
                level.scheduleTick(worldPosition, getBlockState().getBlock(), (int) Math.min(left, SLIDE) + 1);
            }
            // The block is only updated when the DISC value actually differs.
            if (getBlockState().getValue(BrotherhoodMandalaBlock.DISC) != disc) {
                level.setBlock(worldPosition, getBlockState().setValue(BrotherhoodMandalaBlock.DISC, disc),
                        Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // On the server, a plate that was ever released or whose disc is not resting IN gets a
        // block tick one tick after it loads.
        if (level != null && !level.isClientSide
                && getBlockState().getBlock() instanceof BrotherhoodMandalaBlock
                && (released() || getBlockState().getValue(BrotherhoodMandalaBlock.DISC)
                    != BrotherhoodMandalaBlock.Disc.IN)) {
            level.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
        }
    }

    @Override
    public void setBlockState(BlockState state) {
        // Both states must be mandala blocks, because getValue throws for a property the state
        // lacks.
        if (level != null && level.isClientSide
                && state.getBlock() instanceof BrotherhoodMandalaBlock
                && getBlockState().getBlock() instanceof BrotherhoodMandalaBlock
                && state.getValue(BrotherhoodMandalaBlock.DISC) != getBlockState().getValue(BrotherhoodMandalaBlock.DISC)) {
            discSeen = level.getGameTime();
        }
        super.setBlockState(state);
    }

    public long discSeen() {
        return discSeen;
    }

    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys fall back to the MIN_VALUE sentinels, and a missing Taken reads as false.
        out = tag.contains(KEY_OUT) ? tag.getLong(KEY_OUT) : Long.MIN_VALUE;
        taken = tag.getBoolean(KEY_TAKEN);
        takenAt = tag.contains(KEY_TAKEN_AT) ? tag.getLong(KEY_TAKEN_AT) : Long.MIN_VALUE;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(KEY_VERSION, VERSION);
        // Both times are written even when they are still the sentinel, and loadAdditional reads
        // them back unchanged.
        tag.putLong(KEY_OUT, out);
        tag.putBoolean(KEY_TAKEN, taken);
        tag.putLong(KEY_TAKEN_AT, takenAt);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
