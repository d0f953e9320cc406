package io.github.branelia.lantea.energy;

import io.github.branelia.lantea.block.PowerCableBlock;
import io.github.branelia.lantea.blockentity.PowerCableBlockEntity;
import io.github.branelia.lantea.core.energy.CableKind;
import io.github.branelia.lantea.core.energy.CableLines;
import io.github.branelia.lantea.core.energy.EvenSplit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Cable lines moving energy. The shape bookkeeping is {@link CableLines};
 * this is its wiring — the chunk events that keep it current, and
 * {@link #deliver} pushing into whatever its ends have plugged in.
 */
@EventBusSubscriber(modid = "lantea")
public final class PowerCableNetwork {

    /**
     * Keyed weakly by level, so a dropped level's lines can be collected. All access holds the
     * LINES lock.
     */
    private static final Map<Level, CableLines> LINES = new WeakHashMap<>();

    /** Set while a delivery runs, so a re-entrant delivery is refused. */
    private static boolean delivering;

    private PowerCableNetwork() {
    }

    /**
     * Push up to {@code amount} through the line beginning at {@code start},
     * in up to four rounds split evenly across its ends, and report how much
     * was taken.
     */
    public static int deliver(Level level, BlockPos start, int amount, boolean simulate) {
        // A receiver that calls deliver from inside receiveEnergy gets 0, and client levels never
        // deliver.
        if (delivering || amount <= 0 || !(level instanceof ServerLevel))
            return 0;
        delivering = true;
        try {
            long now = level.getGameTime();
            CableLines.Route route = lines(level).routeFrom(start.asLong(), blocks(level), now);
            List<CableLines.End> ends = route.ends();
            long[] limits = CableKind.limits(GateCableInput.fePerEu());
            // Resolve every end's energy target once
            int count = ends.size();
            // An entry stays null for an unloaded end, a missing block entity, a cable, or a
            // non-receiving target. Such ends are skipped in every round.
            IEnergyStorage[] targets = new IEnergyStorage[count];
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int i = 0; i < count; i++) {
                CableLines.End end = ends.get(i);
                at.set(end.pos());
                if (!level.isLoaded(at))
                    continue;
                BlockEntity block = level.getBlockEntity(at);
                if (block == null || block instanceof PowerCableBlockEntity)
                    continue;
                IEnergyStorage target = EnergyAt.of(block, Direction.from3DDataValue(end.side()));
                if (target != null && target.canReceive())
                    targets[i] = target;
            }
            int left = amount;
            // Extra rounds offer the remainder again when some ends took less than their share.
            for (int round = 0; round < 4 && left > 0; round++) {
                // Ask what each end could take before promising any of it
                long[] wants = new long[count];
                for (int i = 0; i < count; i++) {
                    if (targets[i] == null)
                        continue;
                    // What is left, bounded by the room on this end's cable
                    int room = (int) Math.min(left, route.room(i, limits, now));
                    // Negative replies from a receiver count as wanting nothing.
                    wants[i] = room <= 0 ? 0 : Math.max(0, targets[i].receiveEnergy(room, true));
                }
                // Shares never exceed what is left, and they follow each end's wants.
                long[] shares = EvenSplit.share(left, wants);
                int given = 0;
                for (int i = 0; i < count && left > 0; i++) {
                    if (shares[i] <= 0)
                        continue;
                    // Room is read again because carried() earlier in this round may have lowered
                    // it.
                    int room = (int) Math.min(Math.min(left, shares[i]), route.room(i, limits, now));
                    if (room <= 0)
                        continue;
                    // The reply is clamped to [0, room], so a receiver cannot push left below
                    // zero.
                    int taken = Math.max(0, Math.min(room, targets[i].receiveEnergy(room, simulate)));
                    left -= taken;
                    given += taken;
                    // Simulations record nothing, so cable limits stay as they were.
                    if (!simulate)
                        route.carried(i, taken, now);
                }
                // Stop once a round places nothing; a simulation runs one round
                if (given == 0 || simulate)
                    break;
            }
            // This is the amount actually placed, 0 to amount.
            return amount - left;
        } finally {
            // Reset in finally so a throwing receiver does not block all later deliveries.
            delivering = false;
        }
    }

    /**
     * The block entities at the ends of the cable lines touching this
     * junction, excluding the junction itself and other cables.
     */
    public static List<BlockEntity> joinedTo(Level level, BlockPos junction) {
        if (!(level instanceof ServerLevel))
            return List.of();
        List<BlockEntity> found = new ArrayList<>();
        // An end reached from several sides of the junction is listed once.
        Set<Long> seen = new HashSet<>();
        long now = level.getGameTime();
        for (Direction side : Direction.values()) {
            BlockPos cable = junction.relative(side);
            if (!level.isLoaded(cable) || !(level.getBlockState(cable).getBlock() instanceof PowerCableBlock))
                continue;
            for (CableLines.End end : lines(level).endsFrom(cable.asLong(), blocks(level), now)) {
                BlockPos at = BlockPos.of(end.pos());
                if (end.pos() != junction.asLong() && seen.add(end.pos()) && level.isLoaded(at)) {
                    BlockEntity block = level.getBlockEntity(at);
                    if (block != null && !(block instanceof PowerCableBlockEntity))
                        found.add(block);
                }
            }
        }
        return found;
    }

    /** A cable was added, removed, or changed kind at {@code pos}. */
    public static void changed(Level level, BlockPos pos) {
        if (level instanceof ServerLevel)
            onServerThread(level, lines -> lines.changed(pos.asLong()));
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;
        ChunkPos chunk = event.getChunk().getPos();
        onServerThread(level, lines -> lines.chunkLoaded(chunk.x, chunk.z));
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;
        ChunkPos chunk = event.getChunk().getPos();
        onServerThread(level, lines -> lines.chunkUnloaded(chunk.x, chunk.z));
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // This drops the level's line state so a reloaded level starts fresh.
        if (event.getLevel() instanceof Level level) {
            synchronized (LINES) {
                LINES.remove(level);
            }
        }
    }

    /**
     * Applies a cable topology change on the server thread, queuing it there
     * when called from another thread.
     */
    private static void onServerThread(Level level, Consumer<CableLines> change) {
        MinecraftServer server = level.getServer();
        // Chunk events can arrive off the server thread, so CableLines is only mutated on it.
        if (server != null && !server.isSameThread())
            server.execute(() -> change.accept(lines(level)));
        else
            change.accept(lines(level));
    }

    private static CableLines lines(Level level) {
        synchronized (LINES) {
            return LINES.computeIfAbsent(level, l -> new CableLines());
        }
    }

    /** The world as the line engine asks about it: loaded positions, cable kinds, and energy takers. */
    private static CableLines.Blocks blocks(Level level) {
        // Every Blocks method reuses this one mutable position, so an instance serves one caller
        // at a time.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        return new CableLines.Blocks() {
            @Override
            public boolean loaded(long pos) {
                return level.isLoaded(at.set(pos));
            }

            @Override
            public int kind(long pos) {
                // Returns -1 for a non-cable; otherwise the cable kind's ordinal.
                return level.getBlockState(at.set(pos)).getBlock() instanceof PowerCableBlock cable
                        ? cable.kind().ordinal()
                        : -1;
            }

            @Override
            public boolean taker(long pos) {
                BlockEntity block = level.getBlockEntity(at.set(pos));
                return block != null && !(block instanceof PowerCableBlockEntity);
            }
        };
    }
}
