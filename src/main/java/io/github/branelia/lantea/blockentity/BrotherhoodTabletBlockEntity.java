/*
 * Stores one optional LockClues clue (a kind plus two integers), saves it as a kind name and two
 * ints, and syncs it to clients through the full saved tag.
 */
package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.core.brotherhood.LockClues;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BrotherhoodTabletBlockEntity extends BlockEntity {
    private static final String KEY_KIND = "Kind";
    private static final String KEY_A = "A";
    private static final String KEY_B = "B";

    /**
     * A null clue means the tablet is blank; nothing is written for it when saving.
     */
    @Nullable
    private LockClues.Clue clue;

    public BrotherhoodTabletBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.BROTHERHOOD_TABLET.get(), pos, state);
    }

    @Nullable
    public LockClues.Clue clue() {
        return clue;
    }

    public void inscribe(LockClues.Clue clue) {
        this.clue = clue;
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Cleared first, so a tag without a kind, or with an unknown kind name, leaves the tablet
        // blank.
        clue = null;
        if (tag.contains(KEY_KIND)) {
            String kind = tag.getString(KEY_KIND);
            // Kinds are matched by enum name, and a missing A or B reads as 0.
            for (LockClues.Kind candidate : LockClues.Kind.values()) {
                if (candidate.name().equals(kind)) {
                    clue = new LockClues.Clue(candidate, tag.getInt(KEY_A), tag.getInt(KEY_B));
                }
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (clue != null) {
            tag.putString(KEY_KIND, clue.kind().name());
            tag.putInt(KEY_A, clue.a());
            tag.putInt(KEY_B, clue.b());
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full save, so clients receive the clue as soon as inscribe
        // triggers a block update.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
