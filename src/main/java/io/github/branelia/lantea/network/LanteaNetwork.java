/*
 * register adds a listener to the mod event bus. When NeoForge fires RegisterPayloadHandlersEvent,
 * one registrar versioned by PROTOCOL binds each payload's type and stream codec to its handler.
 * Client-bound handlers are passed as they are, while every server-bound handler is first wrapped
 * by InTransit.unlessInTransit. The two send helpers forward to PacketDistributor for each
 * direction.
 */
package io.github.branelia.lantea.network;

import io.github.branelia.lantea.network.packet.AddressCardC2S;
import io.github.branelia.lantea.network.packet.AncientLightC2S;
import io.github.branelia.lantea.network.packet.AncientLightS2C;
import io.github.branelia.lantea.network.packet.AtomsC2S;
import io.github.branelia.lantea.network.packet.BoltKickS2C;
import io.github.branelia.lantea.network.packet.BookC2S;
import io.github.branelia.lantea.network.packet.CameraViewC2S;
import io.github.branelia.lantea.network.packet.ChairGateC2S;
import io.github.branelia.lantea.network.packet.ChairGateS2C;
import io.github.branelia.lantea.network.packet.ChairPadC2S;
import io.github.branelia.lantea.network.packet.ChairShowC2S;
import io.github.branelia.lantea.network.packet.ClipboardS2C;
import io.github.branelia.lantea.network.packet.DartDockC2S;
import io.github.branelia.lantea.network.packet.DartDockS2C;
import io.github.branelia.lantea.network.packet.DartFireC2S;
import io.github.branelia.lantea.network.packet.DartFlownC2S;
import io.github.branelia.lantea.network.packet.DartGateS2C;
import io.github.branelia.lantea.network.packet.DartTargetsS2C;
import io.github.branelia.lantea.network.packet.DartTrailS2C;
import io.github.branelia.lantea.network.packet.DartVerticalC2S;
import io.github.branelia.lantea.network.packet.DhdActionC2S;
import io.github.branelia.lantea.network.packet.DhdGuideC2S;
import io.github.branelia.lantea.network.packet.DhdGuideS2C;
import io.github.branelia.lantea.network.packet.DroneLaunchC2S;
import io.github.branelia.lantea.network.packet.GalaxyHereS2C;
import io.github.branelia.lantea.network.packet.GateNetworkS2C;
import io.github.branelia.lantea.network.packet.GdoC2S;
import io.github.branelia.lantea.network.packet.HeliopolisFarewellS2C;
import io.github.branelia.lantea.network.packet.JumperScorchS2C;
import io.github.branelia.lantea.network.packet.LifeSignsS2C;
import io.github.branelia.lantea.network.packet.NoGeneS2C;
import io.github.branelia.lantea.network.packet.NoxCityS2C;
import io.github.branelia.lantea.network.packet.NoxWakingS2C;
import io.github.branelia.lantea.network.packet.PadNameC2S;
import io.github.branelia.lantea.network.packet.PraclarushAlarmS2C;
import io.github.branelia.lantea.network.packet.RaidOutlookS2C;
import io.github.branelia.lantea.network.packet.SecurityCrystalC2S;
import io.github.branelia.lantea.network.packet.SpiritsDarkS2C;
import io.github.branelia.lantea.network.packet.SpiritsMistS2C;
import io.github.branelia.lantea.network.packet.StarMapC2S;
import io.github.branelia.lantea.network.packet.WormholeTravelS2C;
import io.github.branelia.lantea.server.transit.InTransit;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the mod's payloads on the mod bus. Server-bound payloads go through
 * {@link InTransit#unlessInTransit}.
 */
public final class LanteaNetwork {

    /**
     * NeoForge uses this version to check that client and server registered the same payload set,
     * so changing any codec, or adding or removing a payload, calls for a new value.
     */
    private static final String PROTOCOL = "47";

    /**
     * Private constructor: the class only holds static registration and send helpers.
     */
    private LanteaNetwork() {}

    /**
     * Only adds a listener, and nothing is registered until NeoForge posts the event. Calling this
     * twice would add a second listener that tries to register every payload again.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(LanteaNetwork::onRegisterPayloads);
    }

    /**
     * Each payload type is registered once, for one direction. Traffic that flows both ways uses
     * separate C2S and S2C classes, as ChairGate, DhdGuide, AncientLight and DartDock do.
     */
    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below goes through this single registrar, so all share the same protocol
        // version.
        PayloadRegistrar registrar = event.registrar(PROTOCOL);

        // InTransit.unlessInTransit receives the payload's handle reference and returns the
        // handler that NeoForge actually calls. Every playToServer entry below follows the same
        // pattern, so a new server-bound payload should be wrapped the same way.
        registrar.playToServer(DhdActionC2S.TYPE, DhdActionC2S.STREAM_CODEC,
                InTransit.unlessInTransit(DhdActionC2S::handle));
        registrar.playToServer(AddressCardC2S.TYPE, AddressCardC2S.STREAM_CODEC,
                InTransit.unlessInTransit(AddressCardC2S::handle));
        registrar.playToServer(SecurityCrystalC2S.TYPE, SecurityCrystalC2S.STREAM_CODEC,
                InTransit.unlessInTransit(SecurityCrystalC2S::handle));
        registrar.playToServer(DroneLaunchC2S.TYPE, DroneLaunchC2S.STREAM_CODEC,
                InTransit.unlessInTransit(DroneLaunchC2S::handle));

        registrar.playToServer(ChairPadC2S.TYPE, ChairPadC2S.STREAM_CODEC,
                InTransit.unlessInTransit(ChairPadC2S::handle));
        registrar.playToServer(PadNameC2S.TYPE, PadNameC2S.STREAM_CODEC,
                InTransit.unlessInTransit(PadNameC2S::handle));
        registrar.playToServer(GdoC2S.TYPE, GdoC2S.STREAM_CODEC,
                InTransit.unlessInTransit(GdoC2S::handle));
        registrar.playToServer(StarMapC2S.TYPE, StarMapC2S.STREAM_CODEC,
                InTransit.unlessInTransit(StarMapC2S::handle));
        registrar.playToServer(AtomsC2S.TYPE, AtomsC2S.STREAM_CODEC,
                InTransit.unlessInTransit(AtomsC2S::handle));
        registrar.playToServer(CameraViewC2S.TYPE, CameraViewC2S.STREAM_CODEC,
                InTransit.unlessInTransit(CameraViewC2S::handle));
        registrar.playToServer(ChairShowC2S.TYPE, ChairShowC2S.STREAM_CODEC,
                InTransit.unlessInTransit(ChairShowC2S::handle));
        registrar.playToServer(ChairGateC2S.TYPE, ChairGateC2S.STREAM_CODEC,
                InTransit.unlessInTransit(ChairGateC2S::handle));
        // Client-bound handlers are registered unwrapped and run on the receiving client.
        registrar.playToClient(ChairGateS2C.TYPE, ChairGateS2C.STREAM_CODEC, ChairGateS2C::handle);
        registrar.playToServer(DhdGuideC2S.TYPE, DhdGuideC2S.STREAM_CODEC,
                InTransit.unlessInTransit(DhdGuideC2S::handle));
        registrar.playToClient(DhdGuideS2C.TYPE, DhdGuideS2C.STREAM_CODEC, DhdGuideS2C::handle);
        registrar.playToClient(ClipboardS2C.TYPE, ClipboardS2C.STREAM_CODEC, ClipboardS2C::handle);
        registrar.playToClient(GateNetworkS2C.TYPE, GateNetworkS2C.STREAM_CODEC, GateNetworkS2C::handle);
        registrar.playToClient(NoxWakingS2C.TYPE, NoxWakingS2C.STREAM_CODEC, NoxWakingS2C::handle);
        registrar.playToClient(SpiritsDarkS2C.TYPE, SpiritsDarkS2C.STREAM_CODEC, SpiritsDarkS2C::handle);
        registrar.playToClient(SpiritsMistS2C.TYPE, SpiritsMistS2C.STREAM_CODEC, SpiritsMistS2C::handle);
        registrar.playToClient(PraclarushAlarmS2C.TYPE, PraclarushAlarmS2C.STREAM_CODEC, PraclarushAlarmS2C::handle);
        registrar.playToClient(NoxCityS2C.TYPE, NoxCityS2C.STREAM_CODEC, NoxCityS2C::handle);
        registrar.playToServer(BookC2S.TYPE, BookC2S.STREAM_CODEC,
                InTransit.unlessInTransit(BookC2S::handle));

        // Payloads are matched by each one's TYPE rather than by registration order, so entries
        // can be grouped by feature without affecting the wire format.
        registrar.playToClient(HeliopolisFarewellS2C.TYPE, HeliopolisFarewellS2C.STREAM_CODEC,
                HeliopolisFarewellS2C::handle);
        registrar.playToClient(NoGeneS2C.TYPE, NoGeneS2C.STREAM_CODEC, NoGeneS2C::handle);
        registrar.playToClient(WormholeTravelS2C.TYPE, WormholeTravelS2C.STREAM_CODEC, WormholeTravelS2C::handle);
        registrar.playToServer(AncientLightC2S.TYPE, AncientLightC2S.STREAM_CODEC,
                InTransit.unlessInTransit(AncientLightC2S::handle));
        registrar.playToClient(AncientLightS2C.TYPE, AncientLightS2C.STREAM_CODEC, AncientLightS2C::handle);
        registrar.playToClient(LifeSignsS2C.TYPE, LifeSignsS2C.STREAM_CODEC, LifeSignsS2C::handle);
        registrar.playToClient(GalaxyHereS2C.TYPE, GalaxyHereS2C.STREAM_CODEC, GalaxyHereS2C::handle);

        // Dart controls: the vertical, fire, dock and flown inputs are server-bound and sit behind
        // the same transit wrapper as the others.
        registrar.playToServer(DartVerticalC2S.TYPE, DartVerticalC2S.STREAM_CODEC,
                InTransit.unlessInTransit(DartVerticalC2S::handle));
        registrar.playToServer(DartFireC2S.TYPE, DartFireC2S.STREAM_CODEC,
                InTransit.unlessInTransit(DartFireC2S::handle));
        registrar.playToServer(DartDockC2S.TYPE, DartDockC2S.STREAM_CODEC,
                InTransit.unlessInTransit(DartDockC2S::handle));
        // Dart state flows back to the client as dock, gate, targets and trail updates, each with
        // its own codec.
        registrar.playToClient(DartDockS2C.TYPE, DartDockS2C.STREAM_CODEC, DartDockS2C::handle);
        registrar.playToClient(DartGateS2C.TYPE, DartGateS2C.STREAM_CODEC, DartGateS2C::handle);
        registrar.playToClient(DartTargetsS2C.TYPE, DartTargetsS2C.STREAM_CODEC, DartTargetsS2C::handle);
        registrar.playToServer(DartFlownC2S.TYPE, DartFlownC2S.STREAM_CODEC,
                InTransit.unlessInTransit(DartFlownC2S::handle));
        registrar.playToClient(DartTrailS2C.TYPE, DartTrailS2C.STREAM_CODEC, DartTrailS2C::handle);
        registrar.playToClient(BoltKickS2C.TYPE, BoltKickS2C.STREAM_CODEC, BoltKickS2C::handle);
        registrar.playToClient(JumperScorchS2C.TYPE, JumperScorchS2C.STREAM_CODEC, JumperScorchS2C::handle);
        registrar.playToClient(RaidOutlookS2C.TYPE, RaidOutlookS2C.STREAM_CODEC, RaidOutlookS2C::handle);
    }

    /**
     * For client code only, since it sends over the client's connection to the server. The payload
     * must be one registered above with playToServer.
     */
    public static void sendToServer(CustomPacketPayload message) {
        PacketDistributor.sendToServer(message);
    }

    /**
     * Delivers one payload to one player's connection. The payload's type must be one registered
     * above with playToClient for the client to handle it.
     */
    public static void sendTo(ServerPlayer player, CustomPacketPayload message) {
        PacketDistributor.sendToPlayer(player, message);
    }
}
