/*
 * Asks the server to launch a drone from the control chair the sender rides, with up to eight
 * candidate entity ids, a fallback aim point and a pad position. The handler requires a seat, an
 * awake chair and a per-player rate limit. It then picks the first candidate that is lockable and
 * within DroneFlight.RANGE of the chair axis, or else checks the aim point against that range,
 * before calling the chair's fire method.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.core.chair.DroneFlight;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.entity.DroneTargets;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -&gt; server: fire a drone from the chair the rider is in. `targets` is an ordered
 *  list of entity ids; the first that validates wins, otherwise the drone goes to `aim`. */
public record DroneLaunchC2S(int[] targets, Vec3 aim, BlockPos pad) implements CustomPacketPayload {

    public static final Type<DroneLaunchC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "drone_launch"));

    public static final StreamCodec<FriendlyByteBuf, DroneLaunchC2S> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), DroneLaunchC2S::read);

    public static final int MAX_TARGETS = 8;
    private static final long MIN_TICKS_BETWEEN = 4L;
    /**
     * Last accepted launch game time per player UUID, shared by all senders; it is written only
     * when a packet passes the rate limit.
     */
    private static final Map<UUID, Long> LAST = new WeakHashMap<>();

    public void write(FriendlyByteBuf buf) {
        // Ids past the eighth are dropped, so the order of targets decides which candidates
        // travel.
        int n = Math.min(targets.length, MAX_TARGETS);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) buf.writeVarInt(targets[i]);
        buf.writeDouble(aim.x);
        buf.writeDouble(aim.y);
        buf.writeDouble(aim.z);
        buf.writeBlockPos(pad);
    }

    public static DroneLaunchC2S read(FriendlyByteBuf buf) {
        // Clamped to 0..8 whatever the count says: 20 reads as 8, and a negative count reads as 0.
        int n = Math.max(0, Math.min(buf.readVarInt(), MAX_TARGETS));
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) ids[i] = buf.readVarInt();
        Vec3 aim = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        return new DroneLaunchC2S(ids, aim, buf.readBlockPos());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        ServerPlayer sender = (ServerPlayer) ctx.player();
        if (sender == null || !(sender.getVehicle() instanceof ControlChairSeat seat)) return;

        ControlChairBlockEntity c = seat.chair().orElse(null);
        if (c == null || !c.awake()) return;

        long gt = sender.level().getGameTime();
        Long last = LAST.get(sender.getUUID());
        // Example: last accepted at tick 100, a packet at tick 103 gives 3 < 4 and is dropped,
        // while one at tick 104 passes.
        if (last != null && gt - last < MIN_TICKS_BETWEEN) return; // rate-limit
        // Stamped before the target checks, so a launch later refused for range still counts
        // toward the limit.
        LAST.put(sender.getUUID(), gt);

        // targets and aim must lie within this range of the chair
        Vec3 anchor = c.axis();
        Entity target = null;
        for (int id : targets) {
            Entity e = sender.level().getEntity(id);
            if (e == null || !DroneTargets.lockable(e, sender)) continue;
            if (e.position().distanceTo(anchor) > DroneFlight.RANGE) continue;
            target = e;
            break;
        }
        if (target == null) {
            // The finite check runs first because a NaN coordinate makes distanceTo NaN, and NaN >
            // RANGE is false, so the range test alone would let it through.
            if (!Double.isFinite(aim.x) || !Double.isFinite(aim.y) || !Double.isFinite(aim.z)
                    || aim.distanceTo(anchor) > DroneFlight.RANGE) return;
        }

        // Exactly one of target and aim is non-null when fire is called.
        c.fire(sender, pad, target, target == null ? aim : null);
    }
}
