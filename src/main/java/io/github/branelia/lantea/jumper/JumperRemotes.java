package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.block.JumperPadBlock;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.jumper.JumperCrystal;
import io.github.branelia.lantea.core.jumper.JumperRemote;
import io.github.branelia.lantea.item.JumperRemoteItem;
import io.github.branelia.lantea.network.packet.NoGeneS2C;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The handheld remote, server-side: the name it shows, the location report — fresh when
 * the jumper is loaded, last-seen when not — and the commands its buttons send.
 */
@EventBusSubscriber(modid = "lantea")
public final class JumperRemotes {
    /** Ticks between remote updates: twice a second. */
    static final int EVERY = 10;

    private JumperRemotes() {
    }

    /** @param seen where the jumper stands for the remote.
     *  @param dimension the jumper's dimension, or empty when unknown.
     *  @param planet the part of its planet's id after the ':', or empty when none.
     *  @param x y z its position, present for {@code HERE} and {@code LAST_SEEN}.
     *  @param cloaked whether it is cloaked.
     *  @param off whether it is powered off.
     *  @param course whether it is on autopilot.
     *  @param inReach whether it is within the remote's reach.
     *  @param charge its charge x1000, or {@link #NO_CHARGE} when the battery is disabled.
     *  @param draw its current draw.
     *  @param pad the ordinal of the pad it is docked on, or {@link #NO_PAD}.
     *  @param gives what the pad gives it, {@code 0} when not on a pad. */
    public record Report(JumperRemote.Seen seen, String dimension, String planet,
                         double x, double y, double z,
                         boolean cloaked, boolean off, boolean course, boolean inReach, int charge, double draw,
                         int pad, int gives) {
        /** No charge is shown for this jumper. */
        public static final int NO_CHARGE = -1;
        /** The jumper is not docked on a pad. */
        public static final int NO_PAD = -1;

        /**
         * Empty dimension and planet, zero position, no charge and no pad.
         */
        static Report of(JumperRemote.Seen seen) {
            return new Report(seen, "", "", 0, 0, 0, false, false, false, false, NO_CHARGE, 0, NO_PAD, 0);
        }

        /** A report from {@code dimension}, naming the planet that dimension belongs to. */
        static Report in(JumperRemote.Seen seen, String dimension, double x, double y, double z,
                         boolean cloaked, boolean off, boolean course, boolean inReach, int charge, double draw,
                         int pad, int gives) {
            // Keeps the text after the first ':', so "ns:name" gives "name"; an id without ':' is
            // kept whole, and an unmapped dimension gives "".
            String planet = PlanetLoader.current().byDimension(dimension)
                    .map(Planet::id)
                    .map(id -> id.substring(id.indexOf(':') + 1))
                    .orElse("");
            return new Report(seen, dimension, planet, x, y, z, cloaked, off, course, inReach, charge, draw, pad,
                    gives);
        }
    }

    /** Every {@link #EVERY} ticks, a player holding a remote gets its name refreshed and a
     *  fresh report. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Each player's own tick count is used, so the every-10-ticks refresh is not in step
        // across players.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % EVERY != 0) {
            return;
        }
        ItemStack remote = JumperRemoteItem.held(player);
        if (!remote.isEmpty()) {
            name(player, remote);
            JumperNetwork.sendTo(player, JumperNetwork.RemoteS2C.of(report(player, remote)));
        }
    }

    /** Stamps the remote's number from the sightings register the first time and
     *  refreshes its name on every call. */
    public static void name(ServerPlayer player, ItemStack remote) {
        UUID id = JumperRemoteItem.jumper(remote);
        if (id == null) {
            return;
        }
        // A number of 0 means unstamped, so the number is stamped once and never changes
        // afterwards.
        if (JumperRemoteItem.number(remote) == 0) {
            JumperRemoteItem.stamp(remote, JumperSightings.number(player.server, id));
        }
        JumperRemoteItem.name(remote, JumperSightings.name(player.server, id));
    }

    /** The remote's reading of its jumper — fresh when loaded, last-seen when not,
     *  {@code GONE} when it is neither loaded nor on the register. */
    public static Report report(ServerPlayer player, ItemStack remote) {
        UUID id = JumperRemoteItem.jumper(remote);
        if (id == null) {
            return Report.of(JumperRemote.Seen.GONE);
        }
        String here = player.level().dimension().location().toString();
        Optional<PuddleJumper> loaded = loaded(player, id);
        if (loaded.isPresent()) {
            PuddleJumper jumper = loaded.get();
            String dimension = jumper.level().dimension().location().toString();
            // Scaled by 1000 and rounded: a charge of 0.4567 becomes 457.
            int charge = LanteaConfig.jumperBattery()
                    ? (int) Math.round(jumper.charge() * 1000.0) : Report.NO_CHARGE;
            double draw = jumper.drawNow();
            int pad = padOf(jumper);
            int gives = pad == Report.NO_PAD ? 0 : jumper.padGives();
            if (!dimension.equals(here)) {
                // In another dimension the position is zeroed, and cloak, course and reach are
                // withheld; power, charge, draw and pad are still reported.
                return Report.in(JumperRemote.Seen.ELSEWHERE, dimension, 0, 0, 0,
                        false, jumper.poweredOff(), false, false, charge, draw, pad, gives);
            }
            return Report.in(JumperRemote.Seen.HERE, dimension, jumper.getX(), jumper.getY(), jumper.getZ(),
                    jumper.cloaked(), jumper.poweredOff(), jumper.onAutopilot(), inReach(player, jumper), charge,
                    draw, pad, gives);
        }
        // An unloaded jumper is known only from the register, so nothing live is reported.
        Optional<JumperSightings.Sighting> sighting = JumperSightings.of(player.server).get(id);
        if (sighting.isEmpty()) {
            return Report.of(JumperRemote.Seen.GONE);
        }
        JumperSightings.Sighting last = sighting.get();
        if (!last.dimension().equals(here)) {
            return Report.in(JumperRemote.Seen.ELSEWHERE, last.dimension(), 0, 0, 0, false, false, false, false,
                    Report.NO_CHARGE, 0, Report.NO_PAD, 0);
        }
        return Report.in(JumperRemote.Seen.LAST_SEEN, last.dimension(), last.x(), last.y(), last.z(),
                false, false, false, false, Report.NO_CHARGE, 0, Report.NO_PAD, 0);
    }

    /** The ordinal of the pad block {@code jumper} is docked on, or {@link Report#NO_PAD}. */
    private static int padOf(PuddleJumper jumper) {
        return jumper.dock().map(pos -> {
            Block target = jumper.level().getBlockState(pos).getBlock();
            // A dock position that no longer holds a pad block also gives NO_PAD.
            return target instanceof JumperPadBlock pad
                    ? pad.pad().ordinal()
                    : Report.NO_PAD;
        }).orElse(Report.NO_PAD);
    }

    /** CLOAK: needs the cloak crystal; uncloaking needs no power, cloaking does. */
    public static void cloak(ServerPlayer player) {
        Optional<PuddleJumper> found = answering(player);
        if (found.isEmpty()) {
            return;
        }
        PuddleJumper jumper = found.get();
        if (!jumper.has(JumperCrystal.CLOAK)) {
            JumperDial.missing(player, JumperCrystal.CLOAK);
        } else if (jumper.cloaked() || JumperDial.powered(player, jumper)) {
            jumper.setCloaked(!jumper.cloaked());
            // The message reads the state after the toggle.
            player.displayClientMessage(Component.translatable(
                            jumper.cloaked() ? "lantea.jumper.cloak.on" : "lantea.jumper.cloak.off"), true);
        }
    }

    /** POWER: a ridden jumper answers only its pilot, otherwise the remote's jumper answers. */
    public static void power(ServerPlayer player) {
        PuddleJumper jumper;
        if (player.getVehicle() instanceof PuddleJumper ridden) {
            // A passenger who is not the pilot is ignored silently. The ridden path skips
            // answering(), so it needs no held remote, gene or reach.
            if (ridden.getControllingPassenger() != player) {
                return;
            }
            jumper = ridden;
        } else {
            Optional<PuddleJumper> found = answering(player);
            if (found.isEmpty()) {
                return;
            }
            jumper = found.get();
        }
        jumper.setPoweredOff(!jumper.poweredOff());
        player.displayClientMessage(Component.translatable(
                        jumper.poweredOff() ? "lantea.jumper.power.off" : "lantea.jumper.power.on"), true);
    }

    /** DOCK: stops a running autopilot, or flies the jumper to the nearest free pad it can
     *  reach. */
    public static void dock(ServerPlayer player) {
        Optional<PuddleJumper> found = answering(player);
        if (found.isEmpty()) {
            return;
        }
        PuddleJumper jumper = found.get();
        // Stopping is checked before the drive crystal and power, so a running autopilot can
        // always be stopped.
        if (jumper.onAutopilot()) {
            jumper.steerTo(null);
            player.displayClientMessage(Component.translatable("lantea.jumper.autopilot.stopped"), true);
            return;
        }
        if (jumper.docked()) {
            refuse(player, "lantea.jumper.remote.docked");
            return;
        }
        if (!jumper.has(JumperCrystal.DRIVE)) {
            JumperDial.missing(player, JumperCrystal.DRIVE);
            return;
        }
        if (!JumperDial.powered(player, jumper)) {
            return;
        }
        List<JumperPads.Found> pads = JumperPads.free(player.serverLevel(), jumper);
        // The pads come nearest first, so this picks the nearest reachable pad.
        Optional<JumperPads.Found> reachable = pads.stream().filter(pad -> !pad.obstructed()).findFirst();
        if (reachable.isPresent()) {
            JumperPads.dockAlone(player, jumper, reachable.get());
        } else if (!pads.isEmpty()) {
            // Only reached when every listed pad is obstructed.
            JumperPads.obstructed(player);
        } else {
            refuse(player, "lantea.jumper.remote.no_pad");
        }
    }

    /** The jumper the remote answers a button for: remote held, gene carried, jumper loaded
     *  in the player's level, in reach and without a pilot — else the player is told why. */
    private static Optional<PuddleJumper> answering(ServerPlayer player) {
        ItemStack remote = JumperRemoteItem.held(player);
        if (remote.isEmpty()) {
            return Optional.empty();
        }
        if (!AncientGenes.carries(player)) {
            NoGeneS2C.tell(player, NoGeneS2C.REMOTE);
            return Optional.empty();
        }
        UUID id = JumperRemoteItem.jumper(remote);
        // Only the player's own level is searched here, unlike loaded().
        Optional<PuddleJumper> found = id != null
                && player.level() instanceof ServerLevel level
                && level.getEntity(id) instanceof PuddleJumper jumper
                ? Optional.of(jumper) : Optional.empty();
        if (found.isEmpty()) {
            // The full report decides the message: a jumper loaded in another level or only on the
            // register reads as far, not gone.
            refuse(player, report(player, remote).seen() == JumperRemote.Seen.GONE
                    ? "lantea.jumper.remote.gone" : "lantea.jumper.remote.far");
            return Optional.empty();
        }
        if (!inReach(player, found.get())) {
            refuse(player, "lantea.jumper.remote.far");
            return Optional.empty();
        }
        // A piloted jumper refuses the remote.
        if (found.get().getControllingPassenger() != null) {
            refuse(player, "lantea.jumper.remote.piloted");
            return Optional.empty();
        }
        return found;
    }

    /** The loaded jumper with {@code id}, looked up first in the player's level, then in
     *  every level. */
    private static Optional<PuddleJumper> loaded(ServerPlayer player, UUID id) {
        // The player's own level is the usual case, so it is tried first; the loop below searches
        // every level, this one included.
        if (player.level() instanceof ServerLevel own && own.getEntity(id) instanceof PuddleJumper jumper) {
            return Optional.of(jumper);
        }
        for (ServerLevel level : player.server.getAllLevels()) {
            if (level.getEntity(id) instanceof PuddleJumper other) {
                return Optional.of(other);
            }
        }
        return Optional.empty();
    }

    /** Same level and within 128 blocks. */
    private static boolean inReach(ServerPlayer player, PuddleJumper jumper) {
        // Compares squared distances: 128 * 128 = 16384.
        return player.level() == jumper.level()
                && player.distanceToSqr(jumper) <= 128.0 * 128.0;
    }

    private static void refuse(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD), true);
    }
}
