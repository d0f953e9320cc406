/*
 * Serves a control chair's gate console on the server: it finds the one assembled gate near the
 * chair, reports that gate's status and dialable destinations, starts and completes a chair dial,
 * closes an outgoing connection and drops the chair's link to its gate. Every console action
 * resolves the gate through within and acts only when exactly one gate is in range. Zero or
 * several gates produce a refusal or a count instead. A dial runs in two steps. dial checks state
 * and power, links the chair to the gate in the chair-links service and calls the chair's
 * beginDial. lock then encodes the symbols and dials, and it unlinks the chair on any failure.
 * release clears that link once the gate is gone, idle or faulted.
 */
package io.github.branelia.lantea.server.chair;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.chair.NearbyStars;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialInitiator;
import io.github.branelia.lantea.core.dial.DialOutcome;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.galaxy.Planets;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.network.packet.ChairGateS2C;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** The chair's gate-console duties that touch the world or its controllers. Server-only. */
public final class ChairGates {

  private ChairGates() {}

  /**
   * Controllers of every assembled gate within 64 blocks of the chair, in its dimension.
   */
  public static List<GateController> within(
      LanteaServerServices services, ServerLevel level, Vec3 chair) {
    // Gate records hold their dimension as a string, so the level's key is turned into the same
    // resource-location string before comparing.
    String dimension = level.dimension().location().toString();
    List<GateController> found = new ArrayList<>();
    for (GateRecord record : services.registry().all()) {
      GateLocation at = record.location();
      if (!record.assembled() || !at.dimension().equals(dimension)) {
        continue;
      }
      // Distance is measured to a point half a block in and 3.5 blocks up from the stored gate
      // position. For example, a gate at (10, 64, 20) is measured from (10.5, 67.5, 20.5).
      double dx = chair.x - (at.x() + 0.5);
      double dy = chair.y - (at.y() + 3.5);
      double dz = chair.z - (at.z() + 0.5);
      // 4096 is 64 squared, so squared distances are compared without a square root. A gate
      // exactly 64 blocks away still counts.
      if (dx * dx + dy * dy + dz * dz <= 4096.0) {
        // An assembled gate in range whose controller is not available is left out, so it never
        // counts toward the one-gate rule.
        services.controller(record.id()).ifPresent(found::add);
      }
    }
    return found;
  }

  /** Answers the chair's status query. */
  public static void answer(ServerPlayer player, ControlChairBlockEntity chair) {
    // Without server services no packet is sent, so the client gets no reply at all.
    Optional<LanteaServerServices> services = LanteaServerServices.get(player.server);
    if (services.isEmpty()) {
      return;
    }
    List<GateController> near = within(services.get(), player.serverLevel(), chair.axis());
    // The count is capped at 2: 0 means no gate, 2 means several. In those cases every other field
    // is blank and the destination list is empty.
    if (near.size() != 1) {
      LanteaNetwork.sendTo(
          player,
          new ChairGateS2C(Math.min(2, near.size()), false, 0, "", false, List.of()));
      return;
    }
    GateController gate = near.get(0);
    Optional<GateRecord> own = services.get().registry().byId(gate.gateId());
    // Whole-block distance from the chair to the gate's reference point, or 0 when the gate has no
    // registry record. For example, a squared distance of 4096 gives 64.
    int distance =
        own.map(
                record ->
                    (int)
                        Math.round(
                            Math.sqrt(
                                chair.axis()
                                    .distanceToSqr(
                                        record.location().x() + 0.5,
                                        record.location().y() + 3.5,
                                        record.location().z() + 0.5))))
            .orElse(0);
    // Only an outgoing connection is reported as open, which matches the only case close will
    // shut.
    boolean open =
        gate.phase() instanceof GatePhase.Connected connected
            && connected.role() == ConnectionRole.OUTGOING;
    LanteaNetwork.sendTo(
        player,
        new ChairGateS2C(
            1,
            gate.host().kind()
                == GateKind.PEGASUS,
            distance,
            gate.state().name(),
            open,
            destinations(services.get(), player, gate.gateId(), own)));
  }

  /**
   * Destinations in this dimension first, nearest first, then the rest; at most 64.
   * Travel data is server truth, but a player sees only the gates they have found out about
   * unless the config says otherwise.
   */
  private static List<ChairGateS2C.Destination>
      destinations(
          LanteaServerServices services,
          Player player,
          GateId from,
          Optional<GateRecord> own) {
    // When the config reveals all gates, the set stays empty and unused, because the filter below
    // short-circuits on the same flag.
    Set<GateId> seen =
        LanteaConfig.chairKnowsAllGates()
            ? Set.of()
            : GatesSeen.of(player);
    List<GateRecord> records = new ArrayList<>();
    for (GateRecord record : services.registry().all()) {
      // A destination must be assembled, not the dialing gate itself, in a dimension PlanetLoader
      // marks reachable, and either known to the player or revealed by config.
      if (record.assembled()
          && !record.id().equals(from)
          && PlanetLoader.reachable(
              record.location().dimension())
          && (LanteaConfig.chairKnowsAllGates()
              || seen.contains(record.id()))) {
        records.add(record);
      }
    }
    String here = own.map(record -> record.location().dimension()).orElse("");
    // Every address is written in the dialing gate's glyph set, so the list shows what this gate
    // must key in. Milky Way glyphs are used when its controller is missing.
    GlyphSet glyphs =
        services
            .controller(from)
            .map(gate -> gate.host().kind().glyphSet())
            .orElse(GlyphSet.MILKY_WAY);
    // Same-dimension records sort first because false orders before true. Ties are broken by
    // ascending squared block distance from the dialing gate, which is compared across dimensions
    // too. If the gate's own record is missing, every key is 0 and the stable sort keeps registry
    // order.
    records.sort(
        Comparator.<GateRecord, Boolean>comparing(
                record -> !record.location().dimension().equals(here))
            .thenComparingLong(
                record ->
                    own.map(o -> distanceSquared(o.location(), record.location())).orElse(0L)));
    List<ChairGateS2C.Destination> list = new ArrayList<>();
    for (GateRecord record : records) {
      // Records past ChairGateS2C.MOST are dropped, and no count of them is sent.
      if (list.size() >= ChairGateS2C.MOST) {
        break;
      }
      // Off-world destinations get -1 because a block distance between dimensions has no meaning.
      // For example, an offset of (30, 0, 40) gives sqrt(2500) = 50.
      int distance =
          record.location().dimension().equals(here)
              ? (int)
                  Math.round(
                      Math.sqrt(
                          own.map(o -> distanceSquared(o.location(), record.location())).orElse(0L)))
              : -1;
      list.add(
          new ChairGateS2C.Destination(
              AddressCodec.format(
                  services.dialing().written(record, glyphs)),
              record.location().dimension(),
              distance,
              // Off-world needs a real star distance, measured from ours.
              distance >= 0 ? -1f : (float) lightYears(here, record.location().dimension())));
    }
    return list;
  }

  /** Light-years from our star to {@code to}'s, or -1 where either world is not a star system. */
  private static double lightYears(String from, String to) {
    // Both dimensions must map to a planet that has a star. The two star ids then go to
    // NearbyStars, and a pair it cannot measure also yields -1.
    Planets planets =
        PlanetLoader.current();
    Optional<String> here =
        planets.byDimension(from).flatMap(Planet::star);
    Optional<String> there =
        planets.byDimension(to).flatMap(Planet::star);
    if (here.isEmpty() || there.isEmpty()) {
      return -1;
    }
    return NearbyStars.lightYearsBetween(here.get(), there.get())
        .orElse(-1.0);
  }

  /**
   * Squared distance between the stored block positions, without the centring offsets used by
   * within. The products are taken in long.
   */
  private static long distanceSquared(GateLocation a, GateLocation b) {
    long dx = a.x() - b.x();
    long dy = a.y() - b.y();
    long dz = a.z() - b.z();
    return dx * dx + dy * dy + dz * dz;
  }

  /** Starts a chair dial for the address the player keyed in at the console. */
  public static void dial(ServerPlayer player, ControlChairBlockEntity chair, GateAddress address) {
    Optional<LanteaServerServices> found = LanteaServerServices.get(player.server);
    // A chair that is already dialing ignores a second request silently.
    if (found.isEmpty() || chair.dialing()) {
      return;
    }
    LanteaServerServices services = found.get();
    List<GateController> near = within(services, player.serverLevel(), chair.axis());
    if (near.size() != 1) {
      refuse(player, near.isEmpty() ? "lantea.chair_gate.none" : "lantea.chair_gate.many");
      return;
    }
    GateController gate = near.get(0);
    // Only an idle gate may start a chair dial. Any other state refuses with the busy key.
    if (gate.state() != GateState.IDLE) {
      refuse(player, "lantea.chair_gate.busy");
      return;
    }
    // dialedFrom adapts the keyed address to this gate. That result, not the raw input, is priced
    // here and handed to the chair. An address that reaches no registered gate is priced with a
    // null target.
    GateAddress dialed = services.dialing().dialedFrom(gate, address);
    // The target gate, if the address reaches one, prices the opening.
    GateId to =
        services.dialing().reaches(gate.gateId(), dialed).map(GateRecord::id).orElse(null);
    // The link is made before the power check and undone on every early exit below, so a refused
    // dial leaves no link behind.
    services.chairLinks().link(gate.gateId(), chair);
    // The refusal names the zero point module when the target is in another galaxy, and plain lack
    // of power otherwise.
    if (!services.power().affords(gate.gateId(), to, services.power().openingCost(gate.gateId(), to))) {
      services.chairLinks().unlink(gate.gateId());
      refuse(
          player,
          (services.power().otherGalaxy(gate.gateId(), to)
                  ? DialFailure.NEEDS_ZERO_POINT_MODULE
                  : DialFailure.INSUFFICIENT_POWER)
              .translationKey());
      return;
    }
    // The gate's block position comes from its registry record. Without a record the dial is
    // dropped silently after unlinking.
    Optional<BlockPos> at =
        services
            .registry()
            .byId(gate.gateId())
            .map(record -> new BlockPos(record.location().x(), record.location().y(), record.location().z()));
    if (at.isEmpty()) {
      services.chairLinks().unlink(gate.gateId());
      return;
    }
    // From here the chair holds the dial: the gate position, its id, the adapted address and the
    // player's UUID.
    chair.beginDial(at.get(), gate.gateId(), dialed, player.getUUID());
  }

  /** Encodes the recorded address on the gate and dials it. */
  public static void lock(
      ControlChairBlockEntity chair,
      GateId gateId,
      GateAddress address,
      Player rider) {
    // Services come from the chair's own level because rider may be null here. With no level or
    // server the chair's dial is simply ended.
    Optional<LanteaServerServices> found =
        chair.getLevel() == null || chair.getLevel().getServer() == null
            ? Optional.empty()
            : LanteaServerServices.get(chair.getLevel().getServer());
    if (found.isEmpty()) {
      chair.endDial();
      return;
    }
    LanteaServerServices services = found.get();
    Optional<GateController> gate = services.controller(gateId);
    // The gate is checked again because it may have changed while the chair held the dial. Each
    // failure unlinks, ends the chair's dial and tells the rider only if there is one.
    if (gate.isEmpty() || gate.get().state() != GateState.IDLE) {
      services.chairLinks().unlink(gateId);
      chair.endDial();
      if (rider != null) {
        refuse(rider, "lantea.chair_gate.busy");
      }
      return;
    }
    // The chair held the chevrons; now show them to the gate.
    long now = services.tickCount();
    // Every symbol is applied with the same tick and the same third argument, 5, so the gate holds
    // the whole address before dial runs.
    for (int symbol : address.symbols()) {
      gate.get().apply(new GateEvent.SymbolEncoded(symbol, now, 5));
    }
    DialOutcome outcome =
        services.dialing().dial(
            gate.get(), address, DialInitiator.CHAIR, now);
    // A rejected dial is cleaned up the same way as a busy gate, and the rider sees the failure's
    // own translation key.
    if (outcome instanceof DialOutcome.Rejected rejected) {
      services.chairLinks().unlink(gateId);
      chair.endDial();
      if (rider != null) {
        refuse(rider, rejected.failure().translationKey());
      }
      return;
    }
    // Record the rider as the one who sent the gate out.
    if (rider != null) {
      gate.get().host().sentBy(rider.getUUID());
    }
  }

  /** Closes the single nearby gate, if it holds an outgoing connection. */
  public static void close(ServerPlayer player, ControlChairBlockEntity chair) {
    // Nothing happens without services, without exactly one gate in range, or when that gate is
    // not in an outgoing connection.
    LanteaServerServices.get(player.server)
        .ifPresent(
            services -> {
              List<GateController> near = within(services, player.serverLevel(), chair.axis());
              if (near.size() != 1) return;
              GatePhase phase = near.get(0).phase();
              // An incoming connection cannot be shut from this chair. The close request carries
              // REQUESTED and the current tick.
              if (phase instanceof GatePhase.Connected connected
                  && connected.role()
                      == ConnectionRole.OUTGOING) {
                near.get(0)
                    .apply(
                        new GateEvent.CloseRequested(
                            CloseReason.REQUESTED,
                            services.tickCount()));
              }
            });
  }

  /** Unlinks the chair from its gate once that gate is gone, idle or faulted. */
  public static void release(ControlChairBlockEntity chair, GateId gateId) {
    // No player is involved here, so services are reached through the chair's level, and nothing
    // happens without one.
    if (chair.getLevel() == null || chair.getLevel().getServer() == null) {
      return;
    }
    LanteaServerServices.get(chair.getLevel().getServer())
        .ifPresent(
            services -> {
              Optional<GateController> gate = services.controller(gateId);
              // A missing controller counts as gone. Any other state keeps the link, so an active
              // dial or connection keeps its chair.
              if (gate.isEmpty()
                  || gate.get().state() == GateState.IDLE
                  || gate.get().state() == GateState.FAULT) {
                services.chairLinks().unlink(gateId);
                chair.forgetGate();
              }
            });
  }

  /**
   * The true flag of displayClientMessage shows the gold message on the action bar above the
   * hotbar instead of in chat.
   */
  private static void refuse(Player player, String key) {
    player.displayClientMessage(
        Component.translatable(key).withStyle(ChatFormatting.GOLD), true);
  }
}
