/*
 * Runs a power hub block with sockets that each hold one module and move through a timed cycle:
 * insert seats a module, it counts as sealed once HubMotion says enough game time has passed,
 * raise starts it leaving, and take removes it once released. Only sealed modules feed the pool
 * read by capacity, stored, extract and cableLimit. Claimants go through allowed, drawFor or
 * shareFor, which cap each draw with a FairShare against the cable limit and the stored charge. On
 * the server, serverTick periodically rescans what the hub sees through GateFeeds and batches
 * charge changes into client updates. The socket state is saved to NBT, and the update tag adds
 * the seen list for the client.
 */
package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.block.ZpmHubBlock;
import io.github.branelia.lantea.core.energy.FairShare;
import io.github.branelia.lantea.core.energy.ProportionalDraw;
import io.github.branelia.lantea.core.hub.HubMotion;
import io.github.branelia.lantea.core.hub.HubPlan;
import io.github.branelia.lantea.core.hub.HubSight;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.energy.EnergyCell;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.item.OldItemStacks;
import io.github.branelia.lantea.item.ZeroPointModuleItem;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.energy.DhdGatePower;
import io.github.branelia.lantea.server.energy.GateFeeds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Three floor sockets, each holding one power module. The sealed modules are pooled into one energy store
 * whose draw is split fairly between claimants, and the list of what the hub sees syncs to the client.
 */
public class ZpmHubBlockEntity extends BlockEntity {
    /**
     * Keys for the per-socket entries that saveAdditional writes and loadAdditional reads back,
     * one compound per socket in socket order.
     */
    private static final String KEY_SOCKETS = "Sockets";
    private static final String KEY_MODULE = "Module";
    private static final String KEY_SINCE = "Since";
    private static final String KEY_LEAVING = "Leaving";

    /**
     * Gates is written only by getUpdateTag, so loadAdditional finds it in client updates; Version
     * is written on every save.
     */
    private static final String KEY_GATES = "Gates";
    private static final String KEY_VERSION = "Version";
    private static final int VERSION = 2;

    /** How often the hub looks round; a gate or pad counts as recently powered for twice this. */
    private static final int LOOK_TICKS = 20;
    /**
     * Charge changes from real draws reach clients at most once per this many ticks, on game times
     * divisible by it.
     */
    private static final int SYNC_TICKS = 10;

    /**
     * Per-socket state indexed by socket number: an empty stack means a free socket, since holds
     * the game time of the last insert or raise, and leaving turns true on raise. The loops index
     * modules up to HubPlan.SOCKETS.
     */
    private final ItemStack[] modules = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private final long[] since = new long[HubPlan.SOCKETS];
    private final boolean[] leaving = new boolean[HubPlan.SOCKETS];
    /**
     * drawnSinceSync is set by non-simulated extracts and cleared by serverTick when it pushes the
     * update.
     */
    private final FairShare share = new FairShare();
    private boolean drawnSinceSync;

    /** What this hub can “see”. Synced to the client. */
    private List<HubSight> gates = List.of();
    /** Recently-powered gates and pads, and the game time of the last offer to each. */
    private final Map<GateId, Long> gaveAt = new HashMap<>();
    /**
     * Keys are immutable copies, so a caller reusing a mutable position cannot change an entry
     * after it is stored.
     */
    private final Map<BlockPos, Long> padGaveAt = new HashMap<>();

    public ZpmHubBlockEntity(BlockPos pos, BlockState state) {
        super(LanteaBlockEntities.ZPM_HUB.get(), pos, state);
    }

    public Direction facing() {
        return getBlockState().getValue(ZpmHubBlock.FACING);
    }

    /**
     * The block's lower corner plus the facing-dependent centre offset from ZpmHubBlock; socketTop
     * and renderBounds build on this point.
     */
    public Vec3 middle() {
        return Vec3.atLowerCornerOf(worldPosition).add(ZpmHubBlock.centre(facing()));
    }

    public ItemStack module(int socket) {
        return modules[socket];
    }

    public long since(int socket) {
        return since[socket];
    }

    public boolean leaving(int socket) {
        return leaving[socket];
    }

    /**
     * Counts modules in any state, including ones still settling or raised, not only sealed ones.
     */
    public boolean isEmpty() {
        for (var m : modules) {
            if (!m.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Without a level the clock reads 0, so timing checks measure from game time 0.
     */
    private long now() {
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * Sealing is derived from elapsed time rather than stored: a module inserted at tick 100
     * becomes sealed once HubMotion.sealed(now - 100) holds, with no tick needed.
     */
    public boolean sealed(int socket) {
        return !modules[socket].isEmpty() && !leaving[socket] && HubMotion.sealed(now() - since[socket]);
    }

    /**
     * The mirror of sealed, measured from the raise time, so a module becomes takeable only after
     * HubMotion.released passes.
     */
    public boolean raised(int socket) {
        return !modules[socket].isEmpty() && leaving[socket] && HubMotion.released(now() - since[socket]);
    }

    /**
     * Rejects an occupied socket or a stack PowerSources does not accept; it stores a one-item
     * copy and leaves the offered stack's count for the caller to reduce. It restarts the motion
     * clock.
     */
    public boolean insert(int socket, ItemStack offered) {
        if (!modules[socket].isEmpty() || !PowerSources.accepts(offered)) return false;
        modules[socket] = offered.copyWithCount(1);
        since[socket] = now();
        leaving[socket] = false;
        changed();
        return true;
    }

    /**
     * Only a sealed module can be raised, so one still settling cannot. Setting leaving drops it
     * from the pool at once, because sealed requires it false.
     */
    public boolean raise(int socket) {
        if (!sealed(socket)) return false;
        leaving[socket] = true;
        since[socket] = now();
        changed();
        return true;
    }

    /**
     * Returns the stored stack itself and frees the socket. since is left as it was and is reset
     * on the next insert.
     */
    public ItemStack take(int socket) {
        if (!raised(socket)) return ItemStack.EMPTY;
        var taken = modules[socket];
        modules[socket] = ItemStack.EMPTY;
        leaving[socket] = false;
        changed();
        return taken;
    }

    // Register with the server's hub registry while loaded.
    @Override
    public void onLoad() {
        // The hub registry keeps this entity only while it is loaded on a server; setRemoved
        // detaches it before the base removal runs.
        super.onLoad();
        if (level instanceof ServerLevel server) {
            LanteaServerServices.get(server.getServer()).ifPresent(s -> s.hubs().attach(this));
        }
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel server) {
            LanteaServerServices.get(server.getServer()).ifPresent(s -> s.hubs().detach(this));
        }
        super.setRemoved();
    }

    /** Capacity of the sealed modules only — raised or empty sockets add nothing to the pool. */
    public long capacity() {
        var total = 0L;
        for (var socket = 0; socket < HubPlan.SOCKETS; socket++) {
            if (!sealed(socket)) continue;
            total += PowerSources.cell(modules[socket]).map(EnergyCell::capacity).orElse(0L);
        }
        return total;
    }

    public long stored() {
        var total = 0L;
        for (var socket = 0; socket < HubPlan.SOCKETS; socket++) {
            if (!sealed(socket)) continue;
            total += PowerSources.cell(modules[socket]).map(EnergyCell::stored).orElse(0L);
        }
        return total;
    }

    /** Draw from the sealed modules in proportion to their charge. Returns what was actually drawn. */
    public long extract(long amount, boolean simulate) {
        var sealedCells = new ArrayList<EnergyCell>();
        for (var socket = 0; socket < HubPlan.SOCKETS; socket++) {
            if (!sealed(socket)) continue;
            PowerSources.cell(modules[socket]).ifPresent(sealedCells::add);
        }
        var charges = new long[sealedCells.size()];
        for (var i = 0; i < charges.length; i++) {
            charges[i] = sealedCells.get(i).stored();
        }
        var shares = ProportionalDraw.split(amount, charges);

        var taken = 0L;
        for (var i = 0; i < shares.length; i++) {
            if (shares[i] <= 0) continue;
            taken += sealedCells.get(i).extract(shares[i], simulate);
        }
        // Simulated or empty draws change nothing. A real draw marks the data dirty without a
        // client update, and serverTick sends the batched update later.
        if (!simulate && taken > 0) {
            drawnSinceSync = true;
            setChanged();
        }
        return taken;
    }

    /**
     * The cable pull limit the pooled modules sustain: 2,097,152 for each sealed module that still holds charge.
     * 0 once empty.
     */
    public long cableLimit() {
        // A sealed module only counts while it holds charge: with two sealed modules, one of them
        // empty, the limit is one TRANSFER_LIMIT.
        var limit = 0L;
        for (var socket = 0; socket < HubPlan.SOCKETS; socket++) {
            if (!sealed(socket)) continue;
            if (PowerSources.cell(modules[socket]).map(EnergyCell::stored).orElse(0L) > 0) {
                limit += ZeroPointModuleItem.TRANSFER_LIMIT;
            }
        }
        return limit;
    }

    /** What {@code who} may draw, within the pool's stored charge. */
    public long allowed(Object who, long amount, int ticks) {
        // FairShare gets the cable limit and current game time, and the result is further clamped
        // to what the sealed modules actually hold.
        return Math.min(stored(), share.allowed(who, amount, ticks, cableLimit(), now()));
    }

    /** Draw from the pool for {@code who} and record the draw against its fair share. */
    public long drawFor(Object who, long want) {
        // A negative want is clamped to 0, and the share is charged with what extract actually
        // delivered, not with what was asked.
        var given = extract(Math.max(0L, want), false);
        share.took(who, given);
        return given;
    }

    /** A view of this hub's fair share for {@code who}. */
    public DhdGatePower.Share shareFor(Object who, int ticks) {
        // allowed goes through the stored-charge clamp above, while took only records against the
        // fair share and draws no energy; the caller must extract separately.
        return new DhdGatePower.Share() {
            @Override
            public long allowed(long ask) {
                return ZpmHubBlockEntity.this.allowed(who, ask, ticks);
            }

            @Override
            public void took(long got) {
                ZpmHubBlockEntity.this.share.took(who, got);
            }
        };
    }

    // ===== scan =====

    public void serverTick() {
        // Client copies do nothing here; their state arrives only through update packets.
        if (!(level instanceof ServerLevel server)) return;

        // Staggers scans by position so hubs do not all scan on the same tick; floorMod keeps the
        // phase in 0..19 for negative hashes, so a hash of -7 gives phase 13 and scans at ticks
        // 13, 33, 53.
        if (now() % LOOK_TICKS == Math.floorMod(worldPosition.hashCode(), LOOK_TICKS)) {
            lookRound(server);
        }
        if (drawnSinceSync && now() % SYNC_TICKS == 0) {
            drawnSinceSync = false;
            changed();
        }
    }

    /** Records that this hub just gave power to {@code pad}. */
    public void gaveToPad(BlockPos pad) {
        padGaveAt.put(pad.immutable(), now());
    }

    public boolean gavePadLately(BlockPos pad) {
        var at = padGaveAt.get(pad);
        // The window is inclusive: a gift at tick 100 still counts as recent through tick 140.
        return at != null && now() - at <= LOOK_TICKS * 2L;
    }

    /** Records that this hub just gave power to {@code address}. */
    public void gaveTo(GateId address) {
        gaveAt.put(address, now());
    }

    public boolean gaveLately(GateId address) {
        var at = gaveAt.get(address);
        return at != null && now() - at <= LOOK_TICKS * 2L;
    }

    public List<HubSight> gates() {
        return gates;
    }

    private void lookRound(ServerLevel server) {
        // Prunes with the same 40-tick bound that gaveLately and gavePadLately test, so only
        // entries they would already report as stale are removed.
        gaveAt.values().removeIf(at -> now() - at > LOOK_TICKS * 2L);
        padGaveAt.values().removeIf(at -> now() - at > LOOK_TICKS * 2L);
        LanteaServerServices.get(server.getServer()).ifPresent(services -> {
            var seen = GateFeeds.seenBy(services, this);
            // Replacing and syncing only when the list differs keeps quiet scans from sending
            // updates; the copy is unmodifiable, so gates() can hand it out directly.
            if (!seen.equals(gates)) {
                gates = List.copyOf(seen);
                changed();
            }
        });
    }

    // ===== scanner anchors =====

    public Vec3 socketTop(int socket) {
        // The socket's local offset is rotated by the block's yaw into world x and z and placed
        // 1.3 above the middle.
        var local = HubPlan.socket(socket);
        var offset = HubPlan.toWorld(facing().toYRot(), local[0], local[1]);
        var mid = middle();
        return new Vec3(mid.x + offset[0], mid.y + 1.3, mid.z + offset[1]);
    }

    /** The box of a raised module above its socket. */
    public AABB raisedBox(int socket) {
        var c = socketTop(socket);
        // A box 0.19 wide on each horizontal axis, rising 0.285 from the socket top.
        return new AABB(c.x - 0.095, c.y, c.z - 0.095, c.x + 0.095, c.y + 0.285, c.z + 0.095);
    }

    /** Drops every seated module into the world. */
    public void dropModules() {
        // Server only. It clears the sockets without calling changed, and since keeps its old
        // values.
        if (level == null || level.isClientSide) return;
        for (var socket = 0; socket < HubPlan.SOCKETS; socket++) {
            if (modules[socket].isEmpty()) continue;
            var top = socketTop(socket);
            Containers.dropItemStack(level, top.x, top.y, top.z, modules[socket]);
            modules[socket] = ItemStack.EMPTY;
            leaving[socket] = false;
        }
    }

    public double fraction(int socket) {
        // Reads any seated module, sealed or not; an empty socket or a zero capacity gives 0.0, so
        // there is no division by zero.
        var cell = PowerSources.cell(modules[socket]);
        return cell.map(c -> c.capacity() <= 0 ? 0.0 : (double) c.stored() / c.capacity()).orElse(0.0);
    }

    /**
     * setChanged marks the chunk for saving; sendBlockUpdated with UPDATE_CLIENTS makes the server
     * send getUpdatePacket to watching clients.
     */
    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ===== persistence =====

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(KEY_VERSION, VERSION);
        var list = new ListTag();
        for (var socket = 0; socket < HubPlan.SOCKETS; socket++) {
            var entry = new CompoundTag();
            // An empty socket writes no Module key, and loadAdditional reads a missing key back as
            // an empty stack.
            if (!modules[socket].isEmpty()) entry.put(KEY_MODULE, modules[socket].save(registries));
            entry.putLong(KEY_SINCE, since[socket]);
            entry.putBoolean(KEY_LEAVING, leaving[socket]);
            list.add(entry);
        }
        tag.put(KEY_SOCKETS, list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // If the list is short or missing, the remaining sockets load as empty, with since 0 and
        // leaving false.
        var sockets = tag.getList(KEY_SOCKETS, Tag.TAG_COMPOUND);
        for (var socket = 0; socket < HubPlan.SOCKETS; socket++) {
            var entry = socket < sockets.size() ? sockets.getCompound(socket) : new CompoundTag();
            modules[socket] = entry.contains(KEY_MODULE)
                    ? ItemStack.parseOptional(registries, OldItemStacks.stack(entry.getCompound(KEY_MODULE)))
                    : ItemStack.EMPTY;
            since[socket] = entry.getLong(KEY_SINCE);
            leaving[socket] = entry.getBoolean(KEY_LEAVING);
        }
        // Entries use the layout from getUpdateTag: thing ordinal, metres, powering flag and
        // drawing flag. At most HubSight.MOST entries are read, and any entry that is not four
        // ints is skipped.
        if (tag.contains(KEY_GATES, Tag.TAG_LIST)) {
            var list = tag.getList(KEY_GATES, Tag.TAG_INT_ARRAY);
            var read = new ArrayList<HubSight>();
            for (var i = 0; i < Math.min(list.size(), HubSight.MOST); i++) {
                var e = list.getIntArray(i);
                if (e.length == 4) read.add(new HubSight(HubSight.Thing.of(e[0]), e[1], e[2] != 0, e[3] != 0));
            }
            gates = List.copyOf(read);
        }
    }

    // ===== sync =====

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client gets the full saved socket state plus the seen list, which is never written
        // to disk.
        var tag = saveWithoutMetadata(registries);
        var list = new ListTag();
        for (var g : gates) {
            list.add(new IntArrayTag(new int[] {g.thing().ordinal(), g.metres(), g.powering() ? 1 : 0, g.drawing() ? 1 : 0}));
        }
        tag.put(KEY_GATES, list);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so every changed call carries sockets and gates
        // together.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public AABB renderBounds() {
        // Extends 1.1 to each side horizontally and 2.1 upward from the middle, enough to cover
        // raised modules drawn above the sockets.
        var mid = middle();
        var reach = 1.1;
        return new AABB(mid.x - reach, mid.y, mid.z - reach, mid.x + reach, mid.y + 2.1, mid.z + reach);
    }
}
