package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.core.brotherhood.MuralMap;
import io.github.branelia.lantea.item.BrotherhoodMapPieceItem;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** What a mural carries: the map piece laid on it with its lines until it is lifted, and, once it
 *  has been made whole, its words and when that happened. */
public class BrotherhoodMuralBlockEntity extends BlockEntity {
    private static final String KEY_VERSION = "Version";
    private static final String KEY_PIECE = "Piece";
    private static final String KEY_FIXED = "Fixed";
    private static final String KEY_LINES = "Lines";
    private static final String KEY_WHOLE = "Whole";
    private static final String KEY_WORDS = "Words";
    private static final String KEY_BURNT_AT = "BurntAt";
    /** How long the burn takes, in ticks. */
    private static final float BURN = 3;
    /** Marks a mural that has not been burnt. */
    private static final long NEVER = Long.MIN_VALUE;

    private static final int VERSION = 1;

    /**
     * -1 means no piece is laid. lift restores it.
     */
    private int piece = -1;
    private boolean fixed;
    private List<MuralMap.Line> lines = List.of();
    /** Whether the mural has been made whole. */
    private boolean whole;
    private String words = "";
    /** The game time the mural was made whole, or {@link #NEVER}. */
    private long burntAt = NEVER;

    public BrotherhoodMuralBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.BROTHERHOOD_MURAL.get(), pos, state);
    }

    public int piece() {
        return piece;
    }

    public boolean fixed() {
        return fixed;
    }

    public List<MuralMap.Line> lines() {
        return lines;
    }

    public boolean whole() {
        return whole;
    }

    public String words() {
        return words;
    }

    public void lay(int piece, List<MuralMap.Line> lines, boolean fixed) {
        this.piece = piece;
        // Copied, so later changes to the caller's list leave the mural unchanged.
        this.lines = List.copyOf(lines);
        this.fixed = fixed;
        changed();
    }

    public void lift() {
        this.piece = -1;
        this.lines = List.of();
        this.fixed = false;
        changed();
    }

    /** How far the burn has come at {@code partialTick}, from 0 to 1; 1 when there has been no
     *  burn or the mural is not in a level. */
    public float burnt(float partialTick) {
        if (burntAt == NEVER || level == null) return 1;
        long passed = level.getGameTime() - burntAt;
        // Worked numbers: 1 tick passed at partialTick 0.5 gives 0.5, and from 3 ticks on it stays
        // at 1. If the game time is before burntAt, the result clamps to 0.
        return Math.max(0, Math.min(1, (passed + partialTick) / BURN));
    }

    /** Makes the mural whole with {@code words}, starting the burn at {@code now}. */
    public void makeWhole(String words, long now) {
        // The laid piece and its lines are left as they are.
        whole = true;
        this.words = words;
        burntAt = now;
        changed();
    }

    /**
     * Every mutator goes through here, so the save is marked dirty and clients are told at once.
     * Flag 2 sends the block update without neighbour updates.
     */
    private void changed() {
        setChanged();
        // Tell nearby clients at once.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Saves always write the piece, so -1 only covers tags without it.
        piece = tag.contains(KEY_PIECE) ? tag.getInt(KEY_PIECE) : -1;
        fixed = tag.getBoolean(KEY_FIXED);
        lines = BrotherhoodMapPieceItem.readLines(tag.getList(KEY_LINES, Tag.TAG_COMPOUND));
        whole = tag.getBoolean(KEY_WHOLE);
        words = tag.getString(KEY_WORDS);
        // burntAt is written only once set, so a missing key reads back as NEVER.
        burntAt = tag.contains(KEY_BURNT_AT) ? tag.getLong(KEY_BURNT_AT) : NEVER;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(KEY_VERSION, VERSION);
        tag.putInt(KEY_PIECE, piece);
        tag.putBoolean(KEY_FIXED, fixed);
        tag.put(KEY_LINES, BrotherhoodMapPieceItem.writeLines(lines));
        tag.putBoolean(KEY_WHOLE, whole);
        tag.putString(KEY_WORDS, words);
        if (burntAt != NEVER) tag.putLong(KEY_BURNT_AT, burntAt);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full save serves as the update tag, so clients see the piece, lines, words and burn
        // start.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
