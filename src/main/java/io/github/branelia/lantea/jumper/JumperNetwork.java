/*
 * Defines and registers the puddle jumper's network payloads, each a record with a type id, a
 * stream codec built from its own write and read pair, and a handle method. onRegisterPayloads
 * registers every payload under one protocol string, and every server-bound handler except the
 * throttle's is wrapped by InTransit.unlessInTransit. Server-bound handlers find the jumper either
 * by entity id in the sender's level through jumperOf or as the vehicle the sender rides, then
 * pass the request to JumperDial, JumperRemotes or the jumper itself. Most client-bound handlers
 * hand the decoded payload to a static volatile Consumer that client code replaces, while
 * GateTurnS2C turns the local player directly. Each read must consume fields in exactly the order
 * its write emits them.
 */
package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.core.jumper.JumperCrystal;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.server.transit.InTransit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The payloads passed between the puddle jumper's client and the server.
 */
@EventBusSubscriber(modid = "lantea")
public final class JumperNetwork {

    /**
     * Both sides register under this version string, so a change to any payload's byte layout
     * belongs with a change to this string; otherwise two sides can agree on the string and still
     * disagree on the bytes.
     */
    private static final String PROTOCOL = "jumper-22";

    /**
     * Never instantiated; the class holds only static members and nested payload records.
     */
    private JumperNetwork() {
    }

    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // One registrar, so all payloads share the PROTOCOL version.
        PayloadRegistrar registrar = event.registrar(PROTOCOL);
        // Server-bound payloads use playToServer with the handler wrapped in
        // InTransit.unlessInTransit; the client-bound ones below use playToClient and register
        // their handle method bare.
        registrar.playToServer(DrivesC2S.TYPE, DrivesC2S.STREAM_CODEC,
                InTransit.unlessInTransit(DrivesC2S::handle));
        registrar.playToClient(DialScreenS2C.TYPE, DialScreenS2C.STREAM_CODEC,
                DialScreenS2C::handle);
        registrar.playToServer(DialC2S.TYPE, DialC2S.STREAM_CODEC,
                InTransit.unlessInTransit(DialC2S::handle));
        registrar.playToServer(CloseGateC2S.TYPE, CloseGateC2S.STREAM_CODEC,
                InTransit.unlessInTransit(CloseGateC2S::handle));
        registrar.playToServer(ShieldC2S.TYPE, ShieldC2S.STREAM_CODEC,
                InTransit.unlessInTransit(ShieldC2S::handle));
        registrar.playToServer(CourseLeftC2S.TYPE, CourseLeftC2S.STREAM_CODEC,
                InTransit.unlessInTransit(CourseLeftC2S::handle));
        registrar.playToServer(AutopilotC2S.TYPE, AutopilotC2S.STREAM_CODEC,
                InTransit.unlessInTransit(AutopilotC2S::handle));
        registrar.playToClient(AutopilotS2C.TYPE, AutopilotS2C.STREAM_CODEC,
                AutopilotS2C::handle);
        registrar.playToClient(DockS2C.TYPE, DockS2C.STREAM_CODEC, DockS2C::handle);
        registrar.playToClient(TargetsS2C.TYPE, TargetsS2C.STREAM_CODEC, TargetsS2C::handle);
        registrar.playToServer(ChooseC2S.TYPE, ChooseC2S.STREAM_CODEC,
                InTransit.unlessInTransit(ChooseC2S::handle));
        registrar.playToServer(CloakC2S.TYPE, CloakC2S.STREAM_CODEC,
                InTransit.unlessInTransit(CloakC2S::handle));
        registrar.playToServer(DhdC2S.TYPE, DhdC2S.STREAM_CODEC,
                InTransit.unlessInTransit(DhdC2S::handle));
        registrar.playToServer(RemoteCloakC2S.TYPE, RemoteCloakC2S.STREAM_CODEC,
                InTransit.unlessInTransit(RemoteCloakC2S::handle));
        registrar.playToServer(PowerC2S.TYPE, PowerC2S.STREAM_CODEC,
                InTransit.unlessInTransit(PowerC2S::handle));
        registrar.playToServer(RemoteDockC2S.TYPE, RemoteDockC2S.STREAM_CODEC,
                InTransit.unlessInTransit(RemoteDockC2S::handle));
        registrar.playToClient(RemoteS2C.TYPE, RemoteS2C.STREAM_CODEC, RemoteS2C::handle);
        registrar.playToServer(DroneC2S.TYPE, DroneC2S.STREAM_CODEC,
                InTransit.unlessInTransit(DroneC2S::handle));
        registrar.playToClient(NameS2C.TYPE, NameS2C.STREAM_CODEC, NameS2C::handle);
        registrar.playToServer(GuideC2S.TYPE, GuideC2S.STREAM_CODEC,
                InTransit.unlessInTransit(GuideC2S::handle));
        registrar.playToClient(GuideS2C.TYPE, GuideS2C.STREAM_CODEC, GuideS2C::handle);
        registrar.playToServer(ImpactC2S.TYPE, ImpactC2S.STREAM_CODEC,
                InTransit.unlessInTransit(ImpactC2S::handle));
        registrar.playToServer(LeanC2S.TYPE, LeanC2S.STREAM_CODEC,
                InTransit.unlessInTransit(LeanC2S::handle));
        // The throttle is the one server-bound payload registered without the unlessInTransit
        // wrapper, so its handler runs whenever a packet arrives.
        registrar.playToServer(ThrottleC2S.TYPE, ThrottleC2S.STREAM_CODEC, ThrottleC2S::handle);
        registrar.playToClient(GateTurnS2C.TYPE, GateTurnS2C.STREAM_CODEC, GateTurnS2C::handle);
    }

    /** Client-side receiver of the dial screen; does nothing until replaced. */
    public static volatile Consumer<DialScreenS2C> dialScreen = screen -> {
    };

    /** Client-side receiver of remote jumper reports; does nothing until replaced. */
    public static volatile Consumer<RemoteS2C> remoteSeen = report -> {
    };

    /** Client-side receiver of autopilot courses; does nothing until replaced. */
    public static volatile Consumer<AutopilotS2C> autopilot = course -> {
    };

    /** Client-side receiver of docking courses; does nothing until replaced. */
    public static volatile Consumer<DockS2C> docking = course -> {
    };

    /** Client-side receiver of target lists; does nothing until replaced. */
    public static volatile Consumer<TargetsS2C> targets = offer -> {
    };

    /** Client-side receiver of names; does nothing until replaced. */
    public static volatile Consumer<NameS2C> named = told -> {
    };

    /** Client-side receiver of guide answers; does nothing until replaced. */
    public static volatile Consumer<GuideS2C> guided = guide -> {
    };

    /**
     * Client-side send; the message goes over the client's connection to the server.
     */
    public static void sendToServer(CustomPacketPayload message) {
        PacketDistributor.sendToServer(message);
    }

    /**
     * Package-private, for server code in this package that pushes client-bound payloads to one
     * player.
     */
    static void sendTo(ServerPlayer player, CustomPacketPayload message) {
        // A player whose connection field is null is skipped silently instead of being sent to.
        if (player.connection != null) {
            PacketDistributor.sendToPlayer(player, message);
        }
    }

    /**
     * Builds a type id in the "lantea" namespace from a path, so "jumper_drives" becomes
     * lantea:jumper_drives; every record below passes a different path, which keeps the ids
     * distinct.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payload(String name) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", name));
    }

    /** The jumper with the given entity id in the sending player's level, or null. */
    private static PuddleJumper jumperOf(IPayloadContext context, int id) {
        // Both tests must pass: the sender must be a ServerPlayer, and the id must resolve in that
        // player's own level to a PuddleJumper. Any other entity kind, an unknown id, or an id
        // from another level gives null, and each caller checks for null before acting.
        return context.player() instanceof ServerPlayer player
                && player.level().getEntity(id) instanceof PuddleJumper jumper ? jumper : null;
    }

    /** Asks the server to move the drives of the jumper the player rides. */
    public record DrivesC2S() implements CustomPacketPayload {

        /**
         * Type id lantea:jumper_drives; the same pattern gives each record its own id below.
         */
        public static final CustomPacketPayload.Type<DrivesC2S> TYPE = JumperNetwork.payload("jumper_drives");

        /**
         * The codec delegates encoding to the instance's write and decoding to the static read;
         * every record below builds its codec the same way.
         */
        public static final StreamCodec<FriendlyByteBuf, DrivesC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), DrivesC2S::read);

        @Override
        public CustomPacketPayload.Type<DrivesC2S> type() {
            return TYPE;
        }

        /**
         * The payload carries no fields, so nothing is written and read consumes nothing.
         */
        void write(FriendlyByteBuf buffer) {
        }

        static DrivesC2S read(FriendlyByteBuf buffer) {
            return new DrivesC2S();
        }

        void handle(IPayloadContext context) {
            // The handler runs on the server, where the context player is a ServerPlayer; a null
            // player falls to the check below.
            ServerPlayer player = (ServerPlayer) context.player();
            // Anyone not riding a PuddleJumper is ignored; passengers and the pilot both get past
            // this check.
            if (player == null || !(player.getVehicle() instanceof PuddleJumper jumper)) {
                return;
            }
            // the pilot is told when no drive crystal is fitted
            if (jumper.getControllingPassenger() == player && !jumper.has(JumperCrystal.DRIVE)) {
                // Only the controlling passenger is stopped for a missing drive crystal, and
                // JumperDial.missing tells that player; other riders go straight on to
                // pilotMovesDrives.
                JumperDial.missing(player, JumperCrystal.DRIVE);
                return;
            }
            // The jumper decides from the player what moving the drives means.
            jumper.pilotMovesDrives(player);
        }
    }

    /**
     * Opens the dial screen: the glyph set, the origin, the addresses known, the gate if there is
     * one, and the state of the shield.
     */
    public record DialScreenS2C(int jumper, String glyphSet, String origin, int distance,
                                boolean outgoing,
                                java.util.List<io.github.branelia.lantea.jumper.JumperDial.Known> known,
                                @Nullable BlockPos gate, boolean shield, boolean shieldUp)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<DialScreenS2C> TYPE =
                JumperNetwork.payload("jumper_dial_screen");

        public static final StreamCodec<FriendlyByteBuf, DialScreenS2C> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), DialScreenS2C::read);

        @Override
        public CustomPacketPayload.Type<DialScreenS2C> type() {
            return TYPE;
        }

        /**
         * Field order here is the wire layout and must match read exactly: jumper, glyph set,
         * origin, distance, outgoing, known list, optional gate, shield, shieldUp.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
            // Strings are written with the same character limits read uses, 16 for the glyph set
            // and 64 for the origin.
            buffer.writeUtf(glyphSet, 16);
            buffer.writeUtf(origin, 64);
            // Distance goes out plus one, so -1 travels as 0, the smallest VarInt; read subtracts
            // one to restore it.
            buffer.writeVarInt(distance + 1);
            buffer.writeBoolean(outgoing);
            // At most 64 known addresses are sent; with 70 known, count is 64 and the last six are
            // left out.
            int count = Math.min(64, known.size());
            buffer.writeVarInt(count);
            // Iterating subList(0, count) keeps the number of entries written equal to the count
            // written just before.
            for (io.github.branelia.lantea.jumper.JumperDial.Known gate : known.subList(0, count)) {
                buffer.writeUtf(gate.planet(), 64);
                buffer.writeUtf(gate.dimension(), 256);
                buffer.writeVarInt(gate.distance() + 1);
                buffer.writeFloat(gate.lightYears());
                // Each entry's key count is written first, then that many keys as VarInts.
                buffer.writeVarInt(gate.keys().size());
                gate.keys().forEach(buffer::writeVarInt);
            }
            // Here gate is the record component again, since the loop variable of the same name is
            // out of scope; a presence flag precedes the position so read knows whether a BlockPos
            // follows.
            buffer.writeBoolean(gate != null);
            if (gate != null) {
                buffer.writeBlockPos(gate);
            }
            buffer.writeBoolean(shield);
            buffer.writeBoolean(shieldUp);
        }

        /**
         * Reads fields in the order write emits them; any reordering desynchronises every later
         * field.
         */
        static DialScreenS2C read(FriendlyByteBuf buffer) {
            int jumper = buffer.readVarInt();
            String glyphSet = buffer.readUtf(16);
            String origin = buffer.readUtf(64);
            int distance = buffer.readVarInt() - 1;
            boolean outgoing = buffer.readBoolean();
            // The count is capped at 64 before it sizes the list, so a large count on the wire
            // cannot allocate a large list.
            int count = Math.min(64, buffer.readVarInt());
            java.util.List<io.github.branelia.lantea.jumper.JumperDial.Known> known =
                    new java.util.ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Planet and dimension are read with the same 64 and 256 limits write uses.
                String planet = buffer.readUtf(64), dimension = buffer.readUtf(256);
                // Undoes the plus-one shift write applies to each entry's distance.
                int distanceFromHere = buffer.readVarInt() - 1;
                float lightYears = buffer.readFloat();
                // At most nine glyphs per address are read.
                int size = Math.min(buffer.readVarInt(), 9);
                java.util.List<Integer> glyphs = new java.util.ArrayList<>(size);
                for (int k = 0; k < size; k++) {
                    glyphs.add(buffer.readVarInt());
                }
                known.add(new io.github.branelia.lantea.jumper.JumperDial.Known(
                        planet, dimension, distanceFromHere, lightYears, glyphs));
            }
            // The position is read only when the flag is true; otherwise gate stays null, matching
            // the @Nullable component.
            BlockPos gate = buffer.readBoolean() ? buffer.readBlockPos() : null;
            boolean shield = buffer.readBoolean();
            boolean shieldUp = buffer.readBoolean();
            return new DialScreenS2C(jumper, glyphSet, origin, distance, outgoing, known, gate,
                    shield, shieldUp);
        }

        /**
         * Passes the decoded screen to whatever dialScreen holds; the default does nothing.
         */
        void handle(IPayloadContext context) {
            dialScreen.accept(this);
        }
    }

    /** Dials the given keys of a glyph set from the jumper. */
    public record DialC2S(int jumper, String glyphSet, List<Integer> keys)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<DialC2S> TYPE =
                JumperNetwork.payload("jumper_dial");

        public static final StreamCodec<FriendlyByteBuf, DialC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), DialC2S::read);

        @Override
        public CustomPacketPayload.Type<DialC2S> type() {
            return TYPE;
        }

        /**
         * Wire layout: jumper id, glyph set limited to 16 characters, key count, then each key as
         * a VarInt.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
            buffer.writeUtf(glyphSet, 16);
            buffer.writeVarInt(keys.size());
            keys.forEach(buffer::writeVarInt);
        }

        static DialC2S read(FriendlyByteBuf buffer) {
            int jumper = buffer.readVarInt();
            String glyphSet = buffer.readUtf(16);
            // At most nine keys are read into the list.
            int count = Math.min(buffer.readVarInt(), 9);
            List<Integer> keys = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                keys.add(buffer.readVarInt());
            }
            return new DialC2S(jumper, glyphSet, keys);
        }

        /**
         * jumperOf limits the lookup to a PuddleJumper in the sender's level; whether the sender
         * may dial it is left to JumperDial.dial.
         */
        void handle(IPayloadContext context) {
            PuddleJumper jumper = jumperOf(context, this.jumper);
            if (jumper != null) {
                JumperDial.dial((ServerPlayer) context.player(), jumper, glyphSet, keys);
            }
        }
    }

    /** Asks to be guided to an address. */
    public record GuideC2S(int jumper, String address) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<GuideC2S> TYPE =
                JumperNetwork.payload("jumper_guide_request");

        public static final StreamCodec<FriendlyByteBuf, GuideC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), GuideC2S::read);

        /**
         * Character limit for the address, shared by write and read.
         */
        private static final int MAX_LENGTH = 64;

        @Override
        public CustomPacketPayload.Type<GuideC2S> type() {
            return TYPE;
        }

        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
            // An address longer than 64 characters is cut to its first 64 before writing, so a
            // 70-character address sends 64 and writeUtf's limit is never exceeded.
            buffer.writeUtf(address.length() > MAX_LENGTH ? address.substring(0, MAX_LENGTH) : address,
                    MAX_LENGTH);
        }

        static GuideC2S read(FriendlyByteBuf buffer) {
            // Arguments are evaluated left to right, so the jumper id is read before the address,
            // as write emits them.
            return new GuideC2S(buffer.readVarInt(), buffer.readUtf(MAX_LENGTH));
        }

        /**
         * Requests naming no jumper in the sender's level are dropped; JumperDial.guide builds the
         * answer.
         */
        void handle(IPayloadContext context) {
            PuddleJumper jumper = jumperOf(context, this.jumper);
            if (jumper != null) {
                JumperDial.guide((ServerPlayer) context.player(), jumper, address);
            }
        }
    }

    /** The guide's answer: the keys to dial, or why it refused. */
    public record GuideS2C(int jumper, List<Integer> keys, String refusal)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<GuideS2C> TYPE =
                JumperNetwork.payload("jumper_guide");

        public static final StreamCodec<FriendlyByteBuf, GuideS2C> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), GuideS2C::read);

        @Override
        public CustomPacketPayload.Type<GuideS2C> type() {
            return TYPE;
        }

        /**
         * Wire layout: jumper id, key count, keys, then the refusal text limited to 128
         * characters.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
            buffer.writeVarInt(keys.size());
            keys.forEach(buffer::writeVarInt);
            buffer.writeUtf(refusal, 128);
        }

        static GuideS2C read(FriendlyByteBuf buffer) {
            int jumper = buffer.readVarInt();
            // At most nine keys are read, the same cap as DialC2S.
            int count = Math.min(buffer.readVarInt(), 9);
            List<Integer> keys = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                keys.add(buffer.readVarInt());
            }
            return new GuideS2C(jumper, keys, buffer.readUtf(128));
        }

        /**
         * Passes the answer to whatever guided holds; the default does nothing.
         */
        void handle(IPayloadContext context) {
            guided.accept(this);
        }
    }

    /**
     * The pilot toggles the cloak. Without a cloak crystal the pilot is told it is missing;
     * cloaking needs power, uncloaking does not.
     */
    public record CloakC2S() implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<CloakC2S> TYPE =
                JumperNetwork.payload("jumper_cloak");

        public static final StreamCodec<FriendlyByteBuf, CloakC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), CloakC2S::read);

        @Override
        public CustomPacketPayload.Type<CloakC2S> type() {
            return TYPE;
        }

        /**
         * No fields; the cloak toggle acts on the jumper the sender rides.
         */
        void write(FriendlyByteBuf buffer) {
        }

        static CloakC2S read(FriendlyByteBuf buffer) {
            return new CloakC2S();
        }

        void handle(IPayloadContext context) {
            ServerPlayer player = (ServerPlayer) context.player();
            // Only the controlling passenger of a ridden jumper can toggle the cloak; anyone else
            // is ignored without a message.
            if (player == null || !(player.getVehicle() instanceof PuddleJumper jumper)
                    || jumper.getControllingPassenger() != player) {
                return;
            }
            // Without a cloak crystal the pilot is told through JumperDial.missing and nothing
            // else happens.
            if (!jumper.has(JumperCrystal.CLOAK)) {
                JumperDial.missing(player, JumperCrystal.CLOAK);
                return;
            }
            // The || short-circuits: a cloaked jumper skips JumperDial.powered entirely, so
            // uncloaking never consults power, while cloaking needs powered to return true.
            if (jumper.cloaked() || JumperDial.powered(player, jumper)) {
                // The message reads cloaked() after pilotCloaks has run, so it shows the new
                // state; when pilotCloaks returns false no message is shown.
                if (jumper.pilotCloaks(player)) {
                    player.displayClientMessage(Component.translatable(
                            jumper.cloaked() ? "lantea.jumper.cloak.on" : "lantea.jumper.cloak.off"), true);
                }
            }
        }
    }

    /** Opens the dial of the jumper the player rides. */
    public record DhdC2S() implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<DhdC2S> TYPE =
                JumperNetwork.payload("jumper_dhd");

        public static final StreamCodec<FriendlyByteBuf, DhdC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), DhdC2S::read);

        @Override
        public CustomPacketPayload.Type<DhdC2S> type() {
            return TYPE;
        }

        /**
         * No fields; the dial is found from the sender's vehicle.
         */
        void write(FriendlyByteBuf buffer) {
        }

        static DhdC2S read(FriendlyByteBuf buffer) {
            return new DhdC2S();
        }

        /**
         * Any rider of a jumper can open the dial; unlike the cloak, there is no
         * controlling-passenger check here.
         */
        void handle(IPayloadContext context) {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player != null && player.getVehicle() instanceof PuddleJumper jumper) {
                JumperDial.open(player, jumper);
            }
        }
    }

    /** Asks for the autopilot of the jumper the player rides. */
    public record AutopilotC2S() implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<AutopilotC2S> TYPE =
                JumperNetwork.payload("jumper_autopilot");

        public static final StreamCodec<FriendlyByteBuf, AutopilotC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), AutopilotC2S::read);

        @Override
        public CustomPacketPayload.Type<AutopilotC2S> type() {
            return TYPE;
        }

        /**
         * No fields; the autopilot request works from the vehicle the sender rides.
         */
        void write(FriendlyByteBuf buffer) {
        }

        static AutopilotC2S read(FriendlyByteBuf buffer) {
            return new AutopilotC2S();
        }

        /**
         * Any rider reaches JumperDial.autopilot; whether to answer with a course is decided
         * there.
         */
        void handle(IPayloadContext context) {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player != null && player.getVehicle() instanceof PuddleJumper jumper) {
                JumperDial.autopilot(player, jumper);
            }
        }
    }

    /**
     * An autopilot course: the target point, the gate's facing, and the lead-in points, three
     * coordinates each.
     */
    public record AutopilotS2C(int jumper, double x, double y, double z, int normalX, int normalZ,
                               double ring, int settling, double surgeReach, int turnAt,
                               double[] leadIn)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<AutopilotS2C> TYPE =
                JumperNetwork.payload("jumper_course");

        public static final StreamCodec<FriendlyByteBuf, AutopilotS2C> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), AutopilotS2C::read);

        @Override
        public CustomPacketPayload.Type<AutopilotS2C> type() {
            return TYPE;
        }

        /**
         * Wire layout: jumper id, target point, facing, ring, settling, surge reach, shifted
         * turnAt, point count, then three doubles per point.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
            buffer.writeDouble(x);
            buffer.writeDouble(y);
            buffer.writeDouble(z);
            // The facing components are written as single bytes and readByte sign-extends them, so
            // small values such as -1, 0 and 1 survive the round trip.
            buffer.writeByte(normalX);
            buffer.writeByte(normalZ);
            buffer.writeDouble(ring);
            buffer.writeVarInt(settling);
            buffer.writeDouble(surgeReach);
            // shifted by one so that -1 is sent as a VarInt
            buffer.writeVarInt(turnAt + 1);
            // at most 32 points of three coordinates each
            int count = Math.min(32, leadIn.length / 3);
            // The point count written is the whole number of three-coordinate points, capped at
            // 32; a leadIn of 10 doubles gives 3 points, 9 doubles written and the tenth left out.
            buffer.writeVarInt(count);
            // Writes exactly 3 × count doubles, matching what read expects.
            for (int i = 0; i < 3 * count; i++) {
                buffer.writeDouble(leadIn[i]);
            }
        }

        /**
         * Reads fields in write's order; unlike most counts in this file, the point count is
         * validated instead of clamped.
         */
        static AutopilotS2C read(FriendlyByteBuf buffer) {
            int jumper = buffer.readVarInt();
            double x = buffer.readDouble();
            double y = buffer.readDouble();
            double z = buffer.readDouble();
            int normalX = buffer.readByte();
            int normalZ = buffer.readByte();
            double ring = buffer.readDouble();
            int settling = buffer.readVarInt();
            double surgeReach = buffer.readDouble();
            // Undoes the plus-one shift so a turnAt of -1 comes back as -1.
            int turnAt = buffer.readVarInt() - 1;
            int count = buffer.readVarInt();
            // A count outside 0 to 32 throws, so the payload fails to decode rather than being
            // shortened; zero points is accepted.
            if (count < 0 || count > 32) {
                throw new IllegalArgumentException(
                        "a lead-in flies through at most 32 points, not " + count);
            }
            // The array holds three coordinates per point, so 4 points give 12 doubles.
            double[] leadIn = new double[3 * count];
            for (int i = 0; i < leadIn.length; i++) {
                leadIn[i] = buffer.readDouble();
            }
            return new AutopilotS2C(jumper, x, y, z, normalX, normalZ, ring, settling, surgeReach,
                    turnAt, leadIn);
        }

        /**
         * Passes the course to whatever autopilot holds; the default does nothing.
         */
        void handle(IPayloadContext context) {
            autopilot.accept(this);
        }
    }

    /**
     * A docking course: the spot to set down at, the heading, and the points flown through,
     * three coordinates each.
     */
    public record DockS2C(int jumper, double x, double top, double z, float heading, int turnAt,
                          double[] points)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<DockS2C> TYPE =
                JumperNetwork.payload("jumper_dock");

        public static final StreamCodec<FriendlyByteBuf, DockS2C> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), DockS2C::read);

        @Override
        public CustomPacketPayload.Type<DockS2C> type() {
            return TYPE;
        }

        /**
         * Wire layout: jumper id, set-down spot, heading as a float, shifted turnAt, point count,
         * then three doubles per point.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
            buffer.writeDouble(x);
            buffer.writeDouble(top);
            buffer.writeDouble(z);
            buffer.writeFloat(heading);
            // shifted by one so that -1 is sent as a VarInt
            buffer.writeVarInt(turnAt + 1);
            // at most 32 points of three coordinates each
            int count = Math.min(32, points.length / 3);
            // The count sent is points.length / 3 capped at 32, so 7 doubles give 2 points and 6
            // doubles written.
            buffer.writeVarInt(count);
            for (int i = 0; i < 3 * count; i++) {
                buffer.writeDouble(points[i]);
            }
        }

        /**
         * Reads in write's order; the point count is validated as in AutopilotS2C but with a
         * different lower bound.
         */
        static DockS2C read(FriendlyByteBuf buffer) {
            int jumper = buffer.readVarInt();
            double x = buffer.readDouble();
            double top = buffer.readDouble();
            double z = buffer.readDouble();
            float heading = buffer.readFloat();
            // Restores turnAt by undoing write's plus-one shift.
            int turnAt = buffer.readVarInt() - 1;
            int count = buffer.readVarInt();
            // A docking course needs at least one point, unlike an autopilot lead-in, so any count
            // outside 1 to 32 throws and the payload fails to decode.
            if (count < 1 || count > 32) {
                throw new IllegalArgumentException(
                        "a docking course flies through 1 to 32 points, not " + count);
            }
            // Three coordinates per point; 32 points give 96 doubles.
            double[] points = new double[3 * count];
            for (int i = 0; i < points.length; i++) {
                points[i] = buffer.readDouble();
            }
            return new DockS2C(jumper, x, top, z, heading, turnAt, points);
        }

        /**
         * Passes the course to whatever docking holds; the default does nothing.
         */
        void handle(IPayloadContext context) {
            docking.accept(this);
        }
    }

    /**
     * Up to eight targets: their kinds, their distances in metres, and whether each is
     * obstructed.
     */
    public record TargetsS2C(int jumper, int[] kinds, int[] metres, boolean[] obstructed)
            implements CustomPacketPayload {

        /**
         * Most targets sent or read in one payload.
         */
        private static final int MOST = 8;

        public static final CustomPacketPayload.Type<TargetsS2C> TYPE =
                JumperNetwork.payload("jumper_targets");

        public static final StreamCodec<FriendlyByteBuf, TargetsS2C> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), TargetsS2C::read);

        @Override
        public CustomPacketPayload.Type<TargetsS2C> type() {
            return TYPE;
        }

        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
            // The count is the shortest of the three arrays, capped at MOST; kinds of 10, metres
            // of 9 and obstructed of 9 give 8, so no index below runs past any array.
            int count = Math.min(MOST, Math.min(kinds.length, Math.min(metres.length, obstructed.length)));
            buffer.writeVarInt(count);
            for (int i = 0; i < count; i++) {
                buffer.writeVarInt(kinds[i]);
                buffer.writeVarInt(metres[i]);
                // Each target is written as a kind, metres, obstructed triple in that order, and
                // read consumes it the same way.
                buffer.writeBoolean(obstructed[i]);
            }
        }

        static TargetsS2C read(FriendlyByteBuf buffer) {
            int jumper = buffer.readVarInt();
            // Capped at MOST before sizing the arrays, so the three arrays always have equal
            // length.
            int count = Math.min(MOST, buffer.readVarInt());
            int[] kinds = new int[count];
            int[] metres = new int[count];
            boolean[] obstructed = new boolean[count];
            for (int i = 0; i < count; i++) {
                kinds[i] = buffer.readVarInt();
                metres[i] = buffer.readVarInt();
                obstructed[i] = buffer.readBoolean();
            }
            return new TargetsS2C(jumper, kinds, metres, obstructed);
        }

        /**
         * Passes the offer to whatever targets holds; the default does nothing.
         */
        void handle(IPayloadContext context) {
            targets.accept(this);
        }
    }

    /** The pilot's pick from the targets offered, by index. */
    public record ChooseC2S(int index) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<ChooseC2S> TYPE =
                JumperNetwork.payload("jumper_choose");

        public static final StreamCodec<FriendlyByteBuf, ChooseC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), ChooseC2S::read);

        @Override
        public CustomPacketPayload.Type<ChooseC2S> type() {
            return TYPE;
        }

        /**
         * The index is a VarInt; read takes it back unchanged.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(index);
        }

        static ChooseC2S read(FriendlyByteBuf buffer) {
            return new ChooseC2S(buffer.readVarInt());
        }

        /**
         * Any rider of a jumper reaches JumperDial.choose, and the index is forwarded as read
         * without a range check here.
         */
        void handle(IPayloadContext context) {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player != null && player.getVehicle() instanceof PuddleJumper jumper) {
                JumperDial.choose(player, jumper, index);
            }
        }
    }

    /** The pilot has left the course; the jumper stops steering to it. */
    public record CourseLeftC2S(int jumper) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<CourseLeftC2S> TYPE =
                JumperNetwork.payload("jumper_course_left");

        public static final StreamCodec<FriendlyByteBuf, CourseLeftC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), CourseLeftC2S::read);

        @Override
        public CustomPacketPayload.Type<CourseLeftC2S> type() {
            return TYPE;
        }

        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
        }

        static CourseLeftC2S read(FriendlyByteBuf buffer) {
            return new CourseLeftC2S(buffer.readVarInt());
        }

        /**
         * Only the jumper's controlling passenger can clear the course; steerTo(null) stops the
         * jumper steering to it.
         */
        void handle(IPayloadContext context) {
            PuddleJumper jumper = jumperOf(context, this.jumper);
            if (jumper != null && jumper.getControllingPassenger() == context.player()) {
                jumper.steerTo(null);
            }
        }
    }

    /** An impact the pilot's jumper or dart took, and how hard. */
    public record ImpactC2S(int jumper, float strength) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<ImpactC2S> TYPE =
                JumperNetwork.payload("jumper_impact");

        public static final StreamCodec<FriendlyByteBuf, ImpactC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), ImpactC2S::read);

        @Override
        public CustomPacketPayload.Type<ImpactC2S> type() {
            return TYPE;
        }

        /**
         * Wire layout: the craft's entity id, then the impact strength as a float.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
            buffer.writeFloat(strength);
        }

        static ImpactC2S read(FriendlyByteBuf buffer) {
            return new ImpactC2S(buffer.readVarInt(), buffer.readFloat());
        }

        /**
         * The id is first tried as a PuddleJumper the sender pilots; if that branch fails for any
         * reason, the same id is tried as a WraithDart the sender pilots.
         */
        void handle(IPayloadContext context) {
            PuddleJumper jumper = jumperOf(context, this.jumper);
            if (jumper != null && jumper.getControllingPassenger() == context.player()
                    && Float.isFinite(strength)) {
                jumper.knockedBy(strength);
            } else if (context.player() instanceof ServerPlayer player
                    && player.level().getEntity(this.jumper) instanceof WraithDart dart
                    && dart.getControllingPassenger() == player && Float.isFinite(strength)) {
                dart.knockedBy(strength);
            }
        }
    }

    /** The pilot's lean: the bank and the nose. */
    public record LeanC2S(int jumper, float bank, float nose) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<LeanC2S> TYPE =
                JumperNetwork.payload("jumper_lean");

        public static final StreamCodec<FriendlyByteBuf, LeanC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), LeanC2S::read);

        @Override
        public CustomPacketPayload.Type<LeanC2S> type() {
            return TYPE;
        }

        /**
         * Wire layout: jumper id, then bank and nose as floats in that order.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
            buffer.writeFloat(bank);
            buffer.writeFloat(nose);
        }

        static LeanC2S read(FriendlyByteBuf buffer) {
            return new LeanC2S(buffer.readVarInt(), buffer.readFloat(), buffer.readFloat());
        }

        /**
         * The lean is applied only for the jumper's controlling passenger and only when both
         * angles are finite; anything else is dropped without a reply.
         */
        void handle(IPayloadContext context) {
            PuddleJumper jumper = jumperOf(context, this.jumper);
            if (jumper != null && jumper.getControllingPassenger() == context.player()
                    && Float.isFinite(bank) && Float.isFinite(nose)) {
                jumper.leanTold(bank, nose);
            }
        }
    }

    /** Raises or lowers the shield. */
    public record ShieldC2S(int jumper, boolean up) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<ShieldC2S> TYPE =
                JumperNetwork.payload("jumper_shield");

        public static final StreamCodec<FriendlyByteBuf, ShieldC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), ShieldC2S::read);

        @Override
        public CustomPacketPayload.Type<ShieldC2S> type() {
            return TYPE;
        }

        /**
         * Wire layout: jumper id, then whether the shield should be up.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
            buffer.writeBoolean(up);
        }

        static ShieldC2S read(FriendlyByteBuf buffer) {
            return new ShieldC2S(buffer.readVarInt(), buffer.readBoolean());
        }

        /**
         * The jumper must be in the sender's level; the rest of the decision, raising or lowering,
         * is made in JumperDial.shield.
         */
        void handle(IPayloadContext context) {
            PuddleJumper jumper = jumperOf(context, this.jumper);
            if (jumper != null) {
                JumperDial.shield((ServerPlayer) context.player(), jumper, up);
            }
        }
    }

    /** Asks to close the gate. */
    public record CloseGateC2S(int jumper) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<CloseGateC2S> TYPE =
                JumperNetwork.payload("jumper_close_gate");

        public static final StreamCodec<FriendlyByteBuf, CloseGateC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), CloseGateC2S::read);

        @Override
        public CustomPacketPayload.Type<CloseGateC2S> type() {
            return TYPE;
        }

        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
        }

        static CloseGateC2S read(FriendlyByteBuf buffer) {
            return new CloseGateC2S(buffer.readVarInt());
        }

        /**
         * Requests naming no jumper in the sender's level are dropped; JumperDial.close acts
         * otherwise.
         */
        void handle(IPayloadContext context) {
            PuddleJumper jumper = jumperOf(context, this.jumper);
            if (jumper != null) {
                JumperDial.close((ServerPlayer) context.player(), jumper);
            }
        }
    }

    /** Sends a drone at a target, with the pilot's aim. */
    public record DroneC2S(int target, Vec3 aim) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<DroneC2S> TYPE =
                JumperNetwork.payload("jumper_drone");

        public static final StreamCodec<FriendlyByteBuf, DroneC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), DroneC2S::read);

        @Override
        public CustomPacketPayload.Type<DroneC2S> type() {
            return TYPE;
        }

        void write(FriendlyByteBuf buffer) {
            // The target goes out plus one, so a target of -1 travels as 0; read subtracts one to
            // restore it.
            buffer.writeVarInt(target + 1);
            // The aim vector follows as three doubles, x, y then z.
            buffer.writeDouble(aim.x);
            buffer.writeDouble(aim.y);
            buffer.writeDouble(aim.z);
        }

        static DroneC2S read(FriendlyByteBuf buffer) {
            return new DroneC2S(buffer.readVarInt() - 1,
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
        }

        /**
         * Any rider of a jumper reaches pilotSendsDrone, which receives the sender along with the
         * target and aim.
         */
        void handle(IPayloadContext context) {
            if (context.player() instanceof ServerPlayer player
                    && player.getVehicle() instanceof PuddleJumper jumper) {
                jumper.pilotSendsDrone(player, target, aim);
            }
        }
    }

    /** Asks for the cloak of a remote jumper. */
    public record RemoteCloakC2S() implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<RemoteCloakC2S> TYPE =
                JumperNetwork.payload("jumper_remote_cloak");

        public static final StreamCodec<FriendlyByteBuf, RemoteCloakC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), RemoteCloakC2S::read);

        @Override
        public CustomPacketPayload.Type<RemoteCloakC2S> type() {
            return TYPE;
        }

        /**
         * No fields; JumperRemotes works out which jumper from the player alone.
         */
        void write(FriendlyByteBuf buffer) {
        }

        static RemoteCloakC2S read(FriendlyByteBuf buffer) {
            return new RemoteCloakC2S();
        }

        /**
         * No vehicle check: the sender need not ride anything.
         */
        void handle(IPayloadContext context) {
            if (context.player() instanceof ServerPlayer player) {
                JumperRemotes.cloak(player);
            }
        }
    }

    /** Asks for the power of a remote jumper. */
    public record PowerC2S() implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<PowerC2S> TYPE =
                JumperNetwork.payload("jumper_power");

        public static final StreamCodec<FriendlyByteBuf, PowerC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), PowerC2S::read);

        @Override
        public CustomPacketPayload.Type<PowerC2S> type() {
            return TYPE;
        }

        /**
         * No fields; as with the remote cloak, JumperRemotes resolves the jumper from the player.
         */
        void write(FriendlyByteBuf buffer) {
        }

        static PowerC2S read(FriendlyByteBuf buffer) {
            return new PowerC2S();
        }

        /**
         * Any server player reaches JumperRemotes.power, riding or not.
         */
        void handle(IPayloadContext context) {
            if (context.player() instanceof ServerPlayer player) {
                JumperRemotes.power(player);
            }
        }
    }

    /** Asks a remote jumper to dock. */
    public record RemoteDockC2S() implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<RemoteDockC2S> TYPE =
                JumperNetwork.payload("jumper_remote_dock");

        public static final StreamCodec<FriendlyByteBuf, RemoteDockC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), RemoteDockC2S::read);

        @Override
        public CustomPacketPayload.Type<RemoteDockC2S> type() {
            return TYPE;
        }

        void write(FriendlyByteBuf buffer) {
        }

        static RemoteDockC2S read(FriendlyByteBuf buffer) {
            return new RemoteDockC2S();
        }

        /**
         * Any server player reaches JumperRemotes.dock, riding or not.
         */
        void handle(IPayloadContext context) {
            if (context.player() instanceof ServerPlayer player) {
                JumperRemotes.dock(player);
            }
        }
    }

    /** The turn through a gate: the craft's new yaw, and how far the rider is turned. */
    public record GateTurnS2C(int craft, float yaw, float turned)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<GateTurnS2C> TYPE =
                JumperNetwork.payload("jumper_gate_turn");

        public static final StreamCodec<FriendlyByteBuf, GateTurnS2C> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), GateTurnS2C::read);

        @Override
        public CustomPacketPayload.Type<GateTurnS2C> type() {
            return TYPE;
        }

        /**
         * Wire layout: craft entity id, its new yaw, then the rider's turn in degrees.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(craft);
            buffer.writeFloat(yaw);
            buffer.writeFloat(turned);
        }

        static GateTurnS2C read(FriendlyByteBuf buffer) {
            int craft = buffer.readVarInt();
            float yaw = buffer.readFloat(), turned = buffer.readFloat();
            // NaN or infinite angles make decoding fail, so handle never adds a non-finite number
            // to the player's rotation.
            if (!Float.isFinite(yaw) || !Float.isFinite(turned)) {
                throw new IllegalArgumentException("a turn through a gate is a number of degrees");
            }
            return new GateTurnS2C(craft, yaw, turned);
        }

        /**
         * Runs on the client for the local player; the craft update and the rider's turn are
         * independent.
         */
        void handle(IPayloadContext context) {
            Player player = context.player();
            // If the craft is not loaded or is not a GateCraft, its yaw update is skipped but the
            // rider is still turned.
            if (player.level().getEntity(craft) instanceof GateCraft through) {
                through.heardGateTurn(yaw);
            }
            // turn the body and the head, current and previous, alike
            player.setYRot(player.getYRot() + turned);
            // The previous rotation moves by the same amount, so interpolation between previous
            // and current stays small instead of sweeping the view through the whole turn; a
            // 90-degree turn shifts both from 10 to 100.
            player.yRotO += turned;
            player.setYHeadRot(player.getYHeadRot() + turned);
            // The head is adjusted the same way as the body, both current and previous, so head
            // and body stay aligned after the turn.
            player.yHeadRotO += turned;
        }
    }

    /**
     * What is seen of a remote jumper: where it is, whether it is cloaked or off, whether it has
     * a course, whether it is in reach, its charge and draw, and its pad.
     */
    public record RemoteS2C(int seen, String dimension, String planet, double x, double y, double z,
                            boolean cloaked, boolean off, boolean course, boolean inReach, int charge,
                            float draw, int pad, int gives)
            implements CustomPacketPayload {

        /**
         * The report's seen value travels as its enum ordinal and its draw is narrowed to a float
         * to match the record.
         */
        static RemoteS2C of(JumperRemotes.Report report) {
            return new RemoteS2C(report.seen().ordinal(), report.dimension(), report.planet(),
                    report.x(), report.y(), report.z(), report.cloaked(), report.off(), report.course(),
                    report.inReach(), report.charge(), (float) report.draw(), report.pad(), report.gives());
        }

        public static final CustomPacketPayload.Type<RemoteS2C> TYPE = JumperNetwork.payload("jumper_remote");

        public static final StreamCodec<FriendlyByteBuf, RemoteS2C> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), RemoteS2C::read);

        @Override
        public CustomPacketPayload.Type<RemoteS2C> type() {
            return TYPE;
        }

        /**
         * Wire layout: seen, dimension, planet, position, four flags, shifted charge, draw,
         * shifted pad, gives; read must keep this order.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(seen);
            buffer.writeUtf(dimension, 256);
            buffer.writeUtf(planet, 64);
            buffer.writeDouble(x);
            buffer.writeDouble(y);
            buffer.writeDouble(z);
            buffer.writeBoolean(cloaked);
            buffer.writeBoolean(off);
            buffer.writeBoolean(course);
            buffer.writeBoolean(inReach);
            // shifted by one so that -1 is sent as a VarInt
            buffer.writeVarInt(charge + 1);
            buffer.writeFloat(draw);
            // shifted by one so that -1 is sent as a VarInt
            buffer.writeVarInt(pad + 1);
            // gives is written unshifted, so read takes it back without adjustment.
            buffer.writeVarInt(gives);
        }

        /**
         * Java evaluates constructor arguments left to right, so these inline reads consume fields
         * in the order write emits them; the two minus-one reads undo the shifts on charge and
         * pad.
         */
        static RemoteS2C read(FriendlyByteBuf buffer) {
            return new RemoteS2C(buffer.readVarInt(), buffer.readUtf(256), buffer.readUtf(64),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                    buffer.readVarInt() - 1, buffer.readFloat(), buffer.readVarInt() - 1,
                    buffer.readVarInt());
        }

        /**
         * Passes the report to whatever remoteSeen holds; the default does nothing.
         */
        void handle(IPayloadContext context) {
            remoteSeen.accept(this);
        }
    }

    /** Addresses a rider. */
    public record NameS2C(int told, String name, int gene) implements CustomPacketPayload {

        /**
         * The told value travels as its ordinal, and a name longer than LONGEST is cut to its
         * first 50 characters, so writeUtf's limit holds; a 60-character name sends 50.
         */
        static NameS2C of(JumperNaming.Told told, String name, int gene) {
            return new NameS2C(told.ordinal(), name.length() > LONGEST ? name.substring(0, LONGEST) : name, gene);
        }

        public static final CustomPacketPayload.Type<NameS2C> TYPE = JumperNetwork.payload("jumper_name");

        public static final StreamCodec<FriendlyByteBuf, NameS2C> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), NameS2C::read);

        /**
         * A compile-time constant, so it is usable in of and read even though it is declared after
         * them.
         */
        private static final int LONGEST = 50;

        @Override
        public CustomPacketPayload.Type<NameS2C> type() {
            return TYPE;
        }

        /**
         * Wire layout: told ordinal, name limited to LONGEST characters, then gene.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(told);
            buffer.writeUtf(name, LONGEST);
            buffer.writeVarInt(gene);
        }

        static NameS2C read(FriendlyByteBuf buffer) {
            return new NameS2C(buffer.readVarInt(), buffer.readUtf(LONGEST), buffer.readVarInt());
        }

        /**
         * Passes the name to whatever named holds; the default does nothing.
         */
        void handle(IPayloadContext context) {
            named.accept(this);
        }
    }

    /** The pilot's throttle notch. */
    public record ThrottleC2S(int jumper, int notch) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<ThrottleC2S> TYPE =
                JumperNetwork.payload("jumper_throttle");

        public static final StreamCodec<FriendlyByteBuf, ThrottleC2S> STREAM_CODEC =
                StreamCodec.of((buf, message) -> message.write(buf), ThrottleC2S::read);

        @Override
        public CustomPacketPayload.Type<ThrottleC2S> type() {
            return TYPE;
        }

        /**
         * Wire layout: jumper id, then the notch as a VarInt.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.writeVarInt(jumper);
            buffer.writeVarInt(notch);
        }

        static ThrottleC2S read(FriendlyByteBuf buffer) {
            return new ThrottleC2S(buffer.readVarInt(), buffer.readVarInt());
        }

        /**
         * Only the jumper lookup happens here; the notch and the sender go to pilotSetsThrottle,
         * which decides whether the sender may set it.
         */
        void handle(IPayloadContext context) {
            PuddleJumper jumper = jumperOf(context, this.jumper);
            if (jumper != null) {
                jumper.pilotSetsThrottle((ServerPlayer) context.player(), notch);
            }
        }
    }
}
