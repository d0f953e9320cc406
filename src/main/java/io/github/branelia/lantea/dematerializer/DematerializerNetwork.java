/*
 * Registers and defines the dematerializer's network messages under one protocol version. The
 * three server-to-client records defined here are decoded on the client and handed to replaceable
 * Consumer fields, so client-only code receives them by assigning bufferScreen, held or taken. The
 * two client-to-server records change selection or mode on a block, but only after atHand checks
 * that the sending player can reach it. tellTaken builds one TakenS2C from a box and a lens
 * position and sends it to nearby players through sendTo, which skips clients without the channel.
 * Each codec writes and reads the same fields in the same order.
 */
package io.github.branelia.lantea.dematerializer;

import io.github.branelia.lantea.core.dematerializer.Mode;
import io.github.branelia.lantea.core.dematerializer.PatternBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "lantea")
public final class DematerializerNetwork {
    /**
     * The version given to the registrar; it applies to every payload registered in
     * onRegisterPayloads, including those of DartBeams and DartDevice.
     */
    private static final String PROTOCOL = "dematerializer-8";

    /**
     * The defaults do nothing, so a message that arrives before client code assigns a handler is
     * dropped; volatile makes an assignment from another thread visible to the thread that handles
     * messages.
     */
    public static volatile Consumer<BufferS2C> bufferScreen = screen -> {};
    public static volatile Consumer<HeldS2C> held = message -> {};
    public static volatile Consumer<TakenS2C> taken = message -> {};

    /** How far from the taken box players are told of it. */
    private static final double TAKEN_SHOWN_TO = 160;

    private DematerializerNetwork() {
    }

    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL);

        registrar.playToClient(BufferS2C.TYPE, BufferS2C.STREAM_CODEC,
                (payload, context) -> BufferS2C.handle(payload, context));
        registrar.playToClient(HeldS2C.TYPE, HeldS2C.STREAM_CODEC,
                (payload, context) -> HeldS2C.handle(payload, context));
        // Unlike the other two, taken is called straight from the lambda rather than through a
        // handle method.
        registrar.playToClient(TakenS2C.TYPE, TakenS2C.STREAM_CODEC,
                (payload, context) -> taken.accept(payload));

        registrar.playToServer(SelectC2S.TYPE, SelectC2S.STREAM_CODEC,
                (payload, context) -> SelectC2S.handle(payload, context));
        registrar.playToServer(ModeC2S.TYPE, ModeC2S.STREAM_CODEC,
                (payload, context) -> ModeC2S.handle(payload, context));

        // These are passed the same registrar, so their payloads share the PROTOCOL version.
        DartBeams.register(registrar);
        DartDevice.register(registrar);
    }

    public static void sendToServer(CustomPacketPayload message) {
        PacketDistributor.sendToServer(message);
    }

    /** Silent when the client lacks the channel. */
    static void sendTo(ServerPlayer player, CustomPacketPayload message) {
        if (player.connection != null && player.connection.hasChannel(message.type().id()))
            PacketDistributor.sendToPlayer(player, message);
    }

    static void tellTaken(ServerLevel level, AABB box, Vec3 lens) {
        // Packs the box as center x and z, bottom y, width as the larger horizontal size and
        // height as the vertical size; a box from (0,64,0) to (4,70,2) gives x 2, y 64, z 1, width
        // 4, height 6.
        TakenS2C message = new TakenS2C(
                box.getCenter().x, box.minY, box.getCenter().z,
                (float) Math.max(box.getXsize(), box.getZsize()), (float) box.getYsize(),
                lens.x, lens.y, lens.z
        );

        for (ServerPlayer player : level.players()) {
            // Compares squared distances to avoid a square root: the limit is 160 × 160 = 25600,
            // so a player 150 blocks from the center (22500) is told and one at 170 blocks (28900)
            // is not.
            if (player.position().distanceToSqr(box.getCenter()) < TAKEN_SHOWN_TO * TAKEN_SHOWN_TO)
                sendTo(player, message);
        }
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payload(String path) {
        // Every id is in the lantea namespace, so for example dematerializer_taken becomes
        // lantea:dematerializer_taken.
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", path));
    }

    public record TakenS2C(
            double x, double y, double z, float width, float height,
            double lensX, double lensY, double lensZ
    ) implements CustomPacketPayload {
        public static final Type<TakenS2C> TYPE = payload("dematerializer_taken");
        /**
         * Writes three doubles, two floats and three doubles, 56 bytes in all; the reader takes
         * them back in that order, so the two lambdas must change together.
         */
        public static final StreamCodec<FriendlyByteBuf, TakenS2C> STREAM_CODEC = StreamCodec.of(
                (buf, message) -> {
                    buf.writeDouble(message.x());
                    buf.writeDouble(message.y());
                    buf.writeDouble(message.z());
                    buf.writeFloat(message.width());
                    buf.writeFloat(message.height());
                    buf.writeDouble(message.lensX());
                    buf.writeDouble(message.lensY());
                    buf.writeDouble(message.lensZ());
                },
                buf -> new TakenS2C(
                        buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readFloat(), buf.readFloat(),
                        buf.readDouble(), buf.readDouble(), buf.readDouble()
                )
        );

        @Override
        public Type<TakenS2C> type() {
            return TYPE;
        }
    }

    /**
     * One row of a buffer listing as sent to the client.
     */
    public record Entry(String name, boolean player, boolean selected, boolean away) {
    }

    public record BufferS2C(BlockPos pos, Mode mode, List<Entry> entries) implements CustomPacketPayload {
        public static final Type<BufferS2C> TYPE = payload("dematerializer_buffer");
        public static final StreamCodec<FriendlyByteBuf, BufferS2C> STREAM_CODEC = StreamCodec.of(
                (buf, message) -> message.write(buf),
                BufferS2C::read
        );

        /**
         * The layout is position, mode, entry count as a VarInt, then for each entry a name of at
         * most 64 characters and three booleans; read must match it field for field.
         */
        private void write(FriendlyByteBuf buf) {
            buf.writeBlockPos(this.pos);
            buf.writeEnum(this.mode);
            buf.writeVarInt(this.entries.size());

            for (Entry entry : this.entries) {
                // The 64 here matches readUtf(64) in read, so any name accepted on write is also
                // accepted on read.
                buf.writeUtf(entry.name(), 64);
                buf.writeBoolean(entry.player());
                buf.writeBoolean(entry.selected());
                buf.writeBoolean(entry.away());
            }
        }

        private static BufferS2C read(FriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            // Enums travel as their ordinal, so both sides need the same Mode constants in the
            // same order.
            Mode mode = buf.readEnum(Mode.class);

            // Bounded before allocating from it, so a forged count cannot reserve memory.
            int count = Math.min(buf.readVarInt(), PatternBuffer.CAPACITY);
            List<Entry> entries = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {
                entries.add(new Entry(buf.readUtf(64), buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));
            }

            return new BufferS2C(pos, mode, entries);
        }

        @Override
        public Type<BufferS2C> type() {
            return TYPE;
        }

        private static void handle(BufferS2C message, IPayloadContext context) {
            bufferScreen.accept(message);
        }
    }

    /**
     * releaseIn is sent as a fixed four-byte int rather than as a VarInt.
     */
    public record HeldS2C(boolean held, boolean dartEngine, int releaseIn) implements CustomPacketPayload {
        public static final Type<HeldS2C> TYPE = payload("dematerializer_held");
        public static final StreamCodec<FriendlyByteBuf, HeldS2C> STREAM_CODEC = StreamCodec.of(
                (buf, message) -> {
                    buf.writeBoolean(message.held());
                    buf.writeBoolean(message.dartEngine());
                    buf.writeInt(message.releaseIn());
                },
                buf -> new HeldS2C(buf.readBoolean(), buf.readBoolean(), buf.readInt())
        );

        @Override
        public Type<HeldS2C> type() {
            return TYPE;
        }

        private static void handle(HeldS2C message, IPayloadContext context) {
            DematerializerNetwork.held.accept(message);
        }
    }

    public record SelectC2S(BlockPos pos, int index, boolean selected) implements CustomPacketPayload {
        public static final Type<SelectC2S> TYPE = payload("dematerializer_select");
        public static final StreamCodec<FriendlyByteBuf, SelectC2S> STREAM_CODEC = StreamCodec.of(
                (buf, message) -> {
                    buf.writeBlockPos(message.pos());
                    buf.writeVarInt(message.index());
                    buf.writeBoolean(message.selected());
                },
                buf -> new SelectC2S(buf.readBlockPos(), buf.readVarInt(), buf.readBoolean())
        );

        @Override
        public Type<SelectC2S> type() {
            return TYPE;
        }

        private static void handle(SelectC2S message, IPayloadContext context) {
            // Ignores any context whose player is not a ServerPlayer; atHand then decides whether
            // the block at the sent position may be touched.
            if (!(context.player() instanceof ServerPlayer player))
                return;

            DematerializerBlockEntity block = atHand(player, message.pos());

            if (block != null)
                block.select(message.index(), message.selected());
        }
    }

    public record ModeC2S(BlockPos pos, Mode mode) implements CustomPacketPayload {
        public static final Type<ModeC2S> TYPE = payload("dematerializer_mode");
        public static final StreamCodec<FriendlyByteBuf, ModeC2S> STREAM_CODEC = StreamCodec.of(
                (buf, message) -> {
                    buf.writeBlockPos(message.pos());
                    buf.writeEnum(message.mode());
                },
                buf -> new ModeC2S(buf.readBlockPos(), buf.readEnum(Mode.class))
        );

        @Override
        public Type<ModeC2S> type() {
            return TYPE;
        }

        private static void handle(ModeC2S message, IPayloadContext context) {
            // Same checks as SelectC2S.handle; a mode that passes them reaches block.setMode
            // unchanged.
            if (!(context.player() instanceof ServerPlayer player))
                return;

            DematerializerBlockEntity block = atHand(player, message.pos());

            if (block != null)
                block.setMode(message.mode());
        }
    }

    /** @return null if absent or out of reach — re-validated, never trusting the request. */
    @Nullable
    private static DematerializerBlockEntity atHand(ServerPlayer player, BlockPos pos) {
        // The loaded check comes first, so the block entity lookup below only runs for loaded
        // positions; 4 is passed as the buffer to the reach check.
        if (!player.serverLevel().isLoaded(pos) || !player.canInteractWithBlock(pos, 4))
            return null;

        // Any other block entity, or none, at the position yields null.
        return player.serverLevel().getBlockEntity(pos) instanceof DematerializerBlockEntity block ? block : null;
    }
}
