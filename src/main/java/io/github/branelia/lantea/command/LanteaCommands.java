/*
 * Registers the operator-only /lantea command tree with Brigadier and implements each branch as a
 * static handler. Each handler reads its arguments, calls the mod's server-side services, and
 * reports back through the command source. Gate commands share one lookup path: requireGate finds
 * the controller block entity, and requireController and requireServices turn a missing controller
 * or missing services into command errors. The locate branches each build an optional site and
 * hand it to report, which prints clickable coordinates, horizontal distance and biome. Handlers
 * return a count, strength, percent or distance as the command result, and 0 when they stop with a
 * failure message or find nothing.
 */
package io.github.branelia.lantea.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.core.connection.GateConnection;
import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.dial.DialInitiator;
import io.github.branelia.lantea.core.dial.DialOutcome;
import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.gdo.GdoCode;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.iris.IrisMetal;
import io.github.branelia.lantea.core.model.GateRecord;
import io.github.branelia.lantea.core.pxy887.SpiritsAnger;
import io.github.branelia.lantea.core.site.SiteSearch;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.server.LanteaServerServices;
import io.github.branelia.lantea.server.brotherhood.SudariaChest;
import io.github.branelia.lantea.server.brotherhood.SudariaCrypt;
import io.github.branelia.lantea.server.galaxy.PlanetSites;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.gene.AncientGenes;
import io.github.branelia.lantea.server.nox.NoxFarewell;
import io.github.branelia.lantea.server.nox.NoxSites;
import io.github.branelia.lantea.server.pxy887.Pxy887Showers;
import io.github.branelia.lantea.server.pxy887.SalishVillage;
import io.github.branelia.lantea.server.pxy887.Spirits;
import io.github.branelia.lantea.server.registry.PersistentGateRegistry;
import io.github.branelia.lantea.worldgen.site.SingleSites;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /lantea}; operator only (level 2) throughout. The gate commands act
 * on the gate controller the issuer looks at (or stands in, for a source
 * that is not a player). {@code registry list} lists every saved gate
 * record, {@code connections} the open connections and the held chunks.
 * {@code dial} takes a written address ({@link AddressCodec}) and dials it
 * from that gate. The find commands report a site with its coordinates,
 * distance and biome, and {@code gene} shows or sets a player's ancient
 * gene strength.
 */
public final class LanteaCommands {

    /**
     * Applied once on the root literal, so every subcommand below inherits the same check and no
     * branch tests permission itself.
     */
    private static final int PERMISSION_LEVEL = 2;
    /**
     * Length in blocks of the look ray that requireGate casts from a player's eyes to find the
     * targeted gate controller.
     */
    private static final double REACH = 6.0;

    /**
     * Thrown by requireGate both when a player's ray hits no block and when the block found holds
     * no gate controller entity, so both cases give the player one message.
     */
    private static final SimpleCommandExceptionType
      NOT_LOOKING_AT_GATE =
      new SimpleCommandExceptionType(Component.translatable(
        "lantea.command.not_looking_at_gate"));
    /**
     * Thrown by requireController when the block entity exists but its controller() is still null,
     * which only the dial command checks.
     */
    private static final SimpleCommandExceptionType GATE_NOT_READY =
      new SimpleCommandExceptionType(Component.translatable(
        "lantea.command.gate_not_ready"));

    private LanteaCommands() {
    }

    /**
     * Builds the whole tree in one register call: literals select the branch, typed arguments are
     * parsed and range-checked by Brigadier before a handler runs, and each executes target is one
     * of the handlers below. The gene strength, crystal percent (both 0 to 100) and spirits anger
     * (0 to 500) bounds are enforced here, so their handlers never see out-of-range values.
     */
    public static void register(
      CommandDispatcher<CommandSourceStack> dispatcher) {
        // The iris branch has five siblings (titanium, trinium, none, close, open); the first
        // three route to fitIris with a metal or null, and the last two route to shutIris. Omen
        // suggestions are the enum constant names lower-cased, which sendOmen upper-cases again
        // before lookup.
        dispatcher.register(Commands.literal("lantea")
          .requires(source -> source.hasPermission(PERMISSION_LEVEL))
          .then(Commands.literal("registry")
            .then(Commands.literal("list")
              .executes(LanteaCommands::listGates)))
          .then(Commands.literal("dial")
            .then(Commands.argument("address", StringArgumentType.greedyString())
              .executes(LanteaCommands::dial)))
          .then(Commands.literal("connections")
            .executes(LanteaCommands::listConnections))
          .then(Commands.literal("outpost")
            .executes(context -> locateSite(context,
              LanteaStructures.OUTPOST_KEY, "outpost")))
          .then(Commands.literal("gate")
            .executes(context -> locateSite(context,
              LanteaStructures.GATE_ROOM_KEY, "gate_room")))
          .then(Commands.literal("crypt")
            .executes(LanteaCommands::locateCrypt))
          .then(Commands.literal("chest")
            .executes(LanteaCommands::locateChest))
          .then(Commands.literal("nox")
            .executes(LanteaCommands::locateNoxCamp)
            .then(Commands.literal("city")
              .executes(LanteaCommands::showNoxCity)))
          .then(Commands.literal("gene")
            .then(Commands.argument("player", EntityArgument.player())
              .executes(LanteaCommands::showGene)
              .then(Commands.literal("set")
                .then(Commands.argument("strength",
                    IntegerArgumentType.integer(0, 100))
                  .executes(LanteaCommands::setGene)))))
          .then(Commands.literal("crystal")
            .then(Commands.literal("charge")
              .then(Commands.argument("percent",
                  IntegerArgumentType.integer(0, 100))
                .executes(LanteaCommands::chargeCrystal))))
          .then(Commands.literal("iris")
            .then(Commands.literal("titanium")
              .executes(context ->
                fitIris(context, IrisMetal.TITANIUM)))
              .then(Commands.literal("trinium")
                .executes(context ->
                  fitIris(context, IrisMetal.TRINIUM)))
                .then(Commands.literal("none")
                  .executes(context -> fitIris(context, null)))
                .then(Commands.literal("close")
                  .executes(context -> shutIris(context, true)))
                .then(Commands.literal("open")
                  .executes(context -> shutIris(context, false))))
          .then(Commands.literal("gdo")
            .then(Commands.literal("receive")
              .then(Commands.argument("code", StringArgumentType.word())
                .executes(LanteaCommands::receiveGdoCode))))
          .then(Commands.literal("spirits")
            .then(Commands.literal("anger")
              .then(Commands.argument("anger",
                  IntegerArgumentType.integer(0, 500))
                .executes(LanteaCommands::setSpiritsAnger)))
            .then(Commands.literal("omen")
              .then(Commands.argument("omen", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                  java.util.Arrays.stream(SpiritsAnger.Omen.values())
                    .map(omen -> omen.name().toLowerCase(
                      java.util.Locale.ROOT)),
                  builder))
                .executes(LanteaCommands::sendOmen))))
          .then(Commands.literal("pxy887")
            .then(Commands.literal("shower")
              .executes(LanteaCommands::startShower))));
    }

    /** Forces a two-minute shower on PXY-887. */
    private static int startShower(CommandContext<CommandSourceStack> context) {
        // getLevel returns null when the server holds no level under that key, which is reported
        // as the planet being closed instead of failing.
        var planet =
          context.getSource().getServer().getLevel(SalishVillage.PXY887);
        if (planet == null) {
            context.getSource().sendFailure(Component.literal("PXY-887 is closed"));
            return 0;
        }
        // Durations are in game ticks at 20 per second, so 20 * 120 = 2400 ticks is the two
        // minutes promised in the message.
        Pxy887Showers.force(planet, 20 * 120);
        context.getSource().sendSuccess(
          () -> Component.literal("PXY-887: a shower for two minutes"), true);
        return 1;
    }

    /**
     * Fits an iris of the given metal to the gate under the issuer's eye;
     * {@code null} takes it out.
     */
    private static int fitIris(
      CommandContext<CommandSourceStack> context, IrisMetal metal)
      throws CommandSyntaxException {
        // Throws NOT_LOOKING_AT_GATE before any change if the issuer is not aimed at, or standing
        // in, a controller.
        StargateControllerBlockEntity gate = requireGate(context.getSource());
        // A false return means the gate refused the fitting; the message key reports it as a gate
        // outside the Milky Way kind.
        if (!gate.setIris(metal)) {
            context.getSource().sendFailure(
              Component.translatable("lantea.gate.iris.not_milky_way"));
            return 0;
        }
        // The boolean passed to sendSuccess also echoes the change to other operators. A freshly
        // fitted iris is reported as open.
        context.getSource().sendSuccess(
          () -> Component.literal(metal == null
            ? "Iris: none"
            : "Iris: " + metal.id() + ", open"), true);
        return 1;
    }

    /** Hands a Gate Destination Override code to the gate nearest the issuer. */
    private static int receiveGdoCode(CommandContext<CommandSourceStack> context)
      throws CommandSyntaxException {
        // Requires a player source; console or command-block issuers get Brigadier's standard
        // "player required" error here.
        ServerPlayer player = context.getSource().getPlayerOrException();
        String code = StringArgumentType.getString(context, "code");
        // The format check runs before any gate search, so an invalid code never reaches a gate.
        if (!GdoCode.valid(code)) {
            context.getSource().sendFailure(
              Component.literal("A code is 4 to 8 digits"));
            return 0;
        }
        // Only gates in the player's level whose horizon lies within 24 blocks.
        LanteaServerServices services =
          LanteaServerServices.get(player.server).orElse(null);
        GateController gate = null;
        // Distances are compared squared to avoid a square root, so the 24-block limit becomes
        // 576. A horizon centre 10 blocks away gives 100, which is at most 576 and becomes the new
        // best.
        double best = 24.0D * 24.0D;
        // Without server services, no gate is found and the command fails with the same "no gate
        // within 24 blocks" message.
        if (services != null) {
            for (GateController candidate : services.loadedGates()) {
                // Only controllers whose host is a horizon site in the player's own level are
                // measured; gates in other dimensions are skipped even if their coordinates are
                // close.
                if (candidate.host() instanceof io.github.branelia.lantea.server.transit.HorizonSite transit
                  && transit.horizonLevel() == player.level()) {
                    double distance = player.position().distanceToSqr(
                      io.github.branelia.lantea.server.gdo.GdoSend.middle(
                        transit.horizonFrame()));
                    // Using <= lets a later candidate at exactly the same distance replace an
                    // earlier one, so ties go to the last gate in iteration order.
                    if (distance <= best) {
                        best = distance;
                        gate = candidate;
                    }
                }
            }
        }
        if (gate == null) {
            context.getSource().sendFailure(
              Component.literal("No gate within 24 blocks"));
            return 0;
        }
        // The code is handed to the single closest gate only.
        io.github.branelia.lantea.server.gdo.GdoSend.receive(gate, code);
        context.getSource().sendSuccess(
          () -> Component.literal(
            "The nearest gate received code " + code), false);
        return 1;
    }

    /** Closes or opens the iris of the gate under the issuer's eye. */
    private static int shutIris(
      CommandContext<CommandSourceStack> context, boolean shut)
      throws CommandSyntaxException {
        StargateControllerBlockEntity gate = requireGate(context.getSource());
        // setIrisShut returns false when no iris is fitted, so shutting or opening needs a prior
        // fitIris with a metal.
        if (!gate.setIrisShut(shut)) {
            context.getSource().sendFailure(
              Component.literal("This gate has no iris"));
            return 0;
        }
        // Reads the iris back from the gate after the change, so the message names the metal
        // actually fitted.
        context.getSource().sendSuccess(
          () -> Component.literal(
            "Iris: " + gate.iris().id() + ", "
              + (shut ? "closed" : "open")), true);
        return 1;
    }

    /** Sets the anger of the PXY-887 spirits for the player. */
    private static int setSpiritsAnger(
      CommandContext<CommandSourceStack> context)
      throws CommandSyntaxException {
        // Anger is stored per player, so this needs a player issuer and affects only that player.
        ServerPlayer player = context.getSource().getPlayerOrException();
        int anger = IntegerArgumentType.getInteger(context, "anger");
        Spirits.setAnger(player, anger);
        context.getSource().sendSuccess(
          () -> Component.literal("PXY-887 spirits: anger " + anger), true);
        // Returns the anger itself, so /execute store can capture the value just set.
        return anger;
    }

    /** Sends a sign from the PXY-887 spirits to the player. */
    private static int sendOmen(CommandContext<CommandSourceStack> context)
      throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // Upper-casing with the root locale maps the lower-case suggestion back to the enum
        // constant name, independent of the server's default locale.
        String name =
          StringArgumentType.getString(context, "omen").toUpperCase(
            java.util.Locale.ROOT);
        SpiritsAnger.Omen omen;
        try {
            // valueOf throws IllegalArgumentException for any name that is not a constant; this is
            // caught and turned into a failure message.
            omen = SpiritsAnger.Omen.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            context.getSource().sendFailure(Component.literal(
              "raven, wolf, mist, taken or expelled"));
            return 0;
        }
        Spirits.send(player, omen);
        context.getSource().sendSuccess(
          () -> Component.literal("PXY-887 spirits: "
            + omen.name().toLowerCase(java.util.Locale.ROOT)), true);
        return 1;
    }

    /** Charges the power crystal held by the issuer. */
    private static int chargeCrystal(
      CommandContext<CommandSourceStack> context)
      throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // Only the main hand is checked; a power crystal held in the off hand is reported as not
        // held.
        ItemStack stack = player.getMainHandItem();
        if (!DhdCrystalItem.is(stack, DhdCrystal.POWER)) {
            context.getSource().sendFailure(
              Component.translatable("lantea.command.crystal.not_holding"));
            return 0;
        }
        int percent = IntegerArgumentType.getInteger(context, "percent");
        // The percent is converted to the crystal's own charge unit by PowerCrystal.ofPercent and
        // written into the held stack in place.
        DhdCrystalItem.setCharge(stack, PowerCrystal.ofPercent(percent));
        context.getSource().sendSuccess(
          () -> Component.translatable(
            "lantea.command.crystal.charged", percent), true);
        // Returns the percent, so charging to 0 also yields a result of 0.
        return percent;
    }

    /**
     * Lists every gate record held by the registry, sorted by formatted address, one chat line
     * each, and returns how many were listed.
     */
    private static int listGates(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Optional<LanteaServerServices> services =
          LanteaServerServices.get(source.getServer());
        // Unlike requireServices, missing services here send a failure message rather than
        // throwing; the command result is 0.
        if (services.isEmpty()) {
            source.sendFailure(Component.translatable("lantea.command.unavailable"));
            return 0;
        }
        PersistentGateRegistry registry = services.get().registry();
        // A read-only registry only adds a warning; listing still goes ahead below.
        if (registry.isReadOnly()) {
            source.sendFailure(Component.translatable("lantea.command.registry.read_only"));
        }
        // Sorting by the formatted address string gives a stable order, so repeated calls print
        // records in the same sequence.
        List<GateRecord> records = registry.all().stream()
          .sorted(Comparator.comparing(record -> AddressCodec.format(record.address())))
          .toList();
        // An empty registry counts as success with result 0, not as a failure.
        if (records.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
              "lantea.command.registry.empty"), false);
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
          "lantea.command.registry.header", records.size()), false);
        for (GateRecord record : records) {
            source.sendSuccess(() -> Component.translatable(
              "lantea.command.registry.entry",
              // Each record in its own symbol set.
              AddressComponents.of(services.get().dialing()
                .written(record, record.address().glyphSet())),
              Component.literal(record.location().toString())), false);
        }
        return records.size();
    }

    /**
     * Parses the address first, so a malformed address fails before any gate or service lookup. It
     * then resolves the looked-at controller, converts the address as that gate would dial it, and
     * starts the dial.
     */
    private static int dial(CommandContext<CommandSourceStack> context)
      throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String text = StringArgumentType.getString(context, "address");
        GateAddress written;
        try {
            // The parse error's message is passed into the translated failure so the issuer sees
            // what was wrong with the text.
            written = AddressCodec.parse(text);
        } catch (AddressParseException e) {
            source.sendFailure(Component.translatable(
              "lantea.command.bad_address", e.getMessage()));
            return 0;
        }
        // Both lookups throw command errors: unavailable services, no gate in view, or a
        // controller not yet ready.
        LanteaServerServices services = requireServices(source);
        GateController gate = requireController(source);
        // The written address as this gate dials it.
        GateAddress address =
          services.dialing().dialedFrom(gate, written);
        // The server tick count is passed along with the COMMAND initiator.
        DialOutcome outcome = services.dialing()
          .dial(gate, address, DialInitiator.COMMAND, services.tickCount());
        // Only a Rejected outcome counts as failure; every other outcome is reported as a started
        // dial.
        if (outcome instanceof DialOutcome.Rejected rejected) {
            source.sendFailure(Component.translatable(rejected.failure().translationKey()));
            return 0;
        }
        // Console and command-block sources have no player, so no sender UUID is recorded for
        // their dials.
        if (source.getPlayer() != null) {
            gate.host().sentBy(source.getPlayer().getUUID());
        }
        source.sendSuccess(() -> Component.translatable(
          "lantea.command.dial.started", AddressComponents.of(address)), true);
        return 1;
    }

    /**
     * Shows the ancient gene strength of a player, rolling it first if it
     * was never rolled, and whether it came from therapy.
     */
    private static int showGene(CommandContext<CommandSourceStack> context)
      throws CommandSyntaxException {
        var player = EntityArgument.getPlayer(context, "player");
        // Rolling before reading means a never-rolled player shows a real rolled value rather than
        // a default.
        AncientGenes.rollOnce(player);
        int strength = AncientGenes.strength(player);
        // Strength 0 always selects the "none" key, whatever the therapy flag says. Any other
        // value picks therapy or carrier from that flag.
        String key = strength == 0 ? "lantea.command.gene.none"
          : AncientGenes.fromTherapy(player)
          ? "lantea.command.gene.therapy" : "lantea.command.gene.carrier";
        context.getSource().sendSuccess(() -> Component.translatable(
          key, player.getDisplayName(), strength), false);
        return strength;
    }

    /** Sets the ancient gene strength of a player. */
    private static int setGene(CommandContext<CommandSourceStack> context)
      throws CommandSyntaxException {
        var player = EntityArgument.getPlayer(context, "player");
        int strength = IntegerArgumentType.getInteger(context, "strength");
        // The argument is already limited to 0 to 100 by the command tree; no further check is
        // made here.
        AncientGenes.setStrength(player, strength);
        context.getSource().sendSuccess(() -> Component.translatable(
          "lantea.command.gene.set", player.getDisplayName(), strength), true);
        return strength;
    }

    /** Locates a single-site structure for the issuer. */
    private static int locateSite(
      CommandContext<CommandSourceStack> context,
      net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> structure,
      String name) {
        CommandSourceStack source = context.getSource();
        net.minecraft.server.level.ServerLevel level = source.getLevel();
        // Searches the issuer's current level, so the same command run in another dimension
        // searches there.
        return report(source, SingleSites.locate(level, structure), name);
    }

    /** Shows the Nox city to the player. */
    private static int showNoxCity(
      CommandContext<CommandSourceStack> context)
      throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // A false result from showBefore ends the command with the "city none" failure and result
        // 0.
        if (!NoxFarewell.showBefore(player)) {
            context.getSource().sendFailure(
              Component.translatable("lantea.command.nox.city.none"));
            return 0;
        }
        return 1;
    }

    /** Locates the Nox camp; it is only found from within the Nox dimension. */
    private static int locateNoxCamp(
      CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Outside the Nox dimension the search is skipped and an empty site makes report print
        // "lantea.command.nox.none". A camp found is always marked suited, so it is reported as
        // found, never as a fallback.
        java.util.Optional<SiteSearch.Site> site =
          source.getLevel().dimension().equals(NoxSites.NOX)
          ? NoxSites.camp(source.getServer())
            .map(camp -> new SiteSearch.Site(
              camp.x(), camp.z(), true))
          : java.util.Optional.empty();
        return report(source, site, "nox");
    }

    /** Locates the crypt on Sudaria; only from within Sudaria. */
    public static int locateCrypt(
      CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        net.minecraft.server.level.ServerLevel level = source.getLevel();
        // The crypt column comes from the planet's site data for this level, and it is only looked
        // up while standing on Sudaria.
        java.util.Optional<SiteSearch.Site> site =
          level.dimension().equals(SudariaCrypt.SUDARIA)
          ? SudariaCrypt.spot(level, PlanetSites.of(level))
            .map(column -> new SiteSearch.Site(
              column.x(), column.z(), true))
          : java.util.Optional.empty();
        return report(source, site, "crypt");
    }

    /** Locates the chest on Sudaria; only from within Sudaria. */
    public static int locateChest(
      CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        net.minecraft.server.level.ServerLevel level = source.getLevel();
        // Same dimension gate as locateCrypt, with the chest spot instead; both use the crypt
        // class's Sudaria key.
        java.util.Optional<SiteSearch.Site> site =
          level.dimension().equals(SudariaCrypt.SUDARIA)
          ? SudariaChest.spot(level, PlanetSites.of(level))
            .map(column -> new SiteSearch.Site(
              column.x(), column.z(), true))
          : java.util.Optional.empty();
        return report(source, site, "chest");
    }

    /**
     * Turns an optional site into one chat line and returns the rounded horizontal distance as the
     * result. The name picks the translation keys lantea.command.<name>.none, .found or
     * .found_elsewhere.
     */
    private static int report(
      CommandSourceStack source,
      java.util.Optional<SiteSearch.Site> site,
      String name) {
        net.minecraft.server.level.ServerLevel level = source.getLevel();
        // An empty site ends with the name's ".none" failure and result 0.
        if (site.isEmpty()) {
            source.sendFailure(Component.translatable(
              "lantea.command." + name + ".none"));
            return 0;
        }
        int x = site.get().blockX();
        int z = site.get().blockZ();
        // The coordinates as the chat prints them: to click, to copy.
        Component coordinates = ComponentUtils.wrapInSquareBrackets(
          Component.translatable("chat.coordinates", x, "~", z))
          .withStyle(style -> style
            .withColor(ChatFormatting.GREEN)
            .withClickEvent(new ClickEvent(
              ClickEvent.Action.SUGGEST_COMMAND,
              "/tp @s " + x + " ~ " + z))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
              Component.translatable("chat.coordinates.tooltip"))));
        Vec3 from = source.getPosition();
        // Height is ignored and the straight-line horizontal distance is rounded. From (40, -80)
        // to a site at (100, 0), dx 60 and dz 80 give hypot 100.
        int distance = (int) Math.round(
          Math.hypot(x - from.x, z - from.z));
        // The biome is sampled at a fixed height of 96 in the site's column. A biome without a
        // registry key prints "?".
        String biome = level.getBiome(new BlockPos(x, 96, z))
          .unwrapKey().map(key -> key.location().toString()).orElse("?");
        // A fallback column is named as such, never presented as a site.
        String key = "lantea.command." + name
          + (site.get().suited() ? ".found" : ".found_elsewhere");
        source.sendSuccess(() -> Component.translatable(
          key, coordinates, distance, biome), false);
        return distance;
    }

    /**
     * Prints one header with the connection count and the number of chunks held by chunk tickets,
     * then one line per connection with its source, destination and state.
     */
    private static int listConnections(
      CommandContext<CommandSourceStack> context)
      throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        LanteaServerServices services = requireServices(source);
        Collection<GateConnection> connections = services.connections().all();
        // With no connections, the held-chunk count is not queried or shown.
        if (connections.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
              "lantea.command.connections.empty"), false);
            return 0;
        }
        int held = services.chunkTickets().heldChunks();
        source.sendSuccess(() -> Component.translatable(
          "lantea.command.connections.header",
          connections.size(), held), false);
        for (GateConnection connection : connections) {
            source.sendSuccess(() -> Component.translatable(
              "lantea.command.connections.entry",
              Component.literal(connection.source().toString())
                .withStyle(ChatFormatting.DARK_GRAY),
              Component.literal(connection.destination().toString())
                .withStyle(ChatFormatting.DARK_GRAY),
              Component.literal(connection.state().name())
                .withStyle(ChatFormatting.AQUA)), false);
        }
        return connections.size();
    }

    private static LanteaServerServices requireServices(CommandSourceStack source)
      throws CommandSyntaxException {
        // Builds a fresh exception type on each miss; the thrown error carries the same
        // "unavailable" text that listGates sends by hand.
        return LanteaServerServices.get(source.getServer())
          .orElseThrow(() -> new SimpleCommandExceptionType(
            Component.translatable("lantea.command.unavailable")).create());
    }

    /**
     * Used only where the command needs the live controller behind the block entity, currently
     * dial.
     */
    private static GateController requireController(CommandSourceStack source)
      throws CommandSyntaxException {
        GateController controller = requireGate(source).controller();
        if (controller == null) {
            throw GATE_NOT_READY.create();
        }
        return controller;
    }

    /**
     * Resolves the controller block entity for both player and non-player sources, throwing
     * NOT_LOOKING_AT_GATE whenever the chosen position holds none.
     */
    private static StargateControllerBlockEntity requireGate(
      CommandSourceStack source) throws CommandSyntaxException {
        BlockPos at;
        if (source.getEntity() instanceof ServerPlayer player) {
            // Partial tick 0 and false for fluids, so the ray passes through water and lava and
            // stops on the first solid block within REACH.
            HitResult hit = player.pick(REACH, 0.0F, false);
            if (!(hit instanceof BlockHitResult blockHit)) {
                throw NOT_LOOKING_AT_GATE.create();
            }
            at = blockHit.getBlockPos();
        } else {
            // Non-player sources use the block containing their position, floored per axis: (10.7,
            // 64.2, -3.5) becomes (10, 64, -4), so a command block must sit in the controller
            // block's own space.
            at = BlockPos.containing(source.getPosition());
        }
        if (source.getLevel().getBlockEntity(at) instanceof StargateControllerBlockEntity gate) {
            return gate;
        }
        throw NOT_LOOKING_AT_GATE.create();
    }
}
