package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.AtlantisDoorBlock;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.server.gene.AncientGenes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * An Atlantis door's settings (automatic opening, gene requirement, lock) and the slide of its
 * leaves.
 *
 * <p>The server opens and closes the door for players it answers; the client only animates how
 * far open the leaves appear to stand.</p>
 */
public class AtlantisDoorBlockEntity extends BlockEntity {
    /** The leaves' travel, in ticks. */
    public static final int SLIDE_TICKS = 34;

    /**
     * Probing only on every second tick halves the entity lookups. A door therefore reacts up to
     * one tick late.
     */
    private static final int LOOK_EVERY = 2;
    /**
     * In ticks. A door stays open this long after both the last sighting and the last accepted
     * click.
     */
    private static final int STAY_OPEN = 60;
    /** How far in front of and behind the door the presence probe reaches, short of its last half
     *  block. */
    private static final double REACH = 4.0;

    private static final String AUTO = "Auto";
    private static final String GENE = "Gene";
    private static final String LOCKED = "Locked";

    /**
     * -1 means the client has not ticked yet. apart then falls back to the block state.
     */
    private float before = -1;
    private float now = -1;
    /**
     * Half of Long.MIN_VALUE keeps gameTime - clickedAt from overflowing. Long.MIN_VALUE would
     * wrap to a negative difference and refuse every click.
     */
    private long clickedAt = Long.MIN_VALUE / 2;
    private boolean auto;
    private boolean gene;
    private boolean locked;
    /** The last game time an answered player was seen near this door. */
    private long lastSeen = Long.MIN_VALUE / 2;

    public AtlantisDoorBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.ATLANTIS_DOOR.get(), pos, state);
    }

    // --- the client's rendering of the slide ------------------------------------------------

    public void clientTick(BlockState state) {
        float target = state.getValue(AtlantisDoorBlock.OPEN) ? 1 : 0;
        if (now < 0) now = target; // First light: the leaves appear as they are, never slide in.
        before = now;
        float step = 1f / SLIDE_TICKS;
        // Each tick moves 1/34 toward the target, so a full open or close takes SLIDE_TICKS.
        now = now < target ? Math.min(target, now + step) : Math.max(target, now - step);
    }

    /** How far open the leaves stand at {@code partialTick}, eased with a smoothstep. */
    public float apart(float partialTick) {
        if (now < 0) return getBlockState().getValue(AtlantisDoorBlock.OPEN) ? 1 : 0;
        // Worked numbers: t 0.25 eases to about 0.156, t 0.5 to 0.5, and t 0.75 to about 0.844.
        float t = Mth.lerp(partialTick, before, now);
        // Smoothstep: still, then moving, then still again.
        return t * t * (3 - 2 * t);
    }

    /** The render bounds: one block around the door on each side, four blocks high. */
    public AABB renderBox() {
        BlockPos p = getBlockPos();
        return new AABB(
                p.getX() - 1.0, p.getY(), p.getZ() - 1.0,
                p.getX() + 2.0, p.getY() + 4.0, p.getZ() + 2.0);
    }

    // --- the server's part of the will ------------------------------------------------------

    public void serverTick(Level level, BlockState state) {
        // A door that is not automatic, or is locked, is never opened or closed here, whatever its
        // current state.
        if (!auto || locked || level.getGameTime() % LOOK_EVERY != 0) return;

        // The presence probe spans the doorway across and reaches past it in front and behind.
        Direction facing = state.getValue(AtlantisDoorBlock.FACING);
        // Worked numbers: facing north gives right = west. ax is then 1.5 and az is 4.5, a probe 3
        // blocks across, 9 deep and 3.25 high.
        Direction right = facing.getCounterClockWise();
        BlockPos p = getBlockPos();
        double cx = p.getX() + 0.5, cz = p.getZ() + 0.5;
        double halfAcross = 1.5; // the doorway plus the posts, slightly
        double halfDeep = REACH + 0.5;
        double ax = Math.abs(right.getStepX()) * halfAcross + Math.abs(facing.getStepX()) * halfDeep;
        double az = Math.abs(right.getStepZ()) * halfAcross + Math.abs(facing.getStepZ()) * halfDeep;
        AABB box = new AABB(
                cx - ax, p.getY(), cz - az, cx + ax, p.getY() + 3.25, cz + az);

        boolean someone = false;
        for (Player player : level.getEntitiesOfClass(Player.class, box)) {
            if (!player.isSpectator() && answers(player)) { someone = true; break; }
        }

        long time = level.getGameTime();
        if (someone) {
            lastSeen = time;
            // Someone the door answers is near: open it.
            if (!state.getValue(AtlantisDoorBlock.OPEN)) AtlantisDoorBlock.setOpen(level, getBlockPos(), state, true);
        } else if (state.getValue(AtlantisDoorBlock.OPEN) && !state.getValue(AtlantisDoorBlock.POWERED)
                && time - lastSeen >= STAY_OPEN && time - clickedAt >= STAY_OPEN) {
            AtlantisDoorBlock.setOpen(level, getBlockPos(), state, false);
        }
    }

    /** Whether {@code player} may push this leaf at all, ignoring signals but not the lock. */
    public boolean answers(Player player) {
        // A lock refuses everyone. With the gene setting on, only players AncientGenes reports as
        // carriers are answered.
        return !locked && (!gene || AncientGenes.carries(player));
    }

    /** Whether a click is accepted: at most one per fifty ticks. An accepted click is remembered. */
    public boolean mayClick(long gameTime) {
        // Example: a click accepted at tick 100 means clicks are refused until tick 150.
        if (gameTime - clickedAt < AtlantisDoorBlock.CLICK_PAUSE) return false;
        clickedAt = gameTime;
        return true;
    }

    public boolean auto() { return auto; }
    public boolean gene() { return gene; }
    public boolean locked() { return locked; }

    /**
     * 0 sets auto and 1 sets gene. Any other value sets locked.
     */
    public void set(int which, boolean on) {
        switch (which) {
            case 0 -> auto = on;
            case 1 -> gene = on;
            default -> locked = on;
        }
        setChanged();
    }

    /**
     * Only the settings persist. After a reload lastSeen and clickedAt start far in the past, so
     * an open automatic door with nobody near closes on its next probe.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean(AUTO, auto);
        tag.putBoolean(GENE, gene);
        tag.putBoolean(LOCKED, locked);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        auto = tag.getBoolean(AUTO);
        gene = tag.getBoolean(GENE);
        locked = tag.getBoolean(LOCKED);
    }

}
