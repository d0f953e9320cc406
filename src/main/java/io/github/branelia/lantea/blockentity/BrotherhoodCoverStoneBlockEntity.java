package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.registry.LanteaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A cover stone's motion: when it started, and which way it slides. Pure time does the rest, on
 *  the client as on the server. */
public class BrotherhoodCoverStoneBlockEntity extends BlockEntity {
    /** How long the stone sinks before it slides, in ticks. */
    public static final int DROP = 4;
    /** How long the slide takes, in ticks. */
    public static final int SLIDE = 26;
    /** How far the stone sinks, in blocks. */
    public static final double SINK = 1 / 16d;

    private static final String KEY_START = "Start";
    private static final String KEY_WAY = "Way";

    /**
     * Long.MIN_VALUE means the stone has not started moving. serverTick never removes it then.
     */
    private long start = Long.MIN_VALUE;
    /** The horizontal way the stone slides. */
    private Direction way = Direction.EAST;

    public BrotherhoodCoverStoneBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.BROTHERHOOD_COVER_STONE.get(), pos, state);
    }

    public void start(long now, Direction way) {
        this.start = now;
        this.way = way;
        setChanged();
        if (level != null && !level.isClientSide) {
            // Flag 2 pushes the change to clients. The update packet carries start and way, so
            // clients run the same motion from the same start.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public long startedAt() {
        return start;
    }

    public Direction way() {
        return way;
    }

    /** How far it has sunk and how far it has slid at {@code now}, each from 0 to 1; the slide is
     *  eased with a smoothstep. */
    public double[] progress(double now) {
        double since = now - start;
        // Worked numbers: 2 ticks in, tip is 0.5. At 17 ticks the raw slide is 13/26 = 0.5, eased
        // to 0.5. From 30 ticks on, both are 1.
        double tip = Math.min(1, Math.max(0, since / DROP));
        double slide = Math.min(1, Math.max(0, (since - DROP) / SLIDE));
        return new double[]{tip, slide * slide * (3 - 2 * slide)};
    }

    /** Removes the stone once it has finished sinking and sliding. */
    public void serverTick(Level level, BlockPos pos, BlockState state) {
        // The stone is removed DROP + SLIDE = 30 ticks after it started.
        if (start == Long.MIN_VALUE || level.getGameTime() - start < DROP + SLIDE) return;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing start reads as not started.
        start = tag.contains(KEY_START) ? tag.getLong(KEY_START) : Long.MIN_VALUE;
        // A missing way reads as data value 0.
        way = Direction.from2DDataValue(tag.getInt(KEY_WAY));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong(KEY_START, start);
        tag.putInt(KEY_WAY, way.get2DDataValue());
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full save, so a client loading the chunk gets start and way too.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
