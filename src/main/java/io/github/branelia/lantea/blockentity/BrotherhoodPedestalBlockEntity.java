/*
 * Runs the trial pedestal: nine seats hold numbered tiles, a player's touch starts a test, and
 * each server tick drives the closing, the per-line sound cues and finally a verdict from
 * BrotherhoodLock using the world seed. A pass releases the linked ZPM plate and grants an
 * advancement. A fail poisons the player and pins them in place while dyingTick lands two hits and
 * then a lethal one. Every change goes through changed(), which marks the entity for saving and
 * pushes an update tag to clients. Only tiles, press times and the plate link are written to disk;
 * the test timestamps and tester travel only in update tags.
 */
package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.BrotherhoodPedestalBlock;
import io.github.branelia.lantea.core.brotherhood.BrotherhoodLock;
import io.github.branelia.lantea.core.brotherhood.BrotherhoodTrial;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.server.brotherhood.BrotherhoodWorld;
import io.github.branelia.lantea.server.journey.JourneyAdvancements;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class BrotherhoodPedestalBlockEntity extends BlockEntity {
    private static final String KEY_VERSION = "Version";
    private static final String KEY_TILES = "Tiles";
    private static final String KEY_PRESSED = "Pressed";
    private static final String KEY_PLATE = "Plate";
    private static final String KEY_TOUCHED = "Touched";
    private static final String KEY_LET_GO = "LetGo";
    private static final String KEY_ENDED = "Ended";
    private static final String KEY_PASSED = "Passed";
    private static final String KEY_TESTER = "Tester";
    private static final int VERSION = 1;

    /**
     * Sentinel for "has not happened" on every timestamp; testing() and holds() compare against
     * it, so it must never be a real game time.
     */
    private static final long NEVER = Long.MIN_VALUE;
    /**
     * Drift allowed before hold() snaps the player back, in blocks; it is squared before comparing
     * with a squared distance.
     */
    private static final double HELD = 0.1;

    /**
     * A tile value of 0 marks an empty seat, which is why full() requires all nine to be non-zero;
     * loadAdditional keeps both arrays at length nine.
     */
    private int[] tiles = new int[9];
    private long[] pressed = new long[9];
    @Nullable private BlockPos plate;

    /**
     * touched marks the test start, letGo is set when the tester drops out before a verdict, and
     * ended is the verdict tick; these reach clients but are not saved to disk.
     */
    private long touched = NEVER;
    private long letGo = NEVER;
    private long ended = NEVER;
    private boolean passed;
    @Nullable private UUID testerId;

    /**
     * Set only in loadAdditional when the incoming tag names a tester, which only update tags do;
     * weak, so an unloaded pedestal can still be collected.
     */
    private static WeakReference<BrotherhoodPedestalBlockEntity> lastTested = new WeakReference<>(null);

    /**
     * These runtime fields are never written to NBT; tester is compared by reference in handsOn,
     * while dying is tracked by UUID.
     */
    @Nullable private Player tester;
    private long lastTouch = NEVER;
    @Nullable private Vec3 heldAt;
    @Nullable private UUID dying;

    public BrotherhoodPedestalBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.BROTHERHOOD_PEDESTAL.get(), pos, state);
    }

    public int tile(int seat) {
        return tiles[seat];
    }

    public int[] tiles() {
        return tiles.clone();
    }

    public long pressedAt(int seat) {
        return pressed[seat];
    }

    @Nullable
    public BlockPos plate() {
        return plate;
    }

    public boolean full() {
        return Arrays.stream(tiles).allMatch(n -> n != 0);
    }

    public long touchedAt() {
        return touched;
    }

    public long letGoAt() {
        return letGo;
    }

    public long endedAt() {
        return ended;
    }

    public boolean passed() {
        return passed;
    }

    public boolean testing() {
        // A test runs from the touch until either a let-go or a verdict; after a reload from disk
        // all three times read as NEVER, so no test is running.
        return touched != NEVER && letGo == NEVER && ended == NEVER;
    }

    public boolean closed(long now) {
        // True once the running test has lasted at least CLOSE ticks, the point after which the
        // tester no longer needs to keep touching.
        return testing() && now - touched >= BrotherhoodTrial.CLOSE;
    }

    @Nullable
    public static BrotherhoodPedestalBlockEntity lastTested() {
        return lastTested.get();
    }

    public boolean holds(UUID player, long now) {
        // && binds tighter than ||, so the tester counts as held during the test or, after a
        // failed verdict, for DYING ticks from ended.
        return player.equals(testerId)
                && (testing() || ended != NEVER && !passed && now - ended < BrotherhoodTrial.DYING);
    }

    public void lay(int seat, int number, long now) {
        tiles[seat] = number;
        pressed[seat] = now;
        changed();
    }

    public void lift(int seat) {
        tiles[seat] = 0;
        // Resets the press time to 0, not NEVER, matching a never-laid seat in a fresh array.
        pressed[seat] = 0;
        changed();
    }

    public void link(BlockPos plate) {
        // immutable() matters if the caller passes a mutable position it will change later.
        this.plate = plate.immutable();
        changed();
    }

    public void handsOn(Player player, long now) {
        // During a test only the tester's touches refresh lastTouch; touches from anyone else are
        // ignored.
        if (testing()) {
            if (player == tester) {
                lastTouch = now;
            }
            return;
        }
        if (dying != null) {
            return;
        }
        // The pedestal stays shut for a while after a verdict before a new test can start.
        if (ended != NEVER && now - ended < BrotherhoodTrial.shutFor(passed) + BrotherhoodTrial.SINK) {
            return;
        }
        // After a let-go, ended is still NEVER, so the shut check above is skipped and a new test
        // can start at once.
        tester = player;
        testerId = player.getUUID();
        lastTouch = now;
        heldAt = player.position();
        touched = now;
        letGo = NEVER;
        ended = NEVER;
        passed = false;
        sound(SoundEvents.GRINDSTONE_USE, 0.7f, 0.5f);
        changed();
    }

    /**
     * Game time of the failed verdict; it is paired with dying and cleared with it in endDying.
     */
    private long dyingAt = NEVER;

    public void serverTick(Level level, BlockPos pos, BlockState state) {
        // While a failed tester is dying, the normal test logic is skipped entirely.
        if (dying != null && level instanceof ServerLevel server) {
            dyingTick(server, pos);
            return;
        }
        long now = level.getGameTime();

        // Exact match, so this plays once, on the first tick after the shut period for this
        // verdict.
        if (ended != NEVER && now - ended == BrotherhoodTrial.shutFor(passed) + 1) {
            sound(SoundEvents.IRON_DOOR_OPEN, 0.9f, 0.7f);
        }
        if (!testing() || !(level instanceof ServerLevel server)) {
            return;
        }

        Player held = tester;
        // 256.0 is a squared distance, so moving more than 16 blocks from the pedestal centre ends
        // the hold.
        if (held == null || held.isRemoved() || !held.isAlive()
                || held.level() != level
                || held.distanceToSqr(Vec3.atCenterOf(pos)) > 256.0) {
            stopHolding(now);
            return;
        }

        // Before the pedestal closes, the player has to keep touching it.
        long elapsed = now - touched;
        if (elapsed < BrotherhoodTrial.CLOSE) {
            // handsOn refreshes lastTouch only for the tester, so a gap longer than LET_GO ticks
            // counts as letting go.
            if (now - lastTouch > BrotherhoodTrial.LET_GO) {
                stopHolding(now);
                return;
            }
            hold(held);
            return;
        }
        // since counts ticks from the moment of closing; since == 0 is the closing tick itself.
        long since = elapsed - BrotherhoodTrial.CLOSE;

        if (since == 0) {
            sound(SoundEvents.IRON_DOOR_CLOSE, 1f, 0.7f);
        } else if (since == 6) {
            sound(SoundEvents.STONE_PLACE, 1f, 0.5f);
        }
        hold(held);

        int[] laid = tiles;
        // The loop covers every lit line plus the first unlit one, capped at the last line index.
        int lit = BrotherhoodTrial.lit(laid);
        for (int line = 0; line <= Math.min(lit, BrotherhoodTrial.LINE_COUNT - 1); line++) {
            // Each covered line gets a press sound at its turn, and lit lines also chime, with
            // pitch rising 0.2 per line.
            if (since == BrotherhoodTrial.turn(line) + BrotherhoodTrial.PRESS) {
                sound(SoundEvents.STONE_PLACE, 1f, 0.6f);
                if (line < lit) {
                    sound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 0.6f + 0.2f * line);
                }
            } else if (line == lit && since == BrotherhoodTrial.turn(line) + BrotherhoodTrial.FLASH) {
                sound(SoundEvents.STONE_HIT, 1f, 0.5f);
            }
        }
        int fourth = BrotherhoodTrial.turn(BrotherhoodTrial.LINE_COUNT - 1);
        // Extra cue two ticks after the last line's press, played only when every line is lit.
        if (lit == BrotherhoodTrial.LINE_COUNT && since == fourth + BrotherhoodTrial.PRESS + 2) {
            sound(SoundEvents.GRINDSTONE_USE, 0.5f, 0.5f);
        }

        // The verdict tick depends on the laid tiles, so differently filled pedestals decide at
        // different times.
        if (since >= BrotherhoodTrial.verdict(laid)) {
            verdict(server, held, now);
        }
    }

    private void verdict(ServerLevel server, Player held, long now) {
        // The outcome depends on both the tiles and the server's world seed.
        passed = BrotherhoodLock.opens(tiles, server.getSeed());
        ended = now;
        tester = null;
        // A pass frees the player; on a fail heldAt is kept so dyingTick goes on pinning them.
        if (passed) {
            heldAt = null;
        }
        changed();
        if (passed) {
            // The plate opens only if it is linked, the block entity there is a ZPM plate, and
            // BrotherhoodWorld does not report it as taken.
            if (plate != null
                    && server.getBlockEntity(plate) instanceof BrotherhoodZpmPlateBlockEntity zpm
                    && !BrotherhoodWorld.of(server.getServer()).taken()) {
                zpm.release(now);
                server.playSound(null, plate, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1f, 0.5f);
            }
            if (held instanceof ServerPlayer sp) {
                JourneyAdvancements.passedTest(sp);
            }
            sound(SoundEvents.STONE_PLACE, 1f, 0.5f);
        } else {
            sound(SoundEvents.IRON_DOOR_CLOSE, 1f, 0.5f);
            held.addEffect(new MobEffectInstance(MobEffects.POISON, BrotherhoodTrial.POISON, 1));
            held.displayClientMessage(Component.translatable("lantea.brotherhood.failed")
                    .withStyle(ChatFormatting.RED), true);
            dying = held.getUUID();
            dyingAt = now;
        }
    }

    private void dyingTick(ServerLevel server, BlockPos pos) {
        long since = server.getGameTime() - dyingAt;
        // The player is looked up by UUID every tick instead of through a held reference.
        Player held = server.getPlayerByUUID(dying);
        if (held == null || held.isRemoved() || !held.isAlive()
                || held.distanceToSqr(Vec3.atCenterOf(pos)) > 256.0) {
            endDying();
            return;
        }
        hold(held);
        if (since == BrotherhoodTrial.FIRST_HIT || since == BrotherhoodTrial.SECOND_HIT) {
            // Clearing invulnerableTime lets the hit land even while the damage-immunity window
            // from an earlier hit, such as poison, is still running.
            held.invulnerableTime = 0;
            held.hurt(server.damageSources().source(BrotherhoodPedestalBlock.TEST), BrotherhoodTrial.HIT_HEALTH);
        } else if (since >= BrotherhoodTrial.DYING) {
            held.invulnerableTime = 0;
            // Damage far beyond any health, applied once the DYING period is over.
            held.hurt(server.damageSources().source(BrotherhoodPedestalBlock.TEST), Float.MAX_VALUE);
            endDying();
        }
    }

    private void endDying() {
        dying = null;
        dyingAt = NEVER;
        heldAt = null;
    }

    private void stopHolding(long now) {
        // ended stays NEVER here, so handsOn applies no shut period after a let-go.
        letGo = now;
        tester = null;
        heldAt = null;
        sound(SoundEvents.PISTON_CONTRACT, 0.5f, 0.6f);
        changed();
    }

    // Pins the player to where they stood when the test began, keeping their view direction.
    private void hold(Player player) {
        if (heldAt == null) {
            return;
        }
        // Within the HELD radius nothing is done, which avoids sending a teleport every tick for
        // tiny movements.
        if (player.position().distanceToSqr(heldAt) <= HELD * HELD) {
            return;
        }
        player.setDeltaMovement(Vec3.ZERO);
        // Yaw and pitch are flagged as relative, so the server sends a zero rotation change and
        // the client keeps its look direction.
        if (player instanceof ServerPlayer server) {
            server.connection.teleport(heldAt.x, heldAt.y, heldAt.z,
                    player.getYRot(), player.getXRot(),
                    EnumSet.of(RelativeMovement.Y_ROT, RelativeMovement.X_ROT));
        } else {
            player.teleportTo(heldAt.x, heldAt.y, heldAt.z);
        }
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        if (level != null) {
            level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, volume, pitch);
        }
    }

    private void changed() {
        setChanged();
        // On the server this sends getUpdatePacket to clients, which is how the test timestamps
        // reach them.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key yields an empty array, so wrong-length or absent data falls back to nine
        // empty seats.
        int[] read = tag.getIntArray(KEY_TILES);
        tiles = read.length == 9 ? read : new int[9];
        long[] times = tag.getLongArray(KEY_PRESSED);
        pressed = times.length == 9 ? times : new long[9];
        plate = NbtUtils.readBlockPos(tag, KEY_PLATE).orElse(null);
        // These keys come only from update tags, so a tag loaded from disk leaves them at NEVER.
        touched = tag.contains(KEY_TOUCHED) ? tag.getLong(KEY_TOUCHED) : NEVER;
        letGo = tag.contains(KEY_LET_GO) ? tag.getLong(KEY_LET_GO) : NEVER;
        ended = tag.contains(KEY_ENDED) ? tag.getLong(KEY_ENDED) : NEVER;
        passed = tag.getBoolean(KEY_PASSED);
        testerId = tag.hasUUID(KEY_TESTER) ? tag.getUUID(KEY_TESTER) : null;
        if (testerId != null) {
            lastTested = new WeakReference<>(this);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The version is written but loadAdditional does not read it.
        tag.putInt(KEY_VERSION, VERSION);
        tag.putIntArray(KEY_TILES, tiles);
        tag.putLongArray(KEY_PRESSED, pressed);
        if (plate != null) {
            tag.put(KEY_PLATE, NbtUtils.writeBlockPos(plate));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from the saved data and adds the test state and tester that saveAdditional leaves
        // out.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putLong(KEY_TOUCHED, touched);
        tag.putLong(KEY_LET_GO, letGo);
        tag.putLong(KEY_ENDED, ended);
        tag.putBoolean(KEY_PASSED, passed);
        if (testerId != null) {
            tag.putUUID(KEY_TESTER, testerId);
        }
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
