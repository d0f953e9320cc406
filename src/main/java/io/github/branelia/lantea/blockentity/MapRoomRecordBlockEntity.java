package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A map room record: a slot number and the gate address it shows, synced to clients.
 */
public class MapRoomRecordBlockEntity extends BlockEntity {
    private static final String KEY_SLOT = "Slot";
    private static final String KEY_SYMBOLS = "Symbols";

    /** Slot value for the hub. */
    public static final int HUB = -1;

    private int slot = HUB;
    /** The shown address as Milky Way symbol ids; empty when none. */
    private int[] symbols = new int[0];

    public MapRoomRecordBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.MAP_ROOM_RECORD.get(), pos, state);
    }

    public int slot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
        setChanged();
    }

    /** The shown address, or empty if there is none or it isn't valid. */
    public java.util.Optional<GateAddress> address() {
        if (symbols.length == 0) return java.util.Optional.empty();
        try {
            return java.util.Optional.of(
                    new GateAddress(GlyphSet.MILKY_WAY, java.util.Arrays.stream(symbols).boxed().toList()));
        } catch (IllegalArgumentException e) { // symbols the glyph set rejects
            return java.util.Optional.empty();
        }
    }

    /** Sets the shown address and, on the server, syncs it to clients when it changed. */
    public void show(java.util.Optional<GateAddress> address) {
        int[] next = address.map(a -> a.symbols().stream().mapToInt(Integer::intValue).toArray())
                .orElse(new int[0]);
        // An unchanged address returns before setChanged and the sync, so repeated calls send no
        // packets.
        if (java.util.Arrays.equals(next, symbols)) return;
        symbols = next;
        setChanged();
        // On the client the change stays local.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            // Schedule a block tick once the entity is in a level.
            level.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Without a saved slot the record is the hub, since reading a missing int would give 0.
        slot = tag.contains(KEY_SLOT) ? tag.getInt(KEY_SLOT) : HUB;
        // A missing array reads as empty, which means no address.
        symbols = tag.getIntArray(KEY_SYMBOLS);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(KEY_SLOT, slot);
        tag.putIntArray(KEY_SYMBOLS, symbols);
    }

    /** Render bounds reaching five blocks around the record. */
    public AABB renderBounds() {
        // The bounds reach five blocks in every direction, an 11-block cube centred on the record.
        return new AABB(worldPosition).inflate(5.0);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full save, so clients receive both the slot and the symbols.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
