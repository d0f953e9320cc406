/*
 * Attaches a beam engine to each WraithDart, drives it on the server tick while a pilot or a raid
 * holds it, and stores its state in the dart's persistent data. Per-dart state lives in a weak map
 * and is rebuilt from that saved data on first use. Pilots hold and switch the beam through two
 * client-to-server packets, which are accepted only from the dart's controlling passenger. Raids
 * hold the beam through raidHolds, using a reserved holder id. Every change saves the state and
 * sends a ShownS2C to players within 160 blocks; players who start tracking the dart get one too.
 * Fitting and removing the dematerializer moves its buffer and mode between the dart and an item
 * stack.
 */
package io.github.branelia.lantea.dematerializer;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.dart.DartBattery;
import io.github.branelia.lantea.core.dart.DartShape;
import io.github.branelia.lantea.core.dematerializer.BeamCone;
import io.github.branelia.lantea.core.dematerializer.Mode;
import io.github.branelia.lantea.core.dematerializer.PatternBuffer;
import io.github.branelia.lantea.core.jumper.JumperFrame;
import io.github.branelia.lantea.dart.WraithDart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "lantea")
public final class DartBeams {

    /**
     * Key of the compound in the dart's persistent data that DartBeam.save writes and the DartBeam
     * constructor reads back.
     */
    static final String KEY = "lantea_dematerializer";

    /**
     * The saved mode is 1 when the engine is giving and 0 otherwise; on load, any value other than
     * 1 reads as dematerialize.
     */
    private static final String KEY_MODE = "Mode";
    /**
     * Written only when the dematerializer is out, so a dart with no saved flag, or no saved
     * compound at all, reads as fitted.
     */
    private static final String KEY_OUT = "Out";

    /** Holder id marking a hold made by a raid rather than by a pilot. */
    private static final UUID RAID = new UUID(0, 1);

    /** Distance in blocks within which players are told of beam changes. */
    private static final double SHOWN_TO = 160.0;

    /** Client-side receiver for beam state; does nothing until set. */
    public static volatile Consumer<ShownS2C> shown = message -> {};

    /** Beam state per dart, dropped once the dart is gone. */
    private static final Map<WraithDart, DartBeam> BEAMS = new WeakHashMap<>();

    private DartBeams() {}

    /** How far ahead of the dart the beam's mouth sits. */
    static final double LENS = 3.357;

    /**
     * The frame uses only position and yaw, so the mouth swings around with the dart's heading but
     * ignores pitch; it sits LENS blocks ahead at DartShape.BEAM_Y height.
     */
    public static Vec3 mouth(Entity dart) {
        JumperFrame frame = JumperFrame.of(dart.getX(), dart.getY(), dart.getZ(), dart.getYRot());
        return new Vec3(
                frame.worldX(0, LENS),
                frame.worldY(DartShape.BEAM_Y),
                frame.worldZ(0, LENS));
    }

    public static BlockPos origin(Entity dart) {
        Vec3 mouth = mouth(dart);
        // The 0.001 nudge puts a mouth lying exactly on a block boundary into the block below,
        // e.g. mouth y 64.0 floors from 63.999 to block 63 rather than 64.
        return BlockPos.containing(mouth.x, mouth.y - 0.001, mouth.z);
    }

    /** Blocks a raiding beam does not pass through. */
    public static boolean ground(BlockState state) {
        // Used by passesThrough: a block matching any of these tags stops a raiding beam, and
        // anything else, such as planks or glass, lets it through.
        return state.is(BlockTags.MINEABLE_WITH_SHOVEL)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(Tags.Blocks.ORES)
                || state.is(BlockTags.TERRACOTTA)
                || state.is(net.minecraft.world.level.block.Blocks.BEDROCK);
    }

    // ----------------------------------------------------------- the beam

    static DartBeam of(WraithDart dart) {
        // The first call builds a DartBeam, which loads any saved state; later calls return that
        // same instance until onLeave removes it.
        return BEAMS.computeIfAbsent(dart, DartBeam::new);
    }

    static BeamEngine engine(WraithDart dart) {
        return of(dart).engine;
    }

    /** Holds or releases the beam for a raid; a raid always dematerializes. */
    public static void raidHolds(WraithDart dart, boolean held) {
        DartBeam beam = of(dart);
        // When a raid grabs a rematerializing beam, the beam is forced to dematerialize, and
        // changed() saves the new mode and broadcasts it.
        if (held && beam.engine.giving()) {
            beam.engine.mode(Mode.DEMATERIALIZE);
            beam.changed();
        }
        // A release, or a dart with no dematerializer fitted, clears the holder whoever set it, so
        // a raid release also drops a pilot's hold.
        beam.holder = held && beam.fitted ? RAID : null;
    }

    public static boolean fitted(WraithDart dart) {
        return of(dart).fitted;
    }

    /** Takes the dematerializer out of the dart as an item carrying its buffer and mode. */
    static ItemStack takeOut(WraithDart dart) {
        DartBeam beam = of(dart);
        if (!beam.fitted) {
            return ItemStack.EMPTY;
        }
        // putInItem runs before handOver and before the mode reset, so the stack records the
        // buffer and mode as they were.
        ItemStack stack = new ItemStack(Dematerializers.BLOCK_ITEM.get());
        DematerializerBlockEntity.putInItem(stack, beam.engine, beam.engine.mode());
        beam.engine.handOver(beam.level().getServer(), false);
        beam.engine.mode(Mode.DEMATERIALIZE);
        // Being unfitted also ends any hold, and changed() saves KEY_OUT so the dart is still
        // empty after a reload.
        beam.fitted = false;
        beam.holder = null;
        beam.changed();
        return stack;
    }

    /** Fits a dematerializer item into the dart, loading whatever it carries. */
    static boolean putIn(WraithDart dart, ItemStack stack) {
        DartBeam beam = of(dart);
        // A dart that already has one fitted, or a stack that is not a dematerializer item, is
        // refused and the stack is left untouched.
        if (beam.fitted || !(stack.getItem() instanceof DematerializerItem)) {
            return false;
        }
        CompoundTag carried = DematerializerItem.carried(stack);
        // Empty the buffer before the carried one goes in.
        beam.engine.buffer().drain();
        // An item with no carried tag fits as an empty dematerializer set to dematerialize.
        if (carried != null) {
            beam.engine.load(carried);
            beam.engine.mode(DematerializerBlockEntity.modeOf(carried));
            beam.engine.handedIn(beam.level().getServer(), true);
        } else {
            beam.engine.mode(Mode.DEMATERIALIZE);
        }
        beam.fitted = true;
        beam.changed();
        // One item is consumed from the stack, after the new state has been saved and broadcast.
        stack.shrink(1);
        return true;
    }

    public static void carryHome(WraithDart dart) {
        DartBeam beam = of(dart);
        // save() persists the result of carryOff but, unlike changed(), tells no clients.
        beam.engine.carryOff(beam.level());
        beam.save();
    }

    /** Players whose patterns the beam currently holds. */
    public static List<UUID> heldPlayers(WraithDart dart) {
        // One UUID is added per matching player pattern; player patterns with no recorded UUID are
        // skipped.
        List<UUID> players = new ArrayList<>();
        for (PatternBuffer.Pattern<Stored> pattern : of(dart).engine.buffer().patterns()) {
            if (pattern.data().isPlayer() && pattern.data().player() != null) {
                players.add(pattern.data().player());
            }
        }
        return players;
    }

    public static int held(WraithDart dart) {
        return of(dart).engine.count();
    }

    // -------------------------------------------------------------- events

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        // Runs for every entity on every tick; only server-side darts go further.
        if (!(event.getEntity() instanceof WraithDart dart) || dart.level().isClientSide) {
            return;
        }
        DartBeam beam = of(dart);
        Entity pilot = dart.getControllingPassenger();
        // Worked out before the lapse check, which needs to know whether a raid or a pilot rule
        // applies.
        boolean raid = RAID.equals(beam.holder);
        // The hold lapses when unfitted, in a wormhole, or once its raid or pilot is gone.
        if (beam.holder != null
                && (!beam.fitted
                        || dart.inWormhole()
                        || (raid ? !dart.raiding()
                                : pilot == null || !pilot.getUUID().equals(beam.holder)))) {
            // For a pilot hold the holder must equal the current controlling passenger's UUID, so
            // dismounting or a change of pilot ends it.
            beam.holder = null;
        }
        // Each held tick draws DartBattery.BEAM from the dart's battery; when spend returns false
        // the hold ends and must be set again by a HoldC2S or raidHolds.
        if (beam.holder != null && !dart.spend(DartBattery.BEAM)) {
            beam.holder = null;
        }
        if (beam.holder != null) {
            // The engine is driven in its current mode only while held, but engine.tick below runs
            // on every tick, held or not.
            beam.engine.drive(beam.engine.mode(), dart.level().getGameTime());
        }
        beam.engine.tick(beam);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only darts leaving a server level are handled here.
        if (!(event.getEntity() instanceof WraithDart dart) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only a dart that is killed or discarded loses what its beam holds.
        net.minecraft.world.entity.Entity.RemovalReason reason = dart.getRemovalReason();
        // For any other reason, such as unloading or changing dimension, the buffer stays in
        // persistent data; here lose gets the level and the mouth position, and save records the
        // state it leaves.
        if (reason == net.minecraft.world.entity.Entity.RemovalReason.KILLED
                || reason == net.minecraft.world.entity.Entity.RemovalReason.DISCARDED) {
            DartBeam beam = of(dart);
            beam.engine.lose(level, mouth(dart));
            beam.save();
        }
        // Every leave drops the entry, so a dart that loads again builds a fresh DartBeam from its
        // persistent data.
        BEAMS.remove(dart);
    }

    /** A player that starts tracking the dart gets its current beam state. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof WraithDart dart
                && event.getEntity() instanceof ServerPlayer player) {
            // of() may create the state here, loading it from the dart's saved data before
            // sending.
            DematerializerNetwork.sendTo(player, of(dart).shown());
        }
    }

    /** Sends the beam state to players within {@link #SHOWN_TO} blocks of the dart. */
    private static void tell(DartBeam beam) {
        if (!(beam.dart.level() instanceof ServerLevel level)) {
            return;
        }
        ShownS2C message = beam.shown();
        Vec3 at = beam.dart.position();
        for (ServerPlayer player : level.players()) {
            // Squared distances are compared, so the 160-block radius becomes 25600 and no square
            // root is needed; only players in the dart's own level are checked.
            if (player.position().distanceToSqr(at) < SHOWN_TO * SHOWN_TO) {
                DematerializerNetwork.sendTo(player, message);
            }
        }
    }

    // ------------------------------------------------------------ packets

    /** The dart with the given id, if the sender is piloting it. */
    private static WraithDart flownBy(IPayloadContext context, int id) {
        // Gives null unless the sender rides this exact dart as its controlling passenger, so a
        // packet naming another dart id, or sent by a non-controlling passenger, is ignored.
        return context.player() instanceof ServerPlayer player
                && player.getVehicle() instanceof WraithDart dart
                && dart.getId() == id
                && dart.getControllingPassenger() == player
                ? dart
                : null;
    }

    public record ShownS2C(
            int dart, int state, int count, boolean giving, int[] reach, boolean fitted)
            implements CustomPacketPayload {

        public static final Type<ShownS2C> TYPE = payload("dematerializer_dart");
        public static final StreamCodec<FriendlyByteBuf, ShownS2C> STREAM_CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            // The write order here must match the read order in the decoder below.
                            buf.writeVarInt(m.dart());
                            buf.writeVarInt(m.state());
                            buf.writeVarInt(m.count());
                            buf.writeBoolean(m.giving());
                            // The reader caps the array at the length of
                            // BeamCone.Reach.open().toArray(), so a longer reach array fails to
                            // decode.
                            buf.writeVarIntArray(m.reach());
                            buf.writeBoolean(m.fitted());
                        },
                        buf -> new ShownS2C(
                                buf.readVarInt(),
                                buf.readVarInt(),
                                buf.readVarInt(),
                                buf.readBoolean(),
                                buf.readVarIntArray(BeamCone.Reach.open().toArray().length),
                                buf.readBoolean()));

        @Override
        public Type<ShownS2C> type() {
            return TYPE;
        }
    }

    public record HoldC2S(int dart, boolean held) implements CustomPacketPayload {

        public static final Type<HoldC2S> TYPE = payload("dematerializer_dart_hold");
        public static final StreamCodec<FriendlyByteBuf, HoldC2S> STREAM_CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            buf.writeVarInt(m.dart());
                            buf.writeBoolean(m.held());
                        },
                        buf -> new HoldC2S(buf.readVarInt(), buf.readBoolean()));

        @Override
        public Type<HoldC2S> type() {
            return TYPE;
        }

        private static void handle(HoldC2S message, IPayloadContext context) {
            WraithDart dart = flownBy(context, message.dart());
            if (dart != null) {
                // Holding needs a fitted dematerializer; a release, or an unfitted dart, clears
                // any holder, including a raid's.
                of(dart).holder = message.held() && of(dart).fitted
                        ? context.player().getUUID()
                        : null;
            }
        }
    }

    /** Switches the beam between dematerializing and rematerializing. */
    public record SwitchC2S(int dart) implements CustomPacketPayload {

        public static final Type<SwitchC2S> TYPE = payload("dematerializer_dart_switch");
        public static final StreamCodec<FriendlyByteBuf, SwitchC2S> STREAM_CODEC =
                StreamCodec.of(
                        (buf, m) -> buf.writeVarInt(m.dart()),
                        buf -> new SwitchC2S(buf.readVarInt()));

        @Override
        public Type<SwitchC2S> type() {
            return TYPE;
        }

        private static void handle(SwitchC2S message, IPayloadContext context) {
            WraithDart dart = flownBy(context, message.dart());
            // Ignored unless the sender pilots this dart and a dematerializer is fitted.
            if (dart == null || !of(dart).fitted) {
                return;
            }
            DartBeam beam = of(dart);
            // Toggles the mode: a giving (rematerializing) beam goes to dematerialize, anything
            // else goes to rematerialize.
            beam.engine.mode(beam.engine.giving() ? Mode.DEMATERIALIZE : Mode.REMATERIALIZE);
            beam.changed();
        }
    }

    static void register(PayloadRegistrar registrar) {
        // Incoming beam state goes to whatever consumer shown holds at that moment; the two
        // server-bound packets go to their handle methods.
        registrar.playToClient(
                ShownS2C.TYPE, ShownS2C.STREAM_CODEC, (message, context) -> shown.accept(message));
        registrar.playToServer(HoldC2S.TYPE, HoldC2S.STREAM_CODEC, HoldC2S::handle);
        registrar.playToServer(SwitchC2S.TYPE, SwitchC2S.STREAM_CODEC, SwitchC2S::handle);
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payload(String path) {
        // Each payload id sits under the lantea namespace with the given path.
        return new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("lantea", path));
    }

    // --------------------------------------------------------- the beam

    /** The dart's side of a {@link BeamEngine}: where the beam sits and what it may take. */
    static final class DartBeam implements BeamEngine.Host {
        final WraithDart dart;
        /**
         * Each dart keeps one engine for as long as its DartBeam stays in the map.
         */
        final BeamEngine engine = new BeamEngine();
        /** The pilot holding the beam, {@link #RAID} for a raid, or null when released. */
        UUID holder;
        /**
         * True while the dematerializer is installed; set at load from the saved KEY_OUT flag.
         */
        boolean fitted;

        DartBeam(WraithDart dart) {
            this.dart = dart;
            // When nothing is saved, getCompound yields an empty tag, so a new dart starts with an
            // empty load, dematerialize mode and fitted.
            CompoundTag saved = dart.getPersistentData().getCompound(KEY);
            engine.load(saved);
            engine.mode(saved.getInt(KEY_MODE) == 1 ? Mode.REMATERIALIZE : Mode.DEMATERIALIZE);
            fitted = !saved.getBoolean(KEY_OUT);
        }

        @Override
        public ServerLevel level() {
            return (ServerLevel) dart.level();
        }

        @Override
        public BlockPos origin() {
            return DartBeams.origin(dart);
        }

        @Override
        public Vec3 corner() {
            // Half a block off the mouth on x and z, at the origin's height.
            Vec3 mouth = DartBeams.mouth(dart);
            // For example, a mouth at (10.3, 70.2, -4.8) has origin y 70, which gives a corner of
            // (9.8, 70, -5.3).
            return new Vec3(mouth.x - 0.5, origin().getY(), mouth.z - 0.5);
        }

        @Override
        public BeamCone.Face face() {
            // The dart's beam always points down from the mouth.
            return BeamCone.Face.DOWN;
        }

        @Override
        public int measureEvery() {
            return 1;
        }

        @Override
        public boolean takesPlayers() {
            // During a raid the mod-wide raid setting decides; otherwise the dematerializer's own
            // player setting decides.
            return dart.raiding() ? LanteaConfig.wraithRaidsTakePlayers() : DematerializerConfig.playersInBeam();
        }

        @Override
        public boolean isDart() {
            return true;
        }

        @Override
        public boolean passesThrough(BlockState state) {
            // Outside a raid nothing is passed through; during one, everything except ground
            // blocks is.
            return dart.raiding() && !ground(state);
        }

        /** The dart itself, its riders and its parts are never taken. */
        @Override
        public boolean spares(Entity entity) {
            return entity == dart
                    || entity.getVehicle() == dart
                    || entity instanceof PartEntity<?> part && part.getParent() == dart;
        }

        @Override
        public void changed() {
            // Saving happens before telling, so the state clients are shown is already persisted.
            save();
            DartBeams.tell(this);
        }

        @Override
        public Vec3 lens() {
            return DartBeams.mouth(dart);
        }

        @Override
        public void took(Entity entity, AABB box) {
            // Hands the taken entity's box and the lens point to DematerializerNetwork.tellTaken
            // for this level.
            DematerializerNetwork.tellTaken(level(), box, lens());
        }

        /** Stores the engine, its mode and whether it is fitted in the dart's persistent data. */
        void save() {
            CompoundTag tag = new CompoundTag();
            engine.save(tag);
            // Mode 1 stands for giving; the constructor maps it back to rematerialize.
            tag.putInt(KEY_MODE, engine.giving() ? 1 : 0);
            if (!fitted) {
                tag.putBoolean(KEY_OUT, true);
            }
            // Replaces the whole compound, so a key not written here is dropped, e.g. KEY_OUT goes
            // away once the dart is refitted.
            dart.getPersistentData().put(KEY, tag);
        }

        ShownS2C shown() {
            // The state is sent as its ordinal, so the client has to read it with the same enum
            // order.
            return new ShownS2C(
                    dart.getId(),
                    engine.state().ordinal(),
                    engine.count(),
                    engine.giving(),
                    engine.reach().toArray(),
                    fitted);
        }
    }
}
