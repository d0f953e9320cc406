package io.github.branelia.lantea.dematerializer;

import io.github.branelia.lantea.core.dematerializer.Beam;
import io.github.branelia.lantea.core.dematerializer.DeviceSocket;
import io.github.branelia.lantea.core.dematerializer.DeviceWork;
import io.github.branelia.lantea.core.jumper.JumperFrame;
import io.github.branelia.lantea.dart.WraithDart;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Fitting a dematerializer into a wraith dart and mining it back out.
 *
 * <p>The client only reports when mining starts, continues or stops
 * ({@link MineC2S}); the server checks reach and aim itself, accumulates
 * the work per player and shows the crack stage to nearby players
 * ({@link CrackS2C}).
 */
@EventBusSubscriber(modid = "lantea")
public final class DartDevice {

    // Extra tolerance on the hit test and the interaction range.
    private static final double SLACK = 0.3     ;

    // Players within this distance of the dart are sent its cracks.
    private static final double CRACK_SHOWN_TO = 32.0     ;

    // Maximum distance between player and dart for any work on it.
    private static final double NEAR = 12.0;

    /** Receives crack messages on the client side; a no-op until set. */
    public static volatile Consumer<CrackS2C> crackShown = message -> { };

    /**
     * At most one entry per player, keyed by UUID. An entry is removed when the work stops,
     * completes, goes stale on a tick, or the player logs out.
     */
    private static final Map<UUID, Work> WORK = new HashMap<>();

    private DartDevice() {
    }

    /** The dart itself, or the dart a part entity belongs to. */
    @Nullable
    public static WraithDart dartOf(Entity target) {
        // A hit on any part entity counts as a hit on its parent dart, so the socket can be aimed
        // at through parts.
        if (target instanceof WraithDart dart) {
            return dart;
        }
        return target instanceof PartEntity<?> part
                && part.getParent() instanceof WraithDart parent ? parent : null;
    }

    /**
     * A dart that can be worked on: alive, without passengers, and not
     * raiding, stunned, taken in or on a seen course.
     */
    public static boolean open(WraithDart dart) {
        return dart.isAlive()
                && dart.getPassengers().isEmpty()
                && !dart.raiding()
                && !dart.stunned()
                && !dart.takenIn()
                && !dart.onCourseSeen();
    }

    /**
     * The hit test against the device socket, done in the dart's own frame
     * ({@link JumperFrame}).
     *
     * @return the distance along the look ray to the socket; negative on a miss
     */
    public static double reach(WraithDart dart, Vec3 at, float yaw,
            Vec3 eye, Vec3 look, double grow) {
        // The frame rotates by yaw only, so the vertical look component is passed through
        // unchanged.
        JumperFrame frame = JumperFrame.of(at.x, at.y, at.z, yaw);
        double lx = frame.localX(eye.x, eye.z);
        double ly = frame.localY(eye.y);
        double lz = frame.localZ(eye.x, eye.z);
        double dx = frame.localDirX(look.x, look.z);
        double dz = frame.localDirZ(look.x, look.z);
        return DeviceSocket.hit(lx, ly, lz, dx, look.y, dz, grow);
    }

    /**
     * The eye position and look direction in the dart's frame: local eye
     * x, y, z, then local direction x, y, z.
     */
    public static double[] local(Vec3 at, float yaw, Vec3 eye, Vec3 look) {
        JumperFrame frame = JumperFrame.of(at.x, at.y, at.z, yaw);
        // Order matters to callers: eye x, y, z at indices 0 to 2, direction x, y, z at indices 3
        // to 5.
        return new double[] {
                frame.localX(eye.x, eye.z),
                frame.localY(eye.y),
                frame.localZ(eye.x, eye.z),
                frame.localDirX(look.x, look.z),
                look.y,
                frame.localDirZ(look.x, look.z) };
    }

    /** The world position of the device socket under the dart. */
    private static Vec3 underside(WraithDart dart) {
        JumperFrame frame = JumperFrame.of(
                dart.getX(), dart.getY(), dart.getZ(), dart.getYRot());
        // Indices 0 and 2 are horizontal and 1 is vertical, matching the frame's world
        // conversions.
        double[] u = DeviceSocket.underside();
        return new Vec3(
                frame.worldX(u[0], u[2]),
                frame.worldY(u[1]),
                frame.worldZ(u[0], u[2]));
    }

    /**
     * Whether the player's look ray meets the device socket within the
     * player's interaction range, measured on the server.
     */
    private static boolean aimsAt(ServerPlayer player, WraithDart dart) {
        double t = reach(dart, dart.position(), dart.getYRot(),
                player.getEyePosition(), player.getViewVector(1f), SLACK);
        // A negative distance is a miss; the range check uses the same SLACK that widened the
        // socket.
        return t >= 0 && t <= player.blockInteractionRange() + SLACK;
    }

    /** Open, resting, and with its beam engine idle. */
    private static boolean workable(WraithDart dart) {
        // && binds tighter than ||, so this reads: standing, or having a charger and being still.
        return open(dart)
                && (dart.standing() || dart.charger() != null && dart.still())
                && DartBeams.engine(dart).state() == Beam.State.IDLE;
    }

    @Nullable
    private static WraithDart near(ServerPlayer player, int id) {
        // Spectators and hidden players never find a dart, so they can neither mine nor fit.
        if (player.isSpectator() || HeldPlayers.hidden(player)) {
            return null;
        }
        Entity entity = player.serverLevel().getEntity(id);
        WraithDart dart = entity == null ? null : dartOf(entity);
        // The id comes from the client; the squared distance must be strictly under 144 (NEAR is
        // 12).
        return dart != null && dart.distanceToSqr(player) < NEAR * NEAR ? dart : null;
    }

    /**
     * Advances the player's work on the dart's device; once done, the device
     * is taken out and given to the player. Any failed check stops the work.
     */
    private static void mine(ServerPlayer player, int id, boolean mining) {
        // Read before the checks so that a failed check can still clear the crack it left.
        Work last = WORK.get(player.getUUID());
        WraithDart dart = near(player, id);
        // A stop message from the client takes the same path as any failed check.
        if (!mining || dart == null || !workable(dart)
                || !DartBeams.fitted(dart) || !aimsAt(player, dart)) {
            stop(player.getUUID(), last);
            return;
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // Work continues only on the very same dart. Switching darts clears the old crack and
        // restarts from zero.
        boolean going = last != null && last.dart() == dart;
        if (last != null && !going) {
            stop(player.getUUID(), last);
        }
        // The pace follows how fast the player would break the dematerializer block.
        double pace = DeviceWork.pace(Dematerializers.BLOCK.get()
                .defaultBlockState()
                .getDestroyProgress(player, level, DartBeams.origin(dart)));
        // A fresh start passes zero progress and zero time, so no earlier stroke is carried over.
        double done = DeviceWork.stroke(going ? last.done() : 0,
                going,
                going ? last.at() : 0,
                now, pace);
        Vec3 under = underside(dart);
        if (!DeviceWork.done(done)) {
            int crack = DeviceWork.crack(done);
            // Stored every stroke so the tick sweep sees a fresh time. The crack is sent only on a
            // new start or a stage change.
            WORK.put(player.getUUID(), new Work(dart, done, now, crack));
            if (!going || crack != last.crack()) {
                showCrack(level, dart, crack);
            }
            // The hit sound plays on every fourth game tick, not every stroke.
            if (now % 4 == 0) {
                level.playSound(null, under.x, under.y, under.z,
                        SoundEvents.SCULK_BLOCK_HIT, SoundSource.BLOCKS, 0.35f, 0.5f);
            }
            return;
        }
        // The entry is removed and the crack cleared before takeOut, so a completed job never
        // leaves a stale stage.
        WORK.remove(player.getUUID());
        showCrack(level, dart, -1);
        ItemStack device = DartBeams.takeOut(dart);
        // Nothing came out, so the tool takes no damage and no item or effects are given.
        if (device.isEmpty()) {
            return;
        }
        // The held tool takes one point of damage.
        ItemStack held = player.getMainHandItem();
        if (held.isDamageableItem()) {
            held.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        }
        // If the inventory is full, the device is dropped at the player instead.
        if (!player.getInventory().add(device)) {
            player.drop(device, false);
        }
        level.playSound(null, under.x, under.y, under.z,
                SoundEvents.SCULK_BLOCK_BREAK, SoundSource.BLOCKS, 1f, 0.8f);
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK,
                        Dematerializers.BLOCK.get().defaultBlockState()),
                under.x, under.y + 0.2, under.z, 24, 0.15, 0.15, 0.15, 0.05);
    }

    /**
     * Passing null is allowed and does nothing. The crack is cleared only while the dart is in a
     * server level.
     */
    private static void stop(UUID player, @Nullable Work work) {
        if (work == null) {
            return;
        }
        WORK.remove(player);
        if (work.dart().level() instanceof ServerLevel level) {
            showCrack(level, work.dart(), -1);
        }
    }

    private static void put(ServerPlayer player, int id) {
        WraithDart dart = near(player, id);
        ItemStack held = player.getMainHandItem();
        // Fitting needs an empty socket, a dematerializer in the main hand and the same aim check
        // as mining.
        if (dart == null || !workable(dart) || DartBeams.fitted(dart)
                || !(held.getItem() instanceof DematerializerItem)
                || !aimsAt(player, dart)) {
            return;
        }
        // The sound plays only if putIn reports success.
        if (DartBeams.putIn(dart, held)) {
            Vec3 under = underside(dart);
            player.serverLevel().playSound(null, under.x, under.y, under.z,
                    SoundEvents.SCULK_BLOCK_PLACE, SoundSource.BLOCKS, 1f, 0.8f);
        }
    }

    private static void showCrack(ServerLevel level, WraithDart dart, int crack) {
        var message = new CrackS2C(dart.getId(), crack);
        for (ServerPlayer player : level.players()) {
            // Strictly under 32 blocks, which is 1024 squared.
            if (player.distanceToSqr(dart) < CRACK_SHOWN_TO * CRACK_SHOWN_TO) {
                DematerializerNetwork.sendTo(player, message);
            }
        }
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (WORK.isEmpty()) {
            return;
        }
        // Work not renewed within five ticks, or on a removed dart, is dropped.
        var it = WORK.entrySet().iterator();
        while (it.hasNext()) {
            Work work = it.next().getValue();
            if (work.dart().level() instanceof ServerLevel level
                    && !work.dart().isRemoved()
                    && level.getGameTime() - work.at() < 5) {
                continue;
            }
            it.remove();
            // Removed darts are not sent a clear; only live darts in a server level are.
            if (work.dart().level() instanceof ServerLevel shown
                    && !work.dart().isRemoved()) {
                showCrack(shown, work.dart(), -1);
            }
        }
    }

    @SubscribeEvent
    public static void onLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out ends any work in progress, so its crack does not linger for others.
        stop(event.getEntity().getUUID(), WORK.get(event.getEntity().getUUID()));
    }

    static void register(PayloadRegistrar registrar) {
        registrar.playToServer(MineC2S.TYPE, MineC2S.STREAM_CODEC,
                (message, context) -> MineC2S.handle(message, context));
        registrar.playToServer(PutC2S.TYPE, PutC2S.STREAM_CODEC,
                (message, context) -> PutC2S.handle(message, context));
        registrar.playToClient(CrackS2C.TYPE, CrackS2C.STREAM_CODEC,
                (message, context) -> crackShown.accept(message));
    }

    /** Mining a dart's device, or stopping it. */
    public record MineC2S(int dart, boolean mining) implements CustomPacketPayload {
        public static final Type<MineC2S> TYPE =
                payload("dematerializer_dart_mine");
        public static final StreamCodec<FriendlyByteBuf, MineC2S> STREAM_CODEC =
                StreamCodec.of(
                        (buf, message) -> {
                            buf.writeVarInt(message.dart());
                            buf.writeBoolean(message.mining());
                        },
                        buf -> new MineC2S(buf.readVarInt(), buf.readBoolean()));

        @Override
        public Type<MineC2S> type() {
            return TYPE;
        }

        private static void handle(MineC2S message, IPayloadContext context) {
            // Only server-side players are handled; other contexts are ignored.
            if (context.player() instanceof ServerPlayer player) {
                DartDevice.mine(player, message.dart(), message.mining());
            }
        }
    }

    /** A dematerializer in hand to be fitted into a dart. */
    public record PutC2S(int dart) implements CustomPacketPayload {
        public static final Type<PutC2S> TYPE =
                payload("dematerializer_dart_put");
        public static final StreamCodec<FriendlyByteBuf, PutC2S> STREAM_CODEC =
                StreamCodec.of(
                        (buf, message) -> buf.writeVarInt(message.dart()),
                        buf -> new PutC2S(buf.readVarInt()));

        @Override
        public Type<PutC2S> type() {
            return TYPE;
        }

        private static void handle(PutC2S message, IPayloadContext context) {
            if (context.player() instanceof ServerPlayer player) {
                DartDevice.put(player, message.dart());
            }
        }
    }

    /** The crack stage shown on one dart; {@code -1} clears it. */
    public record CrackS2C(int dart, int crack) implements CustomPacketPayload {
        public static final Type<CrackS2C> TYPE =
                payload("dematerializer_dart_crack");
        public static final StreamCodec<FriendlyByteBuf, CrackS2C> STREAM_CODEC =
                StreamCodec.of(
                        (buf, message) -> {
                            buf.writeVarInt(message.dart());
                            // -1 clears the crack; as a VarInt it takes five bytes.
                            buf.writeVarInt(message.crack());
                        },
                        buf -> new CrackS2C(buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<CrackS2C> type() {
            return TYPE;
        }
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payload(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", path));
    }

    /** Whether the player holds a dematerializer in the main hand. */
    public static boolean holdsDevice(Player player) {
        return player.getMainHandItem().getItem() instanceof DematerializerItem;
    }

    /**
     * done is the accumulated progress, at is the game time of the last stroke, and crack is the
     * last stage sent.
     */
    private record Work(WraithDart dart, double done, long at, int crack) {
    }
}
