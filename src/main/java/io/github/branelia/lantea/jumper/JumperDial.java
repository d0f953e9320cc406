package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.blockentity.JumperPadBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.chair.NearbyStars;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.dial.DhdBuffer;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialInitiator;
import io.github.branelia.lantea.core.dial.DialOutcome;
import io.github.branelia.lantea.core.dial.SymbolEntry;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.galaxy.Planets;
import io.github.branelia.lantea.core.galaxy.PointOfOrigin;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.jumper.ForeignGate;
import io.github.branelia.lantea.core.jumper.JumperAutopilot;
import io.github.branelia.lantea.core.jumper.JumperCrystal;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.transit.GateFrame;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.network.packet.NoGeneS2C;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.chair.GatesSeen;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.gate.GateHost;
import io.github.branelia.lantea.server.gene.AncientGenes;
import io.github.branelia.lantea.server.nox.NoxFarewell;
import io.github.branelia.lantea.server.praclarush.TaonasAlarmSystem;
import io.github.branelia.lantea.server.transit.HorizonSite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The server's side of the craft's gate business: the dialling screen, the shield, the
 * textbox, shutting down and the autopilot's course to a ring or a pad. Every entry point
 * re-checks the player's grip first — right rider, the genes, the matching crystal, this level.
 */
public final class JumperDial {

    /** How far out the craft can see a ring well enough to list it. */
    private static final double NEAR = 96;
    /** A list is a menu, not a census — the nearest this many. */
    public static final int MOST_KNOWN = 64;

    private JumperDial() {}

    /**
     * The gate nearest the craft in its own dimension, within {@link #NEAR}. A gate in another
     * dimension is out of sight, whatever the straight line says.
     */
    static Optional<Near> nearest(LanteaServerServices services, ServerLevel level, Vec3 from) {
        String dim = level.dimension().location().toString();
        Near best = null;
        for (GateRecord record : services.registry().all()) {
            GateLocation at = record.location();
            if (!record.assembled() || !at.dimension().equals(dim)) continue;
            // Distance is measured to the centre of the gate's block.
            double d = from.distanceTo(new Vec3(at.x() + 0.5, at.y() + 0.5, at.z() + 0.5));
            // Exactly NEAR still counts. Equal distances keep the gate found first.
            if (d > NEAR || best != null && d >= best.distance) continue;
            Optional<GateController> controller = services.controller(record.id());
            // A record without a live controller is passed over, even if it is nearer than the one
            // kept.
            if (controller.isPresent()) best = new Near(controller.get(), record, d);
        }
        return Optional.ofNullable(best);
    }

    record Near(GateController controller, GateRecord record, double distance) {}

    /** Aboard or riding, not spectating, with the genes and the dialling crystal installed. */
    static boolean mayUse(ServerPlayer player, PuddleJumper jumper) {
        // Fails without any message. Callers that want a refusal for missing genes or a missing
        // crystal must check those first.
        return !player.isSpectator() && !jumper.isRemoved() && player.level() == jumper.level()
                && (player.getVehicle() == jumper || jumper.isInside(player)) && AncientGenes.carries(player)
                && jumper.has(JumperCrystal.DHD);
    }

    /** Tells the player which crystal the bay is missing. */
    static void missing(ServerPlayer player, JumperCrystal crystal) {
        refuse(player, "lantea.jumper.bay.missing", LanteaItems.jumperCrystal(crystal).getDescription());
    }

    // Opening the screen

    /**
     * Open the dialling screen: the nearest ring, its glyphs, whether it is dialling out, the
     * rings worth dialling and the state of its shield.
     */
    static void open(ServerPlayer player, PuddleJumper jumper) {
        // Genes, then the crystal, each with its own message, before the silent mayUse, which
        // rechecks both.
        if (!AncientGenes.carries(player)) {
            NoGeneS2C.tell(player, NoGeneS2C.JUMPER);
            return;
        }
        if (!jumper.has(JumperCrystal.DHD)) {
            missing(player, JumperCrystal.DHD);
            return;
        }
        if (!mayUse(player, jumper)) return;
        LanteaServerServices.get(player.getServer()).ifPresent(services -> {
            Optional<Near> near = nearest(services, player.serverLevel(), jumper.position());
            String dimension = player.level().dimension().location().toString();
            String origin = PointOfOrigin.of(PlanetLoader.current(), dimension).id();
            Optional<StargateControllerBlockEntity> controller = near.flatMap(n -> controllerOf(n.controller));
            // With no gate in sight: an empty glyph set id, distance -1, not outgoing, an empty
            // list. A gate not hosted by a controller block sends a null position and no shield.
            JumperNetwork.sendTo(player, new JumperNetwork.DialScreenS2C(jumper.getId(),
                    near.map(n -> n.controller.host().kind().glyphSet().id()).orElse(""), origin,
                    near.map(n -> (int) Math.round(n.distance)).orElse(-1),
                    near.map(n -> outgoing(n.controller)).orElse(false),
                    near.map(n -> known(services, player, n)).orElse(List.of()),
                    controller.map(BlockEntity::getBlockPos).orElse(null),
                    controller.map(gate -> services.dhd().shieldOffered(gate)).orElse(false),
                    controller.map(StargateControllerBlockEntity::shieldUp).orElse(false)));
        });
    }

    /** The gate's controller block, when the gate is hosted by one. */
    private static Optional<StargateControllerBlockEntity> controllerOf(GateController gate) {
        return gate.host() instanceof StargateControllerBlockEntity controller ? Optional.of(controller)
                : Optional.empty();
    }

    /** Raise or lower the nearest gate's shield from the craft. */
    static void shield(ServerPlayer player, PuddleJumper jumper, boolean up) {
        if (!mayUse(player, jumper)) return;
        LanteaServerServices.get(player.getServer()).ifPresent(services ->
                nearest(services, player.serverLevel(), jumper.position())
                        .flatMap(near -> controllerOf(near.controller))
                        .ifPresentOrElse(gate -> services.dhd().setShieldFromJumper(player, gate, up),
                                () -> refuse(player, "lantea.jumper.dial.no_gate")));
    }

    /** One ring worth dialling, as the dialling screen lists it. */
    public record Known(String planet, String dimension, int distance, float lightYears, List<Integer> keys) {}

    /**
     * The rings worth dialling, for the screen — a menu, not a directory. Only rings the player
     * has seen reach the list, at most {@link #MOST_KNOWN} of them.
     */
    static List<Known> known(LanteaServerServices services, Player player, Near near) {
        Set<GateId> seen = GatesSeen.of(player);
        GateController from = near.controller;
        GlyphSet glyphs = from.host().kind().glyphSet();
        GateLocation here = near.record.location();
        List<GateRecord> rings = new ArrayList<>();
        for (GateRecord record : services.registry().all()) {
            // The ring the craft is at and any unassembled ring are never listed.
            if (!record.assembled() || record.id().equals(from.gateId())) continue;
            if (!PlanetLoader.reachable(record.location().dimension())) continue;
            if (seen.contains(record.id())) rings.add(record);
        }
        // Rings in this dimension first, then the nearest. Squared distance is enough for the
        // order; the true distance is what the screen shows.
        rings.sort(Comparator.comparing((GateRecord r) -> !r.location().dimension().equals(here.dimension()))
                .thenComparingLong(r -> distanceSquared(here, r.location())));

        Planets planets = PlanetLoader.current();
        List<Known> known = new ArrayList<>();
        for (GateRecord record : rings) {
            // The cap applies after sorting, so the nearest 64 are kept. Rings skipped below do
            // not count towards it.
            if (known.size() >= MOST_KNOWN) break;
            GateAddress address = services.dialing().written(record, glyphs);
            GateAddress oneHand = services.dialing().dialedFrom(from, address);
            // Only addresses that are six symbols from here are listed.
            if (oneHand.symbols().size() != 6) continue;
            List<Integer> keys = new ArrayList<>(oneHand.symbols());
            // The origin's glyph closes every address, and the screen asks for it.
            keys.add(glyphs.pointOfOrigin());
            String dimension = record.location().dimension();
            boolean sameWorld = dimension.equals(here.dimension());
            String planet = planets.byDimension(dimension)
                    .map(Planet::id).map(id -> id.substring(id.indexOf(':') + 1)).orElse("");
            known.add(new Known(planet, dimension,
                    sameWorld ? (int) Math.round(Math.sqrt(distanceSquared(here, record.location()))) : -1,
                    // In this world the distance is in metres; anywhere else it is the
                    // light-years between the worlds' stars.
                    sameWorld ? -1f : (float) lightYears(planets, here.dimension(), dimension),
                    keys));
        }
        return known;
    }

    /** Between two worlds' stars, or {@code -1} when either sits by no star the map knows. */
    private static double lightYears(Planets planets, String from, String to) {
        Optional<String> here = planets.byDimension(from).flatMap(Planet::star);
        Optional<String> there = planets.byDimension(to).flatMap(Planet::star);
        // Also -1 when both stars are known but no figure exists between them.
        return here.isEmpty() || there.isEmpty() ? -1 : NearbyStars.lightYearsBetween(here.get(), there.get()).orElse(-1.0);
    }

    private static long distanceSquared(GateLocation a, GateLocation b) {
        // Squares are taken in long. A difference of (3, 4, 0) gives 25, which the screen shows as
        // 5.
        long dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    // Dialling

    /**
     * Dial the address a player keyed on the screen from the nearest ring. Every check speaks
     * the same refusals the gate's own dialling does.
     */
    static void dial(ServerPlayer player, PuddleJumper jumper, String glyphSetId, List<Integer> keys) {
        if (!mayUse(player, jumper)) return;
        Optional<LanteaServerServices> found = LanteaServerServices.get(player.getServer());
        if (found.isEmpty()) return;
        LanteaServerServices services = found.get();
        Optional<Near> near = nearest(services, player.serverLevel(), jumper.position());
        if (near.isEmpty()) {
            refuse(player, "lantea.jumper.dial.no_gate");
            return;
        }
        GateController gate = near.get().controller;
        GlyphSet glyphs = gate.host().kind().glyphSet();
        // Keys pressed on a screen drawn for another glyph set are refused, not guessed.
        if (!glyphs.id().equals(glyphSetId)) {
            refuse(player, "lantea.jumper.dial.no_gate");
            return;
        }
        Optional<GateAddress> written = typed(glyphs, keys);
        if (written.isEmpty()) {
            refuse(player, "lantea.dhd.no_origin");
            return;
        }
        // Only a ring that is wholly idle may dial.
        if (gate.state() != GateState.IDLE) {
            refuse(player, DialFailure.SOURCE_BUSY.translationKey());
            return;
        }
        // No dialling while the craft sits where the kawoosh would reach it.
        if (inSurge(gate, jumper)) {
            refuse(player, "lantea.jumper.dial.surge");
            return;
        }
        // The keyed address, put into this ring's own hand.
        GateAddress address = services.dialing().dialedFrom(gate, written.get());
        // The gate the address reaches, if the registry knows one.
        GateId to = services.dialing().reaches(gate.gateId(), address).map(GateRecord::id).orElse(null);
        long now = services.tickCount();
        // Encode the sequence symbol by symbol before dialling it.
        for (int symbol : address.symbols()) gate.apply(new GateEvent.SymbolEncoded(symbol, now));
        DialOutcome outcome = services.dialing().dial(gate, address, DialInitiator.CHAIR, now);
        if (outcome instanceof DialOutcome.Rejected rejected) {
            refuse(player, rejected.failure().translationKey());
            return;
        }
        // The gate remembers who sent it.
        gate.host().sentBy(player.getUUID());
        player.displayClientMessage(
                Component.translatable("lantea.command.dial.started", AddressComponents.of(address)), true);
        // Only an address that reaches a known gate gets the farewell.
        if (to != null) NoxFarewell.dialling(player, jumper.blockPosition());
    }

    // The textbox

    /**
     * Read an address off text the player typed and answer with the keys that dial it from the
     * nearest ring. The server reads the text itself, into that ring's own glyph set.
     */
    static void guide(ServerPlayer player, PuddleJumper jumper, String text) {
        if (!mayUse(player, jumper)) return; // no refusal either: a screen told nothing stays quiet
        LanteaServerServices.get(player.getServer()).ifPresent(services -> {
            Guide guide = nearest(services, player.serverLevel(), jumper.position())
                    .map(near -> guide(services, near, text))
                    .orElse(new Guide(List.of(), "lantea.jumper.dial.no_gate"));
            JumperNetwork.sendTo(player,
                    new JumperNetwork.GuideS2C(jumper.getId(), guide.keys, guide.refusal));
        });
    }

    /** What the textbox can draw from: the keys, or why there are none. */
    record Guide(List<Integer> keys, String refusal) {}

    static Guide guide(LanteaServerServices services, Near near, String text) {
        Optional<GateAddress> read = AddressCodec.find(text);
        if (read.isEmpty()) return new Guide(List.of(), "lantea.dhd.guide.invalid");
        GateController gate = near.controller;
        GlyphSet glyphs = gate.host().kind().glyphSet();
        // An address from another glyph set must translate into this gate's, or it is unknown.
        Optional<GateAddress> own = services.dialing().translate(read.get(), glyphs);
        if (own.isEmpty()) return new Guide(List.of(), DialFailure.UNKNOWN_ADDRESS.translationKey());
        GateAddress oneHand = services.dialing().dialedFrom(gate, own.get());
        // Anything but six symbols from here belongs to another galaxy and is not offered as keys.
        if (oneHand.symbols().size() != 6) {
            return new Guide(List.of(), "lantea.jumper.dial.guide.other_galaxy");
        }
        // The origin's glyph is the end of the read, as it is the end of any address keyed in.
        List<Integer> keys = new ArrayList<>(oneHand.symbols());
        keys.add(glyphs.pointOfOrigin());
        return new Guide(keys, "");
    }

    // Shutting down from the sky

    /**
     * Shut an outgoing connection of the nearest ring from the craft. An incoming connection is
     * refused; an idle ring says nothing.
     */
    static void close(ServerPlayer player, PuddleJumper jumper) {
        if (!mayUse(player, jumper)) return;
        LanteaServerServices.get(player.getServer()).ifPresent(services ->
                nearest(services, player.serverLevel(), jumper.position()).ifPresent(near -> {
                    // Only an outgoing link is shut. An incoming one is refused; an idle or
                    // opening ring gets no message.
                    if (outgoing(near.controller)) {
                        near.controller.apply(new GateEvent.CloseRequested(CloseReason.REQUESTED, services.tickCount()));
                        player.displayClientMessage(Component.translatable("lantea.command.close.done"), true);
                    } else if (near.controller.phase() instanceof GatePhase.Connected) {
                        // An incoming link answers only to its dialler.
                        refuse(player, "lantea.dhd.close.incoming");
                    }
                }));
    }

    // The autopilot

    /** One place the craft can fly to: a gate or a free pad. */
    record Target(int kind, int metres, @Nullable BlockPos pad, boolean foreign, boolean obstructed) {
        /**
         * Pads use their kind's ordinal plus one, so no pad kind collides with GATE. Ordinal 0
         * becomes kind 1.
         */
        static final int GATE = 0;
    }

    /**
     * The offers out to each craft: the targets, stamped with when they were made, so a stale
     * answer cannot start a flight. Weak keys — a craft that is gone takes its offer with it.
     */
    private static final Map<PuddleJumper, Offer> OFFERS = new WeakHashMap<>();
    private record Offer(List<Target> targets, long at) {}
    /** How long an offer stands, in ticks. */
    static final int OFFER_TICKS = 200;

    /**
     * The autopilot key: gathers the open gate the craft can fly into and the free pads nearby.
     * A single target is flown at once; several are offered to the player, nearest first. With
     * nothing to fly to, it says why.
     */
    static void autopilot(ServerPlayer player, PuddleJumper jumper) {
        if (!mayFly(player, jumper)) return;
        if (TaonasAlarmSystem.interferes(player.serverLevel())) {
            refuse(player, "lantea.jumper.autopilot.interference");
            return;
        }
        LanteaServerServices.get(player.getServer()).ifPresent(services -> {
            Optional<Near> near = nearest(services, player.serverLevel(), jumper.position());
            // The same 96-block radius as NEAR, so both kinds of gate are searched equally far.
            Optional<ForeignGate> other = ForeignGates.nearest(player.serverLevel(), jumper.position(), NEAR);
            // The nearer gate is the one answered; a tie goes to the home gate.
            boolean foreign = other.isPresent()
                    && (near.isEmpty() || other.get().distance() < near.get().distance());
            // Only the home gate's opening is considered. A foreign gate's state is read from its
            // way().
            boolean opening = !foreign && near.isPresent() && opening(near.get().controller);
            boolean flat = jumper.flat();
            List<Target> targets = new ArrayList<>();
            // A flat craft gets no gate offered; only docking is left to it.
            if (foreign && !flat) {
                // Only an open foreign gate the craft fits through is a target.
                if (other.get().way() == ForeignGate.Way.OPEN
                        && other.get().fits()) {
                    targets.add(new Target(Target.GATE, (int) Math.round(other.get().distance()),
                            null, true, false));
                }
            } else if (!foreign && !flat && near.isPresent() && !opening
                    && outgoing(near.get().controller)) {
                GateHost host = near.get().controller.host();
                if (host instanceof HorizonSite site) {
                    GateFrame frame = site.horizonFrame();
                    targets.add(new Target(Target.GATE,
                            (int) Math.round(Math.sqrt(jumper.distanceToSqr(
                                    frame.origin().x(), frame.origin().y(), frame.origin().z()))),
                            null, false, false));
                }
            }
            List<JumperPads.Found> pads = JumperPads.free(player.serverLevel(), jumper);
            for (JumperPads.Found pad : pads) {
                JumperPadBlockEntity heart = pad.heart();
                targets.add(new Target(heart.pad().ordinal() + 1,
                        (int) Math.round(Math.sqrt(heart.top().distanceToSqr(jumper.position()))),
                        heart.getBlockPos(), false, pad.obstructed()));
            }
            // The nearest first; on a tie the gate, which was added first.
            targets.sort(Comparator.comparingInt(Target::metres));
            if (targets.isEmpty()) {
                // Explanations are tried in this order. A flat battery outranks any gate's state.
                if (flat) refuse(player, "lantea.jumper.battery.empty");
                else if (foreign) intoOtherGate(player, jumper, other.get());
                else if (opening) player.displayClientMessage(
                        Component.translatable("lantea.jumper.autopilot.opening"), true);
                else refuse(player, "lantea.jumper.autopilot.nothing");
                return;
            }
            if (targets.size() == 1) {
                // One target flies at once; a lone pad is docked on directly.
                if (pads.size() == 1) JumperPads.dockOn(player, jumper, pads.get(0));
                else go(player, jumper, services, targets.get(0));
                return;
            }
            // Stored only when there are two or more targets. A new autopilot press replaces the
            // craft's earlier offer.
            OFFERS.put(jumper, new Offer(List.copyOf(targets), player.serverLevel().getGameTime()));
            // Parallel arrays in the sorted order stored in OFFERS. The index the client sends
            // back to choose refers to this order.
            int[] kinds = new int[targets.size()];
            int[] metres = new int[targets.size()];
            boolean[] obstructed = new boolean[targets.size()];
            for (int i = 0; i < targets.size(); i++) {
                kinds[i] = targets.get(i).kind();
                metres[i] = targets.get(i).metres();
                obstructed[i] = targets.get(i).obstructed();
            }
            JumperNetwork.sendTo(player, new JumperNetwork.TargetsS2C(jumper.getId(), kinds, metres, obstructed));
        });
    }

    /**
     * Answer {@link JumperNetwork.TargetsS2C}: fly the chosen target if the offer is still
     * standing and the player may still fly. A stale or invalid answer is ignored quietly.
     */
    static void choose(ServerPlayer player, PuddleJumper jumper, int index) {
        // The offer is removed before any check, so every answer uses it up, even a stale or
        // out-of-range one. An offer is answered at most once.
        Offer offer = OFFERS.remove(jumper);
        if (offer == null || index < 0 || index >= offer.targets().size()) return;
        // The bound is inclusive. For an offer made at tick 1000, an answer at 1200 still flies
        // and one at 1201 is ignored.
        if (player.serverLevel().getGameTime() - offer.at() > OFFER_TICKS) return;
        if (!mayFly(player, jumper)) return;
        // Interference may have begun since the offer was made.
        if (TaonasAlarmSystem.interferes(player.serverLevel())) {
            refuse(player, "lantea.jumper.autopilot.interference");
            return;
        }
        Target target = offer.targets().get(index);
        // A gate needs power and a charged battery; a pad only what mayFly already checked.
        if (target.pad() == null && !powered(player, jumper)) return;
        LanteaServerServices.get(player.getServer()).ifPresent(services -> go(player, jumper, services, target));
    }

    private static boolean mayFly(ServerPlayer player, PuddleJumper jumper) {
        // Only the pilot may fly, and anyone else is ignored without a message.
        if (jumper.getControllingPassenger() != player) return false;
        if (!jumper.has(JumperCrystal.DRIVE)) {
            missing(player, JumperCrystal.DRIVE);
            return false;
        }
        return mayDock(player, jumper);
    }

    /** The refusal that applies to docking as well: the craft must be powered on. */
    static boolean mayDock(ServerPlayer player, PuddleJumper jumper) {
        if (jumper.poweredOff()) {
            refuse(player, "lantea.jumper.power.is_off");
            return false;
        }
        return true;
    }

    /** The refusals for flying to a gate: power switched off, or the battery flat. */
    static boolean powered(ServerPlayer player, PuddleJumper jumper) {
        if (jumper.poweredOff()) {
            refuse(player, "lantea.jumper.power.is_off");
            return false;
        }
        if (jumper.flat()) {
            refuse(player, "lantea.jumper.battery.empty");
            return false;
        }
        return true;
    }

    private static void go(ServerPlayer player, PuddleJumper jumper, LanteaServerServices services, Target target) {
        // Flies into whichever foreign gate is nearest now, which may not be the one that was
        // offered.
        if (target.foreign()) {
            // Look the foreign gate up again; it may be gone since the offer.
            Optional<ForeignGate> gate = ForeignGates.nearest(player.serverLevel(), jumper.position(), NEAR);
            if (gate.isPresent()) intoOtherGate(player, jumper, gate.get());
            else refuse(player, "lantea.jumper.autopilot.nothing");
            return;
        }
        if (target.pad() != null) {
            if (!JumperPads.dockOn(player, jumper, target.pad()))
                refuse(player, "lantea.jumper.autopilot.nothing");
            return;
        }
        // Check the home gate again; its state may have changed since the offer.
        Optional<Near> near = nearest(services, player.serverLevel(), jumper.position());
        if (near.isEmpty() || opening(near.get().controller) || !outgoing(near.get().controller)) {
            refuse(player, "lantea.jumper.autopilot.nothing");
            return;
        }
        GateController gate = near.get().controller;
        if (!(gate.host() instanceof HorizonSite site)) {
            refuse(player, "lantea.jumper.autopilot.nothing");
            return;
        }
        GateFrame frame = site.horizonFrame();
        // The horizon shape is the same fixed one whatever the gate's kind.
        HorizonShape shape = HorizonShape.MILKY_WAY;
        double ring = shape.centreUp();
        // Ticks of kawoosh still to run, passed to the course so it can hold off until they are
        // over. Any value above zero selects the "waiting" message.
        int settling = surgeLeft(services, gate);
        double reach = LanteaConfig.kawooshProfile().longestReach();
        if (!intoGate(player, jumper, frame.origin().x(), frame.origin().y(), frame.origin().z(),
                frame.normalX(), frame.normalZ(), ring, settling, reach)) return;
        player.displayClientMessage(Component.translatable(settling > 0
                ? "lantea.jumper.autopilot.waiting" : "lantea.jumper.autopilot.on"), true);
    }

    /**
     * Fly into a foreign gate: refused while it is opening or shielded, or when the craft does
     * not fit through it.
     */
    private static void intoOtherGate(ServerPlayer player, PuddleJumper jumper, ForeignGate gate) {
        switch (gate.way()) {
            case OPENING -> {
                player.displayClientMessage(Component.translatable("lantea.jumper.autopilot.opening"), true);
                return;
            }
            case SHIELDED -> {
                refuse(player, "lantea.jumper.autopilot.shielded");
                return;
            }
            case OPEN -> { }
        }
        if (!gate.fits()) {
            // A ring too small for the craft to thread.
            refuse(player, "lantea.jumper.autopilot.too_small");
            return;
        }
        HorizonShape shape = HorizonShape.MILKY_WAY;
        double ring = shape.centreUp();
        // The course's origin sits 0.125 off the gate along its normal, one ring-centre height
        // below the gate's centre.
        double ox = gate.x() + gate.normalX() * 0.125;
        double oy = gate.y() - ring;
        double oz = gate.z() + gate.normalZ() * 0.125;
        // Foreign gates are given no settling time and no kawoosh reach.
        if (!intoGate(player, jumper, ox, oy, oz, gate.normalX(), gate.normalZ(), ring, 0, 0))
            return;
        player.displayClientMessage(Component.translatable("lantea.jumper.autopilot.on"), true);
    }

    /**
     * Set the course into a gate and send it to the pilot. Refuses when no route is found and
     * the direct course cannot start from where the craft is.
     */
    private static boolean intoGate(ServerPlayer player, PuddleJumper jumper, double ox, double oy,
                                    double oz, int nx, int nz, double ring, int settling, double reach) {
        // A route around the obstacles the pads know of, if there is one.
        JumperAutopilot course = JumperPads.route(player.serverLevel(), jumper)
                .toGate(ox, oy, oz, nx, nz, ring, settling, reach);
        // Without a route, the direct course has to be able to start from here.
        if (course == null && !new JumperAutopilot(ox, oy, oz, nx, nz, ring)
                .mayStart(jumper.getX(), jumper.getZ())) {
            refuse(player, "lantea.jumper.autopilot.in_front");
            return false;
        }
        // The route's lead-in legs, if any.
        double[] legs = course == null ? new double[0] : course.leadIn();
        // -1 stands for no lead-in turn when there is no route.
        int turn = course == null ? -1 : course.leadInTurnAt();
        // The client gets the same course the server steers by.
        jumper.setDrivesOut(false);
        // The same parameters go to the client and to steerTo, so both follow one course.
        JumperNetwork.sendTo(player, new JumperNetwork.AutopilotS2C(jumper.getId(), ox,
                oy, oz, nx, nz, ring, settling, reach, turn, legs));
        jumper.steerTo(new JumperAutopilot(ox, oy, oz,
                nx, nz, ring, settling, reach, legs, turn));
        return true;
    }

    /**
     * Whether the craft's body lies where this gate's kawoosh would reach, with the craft's
     * footprint turned by its heading. Always false when the kawoosh does not kill.
     */
    static boolean inSurge(GateController gate, PuddleJumper jumper) {
        if (!LanteaConfig.kawooshKillsEntities()) return false;
        if (!(gate.host() instanceof HorizonSite site)) return false;
        GateFrame frame = site.horizonFrame();
        double dx = jumper.getX() - frame.origin().x();
        double dz = jumper.getZ() - frame.origin().z();
        // Craft position in the gate's frame: along the normal, and across it on the normal turned
        // a quarter, (-nz, nx). With normal (0, 1), along is dz and across is -dx.
        double along = dx * frame.normalX() + dz * frame.normalZ();
        double across = dx * -frame.normalZ() + dz * frame.normalX();
        double dy = jumper.getY() - frame.origin().y();
        double yaw = Math.toRadians(jumper.getYRot());
        // Minecraft yaw 0 faces +Z, so the nose is (-sin, cos). A yaw of 90° gives (-1, 0), facing
        // -X.
        double noseX = -Math.sin(yaw), noseZ = Math.cos(yaw);
        // Half extents of the footprint projected onto the gate's axes. Nose along the normal
        // gives depth 5 and width 2.17085; nose sideways swaps them to depth 2.17085 and width 5.
        double noseAlong = Math.abs(noseX * frame.normalX() + noseZ * frame.normalZ());
        double noseAcross = Math.abs(noseX * -frame.normalZ() + noseZ * frame.normalX());
        double halfLength = 5.0;
        double halfWidth = 2.17085;
        double depth = noseAlong * halfLength + noseAcross * halfWidth;
        double width = noseAcross * halfLength + noseAlong * halfWidth;
        double reach = LanteaConfig.kawooshProfile().longestReach();
        double half = HorizonShape.MILKY_WAY.halfWidth();
        double centre = HorizonShape.MILKY_WAY.centreUp();
        // Overlap test between the craft's turned footprint and the kawoosh's box. Along the
        // normal, some part of the craft must lie in front of the horizon plane and its nearest
        // part must be within reach. Across, it must come within the horizon's half width.
        // Vertically, the body is taken to run from the craft's Y up 3.3344 and must meet centre ±
        // half.
        return along + depth > 0 && along - depth < reach
                && Math.abs(across) - width < half
                && dy < centre + half && dy + 3.3344 > centre - half;
    }

    /** Ticks until the kawoosh of a connected gate is over, or 0. */
    public static int surgeLeft(LanteaServerServices services, GateController gate) {
        if (gate.phase() instanceof GatePhase.Connected c) {
            long end = c.openedAt() + LanteaConfig.kawooshProfile().durationTicks();
            // Never negative, and capped at Integer.MAX_VALUE. Opened at 100 with a duration of
            // 60, at tick 130 this gives 30.
            return (int) Math.max(0, Math.min(Integer.MAX_VALUE, end - services.tickCount()));
        }
        return 0;
    }

    // Helpers

    /** The address behind the keys pressed, or empty if any press is refused. */
    static Optional<GateAddress> typed(GlyphSet glyphs, List<Integer> keys) {
        DhdBuffer buffer = DhdBuffer.empty(glyphs);
        for (int key : keys) {
            // Any refused press voids the whole address rather than skipping that key.
            if (buffer.press(key, 6) instanceof SymbolEntry.Accepted accepted) {
                buffer = accepted.buffer();
            } else {
                return Optional.empty();
            }
        }
        return buffer.address();
    }

    /** True while this gate is encoding, dialling, locking or establishing a connection. */
    public static boolean opening(GateController gate) {
        GatePhase phase = gate.phase();
        // Idle and Connected are not opening.
        return phase instanceof GatePhase.Encoding || phase instanceof GatePhase.Dialing
                || phase instanceof GatePhase.Locking || phase instanceof GatePhase.Establishing;
    }

    /** True while this gate holds an outgoing connection. */
    public static boolean outgoing(GateController gate) {
        return gate.phase() instanceof GatePhase.Connected connected
                && connected.role() == ConnectionRole.OUTGOING;
    }

    private static void refuse(ServerPlayer player, String key, Object... args) {
        // Shown in gold on the action bar, not in chat.
        player.displayClientMessage(Component.translatable(key, args).withStyle(ChatFormatting.GOLD), true);
    }
}
