/*
 * Server-side service that connects dialing devices (DHD block entities) to gates. It works out
 * which assembled gate each loaded device serves and mirrors that gate's encoding state into the
 * device's symbol buffer. It turns player presses, redials, activations and clears into gate
 * events and dial requests, and it carries out shield orders from consoles and jumpers. Devices
 * enter and leave the tracked set through attach and detach, and gateNetworkChanged refreshes the
 * devices near a changed gate. Player actions on a device first pass mayUse (same level, reach,
 * rate limit), and most also pass controllable (master crystal, security), before anything is
 * touched. submit records which device dialed a gate, and recordDial later consumes that record to
 * write the connection log.
 */
package io.github.branelia.lantea.server.dial;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.chat.RepeatGuard;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.dial.ConnectionLog;
import io.github.branelia.lantea.core.dial.DhdBuffer;
import io.github.branelia.lantea.core.dial.DhdGateSelector;
import io.github.branelia.lantea.core.dial.DhdRequestLimiter;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialInitiator;
import io.github.branelia.lantea.core.dial.DialOutcome;
import io.github.branelia.lantea.core.dial.LinkStatus;
import io.github.branelia.lantea.core.dial.SymbolEntry;
import io.github.branelia.lantea.core.galaxy.PointOfOrigin;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.registry.GateRegistry;
import io.github.branelia.lantea.core.shield.ShieldCrystal;
import io.github.branelia.lantea.core.shield.ShieldOrders;
import io.github.branelia.lantea.core.shield.ShieldPower;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.registry.LanteaSounds;
import io.github.branelia.lantea.server.energy.DhdGatePower;
import io.github.branelia.lantea.server.energy.GatePower;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.heliopolis.DamagedDhd;
import io.github.branelia.lantea.server.nox.NoxFarewell;
import io.github.branelia.lantea.server.transit.InTransit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

public final class DhdService {

  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Squared reach, so a player must be within 8 blocks of the device's block centre.
   */
  private static final double MAX_REACH_SQUARED = 64.0;
  /**
   * Blocks added on every side of the device's block when collecting players to notify of a link
   * change.
   */
  private static final double ANNOUNCE_RANGE = 32.0;
  /**
   * Per-player, per-tick cap shared by mayUse and setShieldFromJumper through the same limiter.
   */
  private static final int MAX_REQUESTS_PER_PLAYER_TICK = 8;

  private final GateRegistry registry;
  private final Function<GateId, Optional<GateController>> gates;
  private final ServerDialService dialing;
  private final IntSupplier range;
  private final GatePower power;
  /**
   * Identity-based set, so block entities are matched by reference rather than by equals.
   */
  private final Set<DhdBlockEntity> loadedDevices =
      Collections.newSetFromMap(new IdentityHashMap<>());
  private final DhdRequestLimiter requests =
      new DhdRequestLimiter(MAX_REQUESTS_PER_PLAYER_TICK);
  /**
   * Gate id to the device whose dial that gate accepted. A later dial overwrites the entry, and
   * recordDial removes it so each dial is logged at most once.
   */
  private final Map<GateId, DhdBlockEntity> lastDialer = new HashMap<>();
  /**
   * Debounce state for shield toggles, keyed by gate and player.
   */
  private final ShieldOrders shieldOrders = new ShieldOrders();

  public DhdService(
      GateRegistry registry,
      Function<GateId, Optional<GateController>> gates,
      ServerDialService dialing,
      IntSupplier range,
      GatePower power) {
    this.registry = Objects.requireNonNull(registry, "registry");
    this.gates = Objects.requireNonNull(gates, "gates");
    this.dialing = Objects.requireNonNull(dialing, "dialing");
    // The range supplier is read on each reach call, so a changed setting applies without
    // rebuilding the service.
    this.range = Objects.requireNonNull(range, "range");
    this.power = Objects.requireNonNull(power, "power");
  }

  /**
   * Scans every loaded device and calls gateFor on each, which itself scans the whole registry.
   * Removed or client-side devices are skipped but stay in the set; only gateNetworkChanged prunes
   * them.
   */
  public List<DhdBlockEntity> devicesPowering(GateId gate) {
    List<DhdBlockEntity> powering = new ArrayList<>();
    for (DhdBlockEntity dhd : loadedDevices) {
      if (dhd.isRemoved() || dhd.getLevel() == null || dhd.getLevel().isClientSide) {
        continue;
      }
      if (gateFor(dhd).map(record -> record.id().equals(gate)).orElse(false)) {
        powering.add(dhd);
      }
    }
    return powering;
  }

  /**
   * Only devices with a master crystal and a present crystal cell contribute a feed. Each feed
   * calls back onPowerDrawn on its own device when energy is taken.
   */
  public List<DhdGatePower.Feed> powerCrystals(GateId gate) {
    List<DhdGatePower.Feed> feeds = new ArrayList<>();
    for (DhdBlockEntity dhd : devicesPowering(gate)) {
      if (!dhd.hasMasterCrystal()) {
        continue;
      }
      dhd.powerCrystalCell()
          .ifPresent(
              cell -> feeds.add(new DhdGatePower.Feed(cell, taken -> dhd.onPowerDrawn())));
    }
    return feeds;
  }

  public Optional<GateRecord> gateFor(DhdBlockEntity dhd) {
    Level level = dhd.getLevel();
    if (level == null) {
      return Optional.empty();
    }
    // Nearest assembled gate of the device's own kind within reach.
    String dimension = level.dimension().location().toString();
    BlockPos pos = dhd.getBlockPos();
    GateLocation device =
        new GateLocation(dimension, pos.getX(), pos.getY(), pos.getZ());
    // Candidates are the registry records whose controller is loaded, whose structure is assembled
    // and whose host kind equals the device kind. The selector picks the nearest of these within
    // the dimension's reach.
    return DhdGateSelector.nearest(
        registry.all().stream()
            .filter(
                record ->
                    gates
                        .apply(record.id())
                        .map(
                            controller ->
                                controller.structureAssembled()
                                    && controller.host().kind() == dhd.kind())
                        .orElse(false))
            .toList(),
        device,
        reach(dimension));
  }

  /**
   * The server-wide DHD range, adjusted by the planet of the given dimension
   * when one is known.
   */
  private int reach(String dimension) {
    // The planet of the dimension may adjust the server setting; dimensions with no known planet
    // use the setting unchanged.
    int setting = range.getAsInt();
    return PlanetLoader.current()
        .byDimension(dimension)
        .map(planet -> planet.dhdReach(setting))
        .orElse(setting);
  }

  public LinkStatus status(DhdBlockEntity dhd) {
    Optional<GateRecord> gate = gateFor(dhd);
    // The first flag is whether a gate was found, the second whether its controller is loaded;
    // LinkStatus maps the pair to a status.
    return LinkStatus.of(gate.isPresent(), gate.map(record -> gates.apply(record.id()).isPresent()).orElse(false));
  }

  public void attach(DhdBlockEntity dhd) {
    loadedDevices.add(Objects.requireNonNull(dhd, "dhd"));
    // Refreshes without announcing, so a device that merely loads does not broadcast a link
    // change.
    refresh(dhd, false);
  }

  public void detach(DhdBlockEntity dhd) {
    loadedDevices.remove(dhd);
  }

  public void gateNetworkChanged(GateLocation changedGate) {
    // Uses the reach of the changed gate's dimension; devices in other dimensions are never
    // refreshed here.
    int linkRange = reach(changedGate.dimension());
    // Squared in long to stay clear of int overflow. Example: a range of 16 gives 256, so a device
    // 10 blocks off in x and 12 in z (100 + 144 = 244) gets refreshed.
    long linkRangeSquared = (long) linkRange * linkRange;
    // Iterates a copy, because stale devices are removed from the set inside the loop.
    for (DhdBlockEntity dhd : new ArrayList<>(loadedDevices)) {
      Level level = dhd.getLevel();
      if (level == null || level.isClientSide || dhd.isRemoved()) {
        loadedDevices.remove(dhd);
        continue;
      }
      BlockPos pos = dhd.getBlockPos();
      GateLocation device =
          new GateLocation(level.dimension().location().toString(), pos.getX(), pos.getY(), pos.getZ());
      if (device.dimension().equals(changedGate.dimension())
          && distanceSquared(device, changedGate) <= linkRangeSquared) {
        refresh(dhd, true);
      }
    }
  }

  public Optional<GateRecord> refresh(DhdBlockEntity dhd) {
    return refresh(dhd, true);
  }

  /**
   * Recomputes the served gate, resyncs the buffer, and updates the device's label, galaxy symbol,
   * point of origin and gate position. An empty label, a galaxy symbol of -1 and a null gate
   * position all mean no gate. Returns the gate so callers can reuse the lookup.
   */
  private Optional<GateRecord> refresh(DhdBlockEntity dhd, boolean announceChange) {
    Optional<GateRecord> gate = gateFor(dhd);
    gate.flatMap(record -> gates.apply(record.id())).ifPresent(controller -> syncBuffer(dhd, controller));
    String label = gate.map(record -> AddressCodec.format(written(record, dhd))).orElse("");
    dhd.setGalaxySymbol(gate.map(record -> dialing.galaxySymbol(record, dhd.kind().glyphSet())).orElse(-1));
    // The point of origin follows the planet of the dimension the device stands in.
    if (dhd.getLevel() != null) {
      dhd.setOrigin(PointOfOrigin.of(PlanetLoader.current(), dhd.getLevel().dimension().location().toString()));
    }
    // A change is detected only by comparing the formatted address label. The log line and the
    // optional broadcast fire only when that label differs.
    boolean changed = !label.equals(dhd.gateLabel());
    if (changed) {
      LOGGER.info(
          "Dialing device at {} now speaks for {}",
          dhd.getBlockPos().toShortString(),
          label.isEmpty() ? "no gate" : label);
    }
    dhd.setGateLabel(label);
    dhd.setGatePos(gate.map(record -> new BlockPos(record.location().x(), record.location().y(), record.location().z())).orElse(null));
    if (changed && announceChange) {
      announceLinkChange(dhd, gate);
    }
    return gate;
  }

  public void announcePlacement(DhdBlockEntity dhd, @Nullable LivingEntity placer) {
    // Refreshes silently; only the placing player, if it is a Player, hears whether the device
    // found a gate.
    Optional<GateRecord> gate = refresh(dhd, false);
    if (!(placer instanceof Player player)) {
      return;
    }
    player.sendSystemMessage(
        gate.map(
                record ->
                    Component.translatable(
                        "lantea.dhd.linked", AddressComponents.of(written(record, dhd))))
            .orElseGet(
                () ->
                    Component.translatable("lantea.dhd.link.no_gate_in_range")
                        .withStyle(ChatFormatting.RED)));
  }

  /**
   * Order matters. Permissions come first, then the gate link, a buffer resync, the busy check,
   * and the power check that comes before the press sound. Only then is the symbol typed. A symbol
   * that completes the address with the origin submits the whole dial instead of encoding one more
   * symbol.
   */
  public void press(ServerPlayer player, DhdBlockEntity dhd, int symbol) {
    if (!mayUse(player, dhd) || !controllable(player, dhd)) {
      return;
    }
    Optional<GateRecord> gate = gateFor(dhd);
    Optional<GateController> controller = gate.flatMap(record -> gates.apply(record.id()));
    if (controller.isEmpty()) {
      refuse(player, dhd, LinkStatus.of(gate.isPresent(), false).translationKey());
      return;
    }
    GateController target = controller.get();
    syncBuffer(dhd, target);
    // An encoding gate takes symbols only until an address plan exists, and a gate not encoding
    // takes them only when idle. Example: once the origin has submitted a plan, further presses
    // are refused as SOURCE_BUSY.
    boolean takesSymbols =
        target.phase() instanceof GatePhase.Encoding encoding
            ? encoding.plan().isEmpty()
            : target.state() == GateState.IDLE;
    if (!takesSymbols) {
      refuse(player, dhd, DialFailure.SOURCE_BUSY.translationKey());
      return;
    }
    // Refuse before the press sound when the gate has no energy.
    if (power.available(target.gateId()) <= 0L) {
      refuse(player, dhd, DialFailure.INSUFFICIENT_POWER.translationKey());
      return;
    }

    // The buffer enforces the device's longest address length and returns either Accepted with the
    // new buffer or Refused with a reason.
    SymbolEntry entry = dhd.buffer().press(symbol, dhd.longestAddress());
    if (entry instanceof SymbolEntry.Accepted accepted) {
      dhd.setBuffer(accepted.buffer());
      play(dhd, pressSound(dhd));
      if (accepted.buffer().origin()) {
        submit(player, dhd, target);
      } else {
        target.apply(new GateEvent.SymbolEncoded(symbol, now(player)));
      }
      // Other devices powering the same gate are brought in line with the new gate state.
      syncOthers(dhd, target);
    } else if (entry instanceof SymbolEntry.Refused refused) {
      refuse(player, dhd, refused.reason().translationKey());
    }
  }

  /**
   * Records the dialed remote gate in the connection log of the device that
   * last dialed the given gate, if it still has its master crystal.
   */
  public void recordDial(GateId gate, GateId remote, long gameTime) {
    DhdBlockEntity dhd = lastDialer.remove(gate);
    if (dhd == null || dhd.isRemoved() || !dhd.hasMasterCrystal()) {
      return;
    }
    registry.byId(remote).ifPresent(
        record -> dhd.recordConnection(new ConnectionLog.Entry(written(record, dhd), true, gameTime)));
  }

  /**
   * Dials entry {@code index} of the console's connection log again by
   * pressing its symbols followed by the point of origin, then activating.
   */
  public void redial(ServerPlayer player, DhdBlockEntity dhd, int index) {
    if (!mayUse(player, dhd) || !controllable(player, dhd)) {
      return;
    }
    // An index outside the log is ignored without any message.
    List<ConnectionLog.Entry> remembered = dhd.connectionLog().entries();
    if (index < 0 || index >= remembered.size()) {
      return;
    }
    Optional<GateRecord> gate = refresh(dhd);
    Optional<GateController> controller = gate.flatMap(record -> gates.apply(record.id()));
    if (controller.isEmpty()) {
      refuse(player, dhd, LinkStatus.of(gate.isPresent(), false).translationKey());
      return;
    }
    GateController target = controller.get();
    syncBuffer(dhd, target);
    // Redialing needs an idle gate and, after the resync, an empty buffer, so it never mixes with
    // symbols already typed.
    if (target.state() != GateState.IDLE || !dhd.buffer().isEmpty()) {
      refuse(player, dhd, "lantea.dhd.redial.busy");
      return;
    }
    if (power.available(target.gateId()) <= 0L) {
      refuse(player, dhd, DialFailure.INSUFFICIENT_POWER.translationKey());
      return;
    }
    DhdBuffer typed = dhd.buffer();
    // The remembered address is converted into the symbols this gate must dial and then closed
    // with the point of origin of the device's glyph set.
    List<Integer> keys = new ArrayList<>(
        dialing.dialedFrom(target, remembered.get(index).address()).symbols());
    keys.add(typed.glyphSet().pointOfOrigin());
    // Presses go into a local buffer copy. Any refusal stops the redial silently, before any gate
    // event is applied or the device buffer changes.
    for (int symbol : keys) {
      if (typed.press(symbol, dhd.longestAddress()) instanceof SymbolEntry.Accepted accepted) {
        typed = accepted.buffer();
      } else {
        return;
      }
    }
    long now = now(player);
    // All symbols are encoded with the same tick, then the buffer is stored, the dial is submitted
    // and, if accepted, activated at once.
    for (int symbol : typed.symbols()) {
      target.apply(new GateEvent.SymbolEncoded(symbol, now));
    }
    dhd.setBuffer(typed);
    play(dhd, pressSound(dhd));
    if (submit(player, dhd, target)) {
      activate(player, dhd);
    }
    syncOthers(dhd, target);
  }

  /**
   * Returns true only when the buffer holds a complete address and the dial service did not reject
   * it. An incomplete buffer returns false without a message.
   */
  private boolean submit(ServerPlayer player, DhdBlockEntity dhd, GateController target) {
    Optional<GateAddress> address = dhd.buffer().address();
    if (address.isEmpty()) {
      return false;
    }
    DialOutcome outcome =
        dialing.dial(target, address.get(), DialInitiator.DHD, now(player));
    // Every outcome other than Rejected records this device as the last dialer and the player as
    // the sender.
    if (!(outcome instanceof DialOutcome.Rejected)) {
      lastDialer.put(target.gateId(), dhd);
      target.host().sentBy(player.getUUID());
    }
    if (outcome instanceof DialOutcome.Rejected rejected) {
      // A rejected dial leaves the buffer cleared, so the next press starts a new address.
      dhd.setBuffer(dhd.buffer().cleared());
      // A gate that is already resetting needs no further explanation.
      if (target.state() != GateState.RESETTING) {
        refuse(player, dhd, rejected.failure().translationKey());
      }
      return false;
    }
    return true;
  }

  public void clear(ServerPlayer player, DhdBlockEntity dhd) {
    if (!mayUse(player, dhd)) {
      return;
    }
    // The device buffer is cleared whatever the gate is doing; only the abort depends on the gate
    // state.
    dhd.setBuffer(dhd.buffer().cleared());
    Optional<GateController> gate = gateFor(dhd).flatMap(record -> gates.apply(record.id()));
    // An address that already went out belongs to the gate; only typing in
    // progress is the dialer's to take back.
    gate.filter(controller -> controller.state() == GateState.ENCODING)
        .ifPresent(controller -> controller.apply(new GateEvent.AbortRequested(now(player))));
    gate.ifPresent(controller -> syncOthers(dhd, controller));
  }

  /**
   * Does nothing when the buffer is already empty. Otherwise it resyncs, which clears the buffer
   * when the gate has gone idle, incoming, resetting or faulted.
   */
  public void dropEndedDial(DhdBlockEntity dhd, Optional<GateRecord> gate) {
    if (dhd.buffer().isEmpty()) {
      return;
    }
    gate.flatMap(record -> gates.apply(record.id())).ifPresent(controller -> syncBuffer(dhd, controller));
  }

  private void syncOthers(DhdBlockEntity pressed, GateController gate) {
    for (DhdBlockEntity other : devicesPowering(gate.gateId())) {
      // The pressing device is skipped by reference, since its buffer was already set by the
      // caller.
      if (other != pressed) {
        syncBuffer(other, gate);
      }
    }
  }

  /** Mirrors the gate's encoding state into the device's buffer. */
  private static void syncBuffer(DhdBlockEntity dhd, GateController gate) {
    DhdBuffer buffer = dhd.buffer();
    // While encoding, the buffer copies the gate's symbols, and its origin flag is true exactly
    // when the gate already has an address plan. The buffer is replaced only when either differs.
    if (gate.phase() instanceof GatePhase.Encoding encoding) {
      boolean origin = encoding.plan().isPresent();
      if (!encoding.symbols().equals(buffer.symbols()) || buffer.origin() != origin) {
        dhd.setBuffer(new DhdBuffer(buffer.glyphSet(), encoding.symbols(), origin));
      }
    } else if (!buffer.isEmpty()
        && (gate.state() == GateState.IDLE
            || gate.state() == GateState.INCOMING
            || gate.state() == GateState.RESETTING
            || gate.state() == GateState.FAULT)) {
      dhd.setBuffer(buffer.cleared());
    }
  }

  private static void play(DhdBlockEntity dhd, SoundEvent sound) {
    if (dhd.getLevel() != null) {
      dhd.getLevel().playSound(null, dhd.getBlockPos(), sound, SoundSource.BLOCKS, 1.0F, 1.0F);
    }
  }

  private static SoundEvent pressSound(DhdBlockEntity dhd) {
    // Pegasus devices use their own press sound; every other kind shares the default one.
    return (dhd.kind() == GateKind.PEGASUS ? LanteaSounds.PEGASUS_DHD_PRESS : LanteaSounds.DHD_PRESS).get();
  }

  private static long now(ServerPlayer player) {
    // Server tick count is the time base for every gate event and shield order issued here.
    return player.serverLevel().getServer().getTickCount();
  }

  public void activate(ServerPlayer player, DhdBlockEntity dhd) {
    if (!mayUse(player, dhd) || !controllable(player, dhd)) {
      return;
    }
    Optional<GateRecord> gate = refresh(dhd);
    Optional<GateController> controller = gate.flatMap(record -> gates.apply(record.id()));
    if (controller.isEmpty()) {
      refuse(player, dhd, LinkStatus.of(gate.isPresent(), false).translationKey());
      return;
    }
    GateController target = controller.get();

    // On a connected gate, activation closes an outgoing connection and refuses on an incoming
    // one; either way the activate sound plays first.
    if (target.phase() instanceof GatePhase.Connected connected) {
      play(dhd, LanteaSounds.DHD_ACTIVATE.get());
      if (connected.role() == ConnectionRole.OUTGOING) {
        target.apply(new GateEvent.CloseRequested(CloseReason.REQUESTED, now(player)));
        player.sendSystemMessage(Component.translatable("lantea.command.close.done"));
      } else {
        refuse(player, dhd, "lantea.dhd.close.incoming");
      }
      return;
    }

    // With an address plan present, the first activation engages the gate. Later activations while
    // it is already engaged do nothing, not even play a sound.
    if (target.phase() instanceof GatePhase.Encoding encoding && encoding.plan().isPresent()) {
      if (!encoding.engaged()) {
        play(dhd, LanteaSounds.DHD_ACTIVATE.get());
        GateAddress dialed = encoding.plan().get().address();
        player.sendSystemMessage(
            Component.translatable("lantea.command.dial.started", AddressComponents.of(dialed)));
        // The dialling hooks only run for addresses that reach a gate.
        boolean leads = dialing.reaches(target.gateId(), dialed).isPresent();
        target.apply(new GateEvent.Engaged(now(player)));
        if (leads) {
          NoxFarewell.dialling(player, dhd.getBlockPos());
          DamagedDhd.dialling(player, dhd);
        }
      }
      return;
    }

    DhdBuffer typed = dhd.buffer();
    // A buffer shorter than an in-galaxy address is thrown away and any encoding is aborted. A
    // long enough buffer without the origin only gets the no-origin hint.
    if (typed.size() < GateAddress.IN_GALAXY) {
      dhd.setBuffer(typed.cleared());
      if (target.state() == GateState.ENCODING) {
        target.apply(new GateEvent.AbortRequested(now(player)));
      }
      refuse(player, dhd, "lantea.dial.failure.unknown_address");
      return;
    }

    refuse(player, dhd, "lantea.dhd.no_origin");
  }

  public void toggleShield(ServerPlayer player, DhdBlockEntity dhd) {
    shield(player, dhd, null);
  }

  public void setShield(ServerPlayer player, DhdBlockEntity dhd, boolean up) {
    shield(player, dhd, up);
  }

  /**
   * Toggles the shield when {@code wanted} is null, otherwise moves it to the
   * wanted state.
   */
  private void shield(ServerPlayer player, DhdBlockEntity dhd, @Nullable Boolean wanted) {
    // Shield orders are taken only from console devices.
    if (!dhd.isConsole() || !mayUse(player, dhd) || !controllable(player, dhd)) {
      return;
    }
    Optional<GateRecord> gate = refresh(dhd);
    // The gate's host must be a stargate controller block entity, because only that type exposes
    // the shield.
    Optional<StargateControllerBlockEntity> controller =
        gate.flatMap(record -> gates.apply(record.id()))
            .map(GateController::host)
            .filter(StargateControllerBlockEntity.class::isInstance)
            .map(StargateControllerBlockEntity.class::cast);
    if (controller.isEmpty()) {
      refuse(player, dhd, LinkStatus.of(gate.isPresent(), false).translationKey());
      return;
    }
    // A null wanted value means toggle, so the target is the opposite of the current shield state.
    boolean up = wanted != null ? wanted : !controller.get().shieldUp();
    // An order that would leave the shield where it is ends here, before any debounce or message.
    if (!ShieldOrders.moves(controller.get().shieldUp(), up)) {
      return;
    }
    // Toggles are debounced per gate and player; explicit orders are not.
    if (wanted == null
        && !shieldOrders.keyMoves(controller.get().gateId(), player.getUUID(), now(player))) {
      return;
    }
    // Raising needs a shield crystal in this console; lowering does not.
    if (up && !dhd.holdsShield()) {
      player.displayClientMessage(
          Component.translatable("lantea.dhd.shield.no_crystal").withStyle(ChatFormatting.RED), true);
      return;
    }
    moveShield(player, controller.get(), up);
  }

  /**
   * Moves the shield on behalf of a jumper, provided a console powering the
   * gate has its master crystal and allows the player.
   */
  public void setShieldFromJumper(
      ServerPlayer player, StargateControllerBlockEntity target, boolean up) {
    // Counts against the same per-player limit as mayUse, but without its reach and level checks,
    // since the jumper is not at a device.
    if (!requests.allow(player.getUUID(), player.serverLevel().getServer().getTickCount())
        || !ShieldOrders.moves(target.shieldUp(), up)) {
      return;
    }
    // When raising, only consoles holding a shield crystal qualify; when lowering, any console
    // powering the gate does.
    List<DhdBlockEntity> consoles =
        devicesPowering(target.gateId()).stream()
            .filter(DhdBlockEntity::isConsole)
            .filter(console -> !up || console.holdsShield())
            .toList();
    if (consoles.isEmpty()) {
      player.displayClientMessage(
          Component.translatable("lantea.dhd.shield.no_crystal").withStyle(ChatFormatting.RED), true);
      return;
    }
    // When no console qualifies, the first one reports why it refuses.
    Optional<DhdBlockEntity> working =
        consoles.stream()
            .filter(console -> console.hasMasterCrystal() && console.allows(player))
            .findFirst();
    if (working.isEmpty()) {
      // Called only for its message: the first candidate reports the missing master crystal or the
      // security denial.
      controllable(player, consoles.get(0));
      return;
    }
    moveShield(player, target, up);
  }

  /**
   * Whether the jumper's shield key applies: a Pegasus gate whose shield is
   * up or held by a console.
   */
  public boolean shieldOffered(StargateControllerBlockEntity target) {
    return target.kind() == GateKind.PEGASUS
        && (target.shieldUp() || shieldHeld(target.gateId()));
  }

  private void moveShield(ServerPlayer player, StargateControllerBlockEntity target, boolean up) {
    // Raising requires at least one tick's worth of shield power available to the gate; lowering
    // always goes through.
    if (up && power.available(target.gateId()) < ShieldPower.PER_TICK) {
      player.displayClientMessage(
          Component.translatable("lantea.dhd.shield.no_energy").withStyle(ChatFormatting.RED), true);
      return;
    }
    target.setShield(up);
    // Recorded so a following toggle from the same player on this gate can be debounced.
    shieldOrders.moved(target.gateId(), player.getUUID(), now(player));
  }

  /** A shield crystal in any device powering the gate counts. */
  public boolean shieldHeld(GateId gate) {
    return shieldHolder(gate).isPresent();
  }

  public Optional<DhdBlockEntity> shieldHolder(GateId gate) {
    // The first match in the set's iteration order, which follows no particular order.
    return devicesPowering(gate).stream()
        .filter(DhdBlockEntity::holdsShield)
        .findFirst();
  }

  /** Whether the device is currently tracked by this service. */
  public boolean attached(DhdBlockEntity dhd) {
    return loadedDevices.contains(dhd);
  }

  /** Passes shield wear to the first console holding a shield crystal. */
  public void wearShield(GateId gate, ShieldCrystal.Hit hit) {
    devicesPowering(gate).stream()
        .filter(DhdBlockEntity::holdsShield)
        .findFirst()
        .ifPresent(console -> console.wearShield(hit));
  }

  public boolean mayUse(ServerPlayer player, DhdBlockEntity dhd) {
    // Because of short-circuit evaluation, a request counts toward the rate limit only after the
    // spectator, transit, level and reach checks have passed.
    return !player.isSpectator()
        && !InTransit.held(player)
        && player.level() == dhd.getLevel()
        && player.distanceToSqr(dhd.getBlockPos().getCenter()) <= MAX_REACH_SQUARED
        && requests.allow(player.getUUID(), player.serverLevel().getServer().getTickCount());
  }

  /**
   * The master crystal is checked before security, so a device without one reports that first.
   * Both refusals appear on the action bar rather than in chat.
   */
  public static boolean controllable(ServerPlayer player, DhdBlockEntity dhd) {
    if (!dhd.hasMasterCrystal()) {
      player.displayClientMessage(
          Component.translatable("lantea.dhd.no_master").withStyle(ChatFormatting.RED), true);
      return false;
    }
    if (!dhd.allows(player)) {
      player.displayClientMessage(
          Component.translatable("lantea.dhd.security.denied").withStyle(ChatFormatting.RED), true);
      return false;
    }
    return true;
  }

  /**
   * Sends a refusal in red, unless the same refusal at the same device was
   * just repeated.
   */
  public static void refuse(ServerPlayer player, DhdBlockEntity dhd, String key) {
    // The repeat guard is keyed by player, translation key and device position.
    if (RepeatGuard.mayRepeat(player, key, dhd.getBlockPos())) {
      player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.RED));
    }
  }

  private void announceLinkChange(DhdBlockEntity dhd, Optional<GateRecord> gate) {
    // Runs only on a server level; elsewhere nothing is broadcast.
    if (!(dhd.getLevel() instanceof ServerLevel level)) {
      return;
    }
    Component position =
        Component.literal(dhd.getBlockPos().toShortString()).withStyle(ChatFormatting.YELLOW);
    Component message =
        gate.map(
                record ->
                    Component.translatable(
                        "lantea.dhd.link.changed", position, AddressComponents.of(written(record, dhd))))
            .orElseGet(
                () ->
                    Component.translatable("lantea.dhd.link.lost", position)
                        .withStyle(ChatFormatting.RED));
    // Every server player inside the device's block box, widened by ANNOUNCE_RANGE on each side,
    // gets the same message.
    for (ServerPlayer player :
        level.getEntitiesOfClass(ServerPlayer.class, new AABB(dhd.getBlockPos()).inflate(ANNOUNCE_RANGE))) {
      player.sendSystemMessage(message);
    }
  }

  /**
   * The gate's address as written in the glyph set of the device's kind, so Pegasus and other
   * devices can show different symbols for one gate.
   */
  private GateAddress written(GateRecord gate, DhdBlockEntity dhd) {
    return dialing.written(gate, dhd.kind().glyphSet());
  }

  public Optional<GateAddress> translate(ServerPlayer player, DhdBlockEntity dhd, GateAddress address) {
    // Empty when the player may not use the device, which also spends one request from the rate
    // limit.
    if (!mayUse(player, dhd)) {
      return Optional.empty();
    }
    return dialing.translate(address, dhd.kind().glyphSet());
  }

  /**
   * Coordinates are widened to long before subtracting and squaring, so large offsets cannot
   * overflow. Example: offsets of 3, 4 and 0 give 9 + 16 + 0 = 25.
   */
  private static long distanceSquared(GateLocation first, GateLocation second) {
    long dx = (long) first.x() - (long) second.x();
    long dy = (long) first.y() - (long) second.y();
    long dz = (long) first.z() - (long) second.z();
    return dx * dx + dy * dy + dz * dz;
  }
}
