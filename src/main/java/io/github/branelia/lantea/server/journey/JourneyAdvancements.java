/*
 * Awards the journey advancements when items are held, when dimensions change, on login and when
 * the brotherhood test is passed, and writes this world's places and the Praclarush address into
 * three advancement descriptions. Every grant goes through award, which returns true only when the
 * advancement is loaded and the criterion is newly granted. Callers use that result so that
 * finishing the sandstone tablet or all Praclarush pieces leads to the next advancement and to a
 * chat line only once. fill runs on each datapack sync and writes descriptions into the loaded
 * DisplayInfo objects by reflection. When a place or address cannot be resolved, it writes a
 * nothing-here text instead.
 */
package io.github.branelia.lantea.server.journey;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.galaxy.PlanetAddresses;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.item.GateAddressItem;
import io.github.branelia.lantea.item.GateAddressPieceItem;
import io.github.branelia.lantea.item.LocationPlateItem;
import io.github.branelia.lantea.item.LocationTarget;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

/**
 * Awards the journey advancements, and writes the places and addresses of this world into their
 * descriptions.
 */
public final class JourneyAdvancements {
    /**
     * Every id lives in the lantea namespace; for example, id("root") gives lantea:root. A
     * criterion name passed with one of these ids that the advancement lacks is simply not
     * granted.
     */
    public static final ResourceLocation ROOT = id("root");
    public static final ResourceLocation SANDSTONE_PIECE = id("sandstone_piece");
    public static final ResourceLocation SANDSTONE_TABLET = id("sandstone_tablet");
    public static final ResourceLocation EARTH_GATE = id("earth_gate");

    public static final ResourceLocation PRACLARUSH_PIECE = id("praclarush_piece");
    public static final ResourceLocation PRACLARUSH_PIECES = id("praclarush_pieces");
    public static final ResourceLocation PRACLARUSH_ADDRESS = id("praclarush_address");
    public static final ResourceLocation ANCIENT_PLATE = id("ancient_plate");
    public static final ResourceLocation PEGASUS = id("pegasus");
    public static final ResourceLocation SUDARIA = id("sudaria");
    public static final ResourceLocation BROTHERHOOD_TEST = id("brotherhood_test");

    /**
     * Compared against the full string form of the player's dimension id, so the namespace must be
     * included.
     */
    private static final String ATHOS = "lantea:athos";
    private static final String SUDARIA_WORLD = "lantea:sudaria";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A planet id, matched against address items, against the loaded planet list and when looking
     * up the written address.
     */
    private static final String PRACLARUSH = "lantea:praclarush";

    /** The criteria of the sandstone tablet advancement, one per tablet part. */
    private static final List<String> TABLET_PARTS = List.of("bearing", "distance", "terrain");

    private JourneyAdvancements() {
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("lantea", name);
    }

    /**
     * Awards journey progress for an item the player holds.
     */
    public static void held(ServerPlayer player, ItemStack stack) {
        // Only the first matching branch runs. The whole tablet item grants all three part
        // criteria, as if each part had been held in turn.
        Item item = stack.getItem();
        if (item == LanteaItems.SANDSTONE_TABLET_BEARING.get()) {
            tablet(player, "bearing");
        } else if (item == LanteaItems.SANDSTONE_TABLET_DISTANCE.get()) {
            tablet(player, "distance");
        } else if (item == LanteaItems.SANDSTONE_TABLET_TERRAIN.get()) {
            tablet(player, "terrain");
        } else if (item == LanteaItems.SANDSTONE_TABLET.get()) {
            TABLET_PARTS.forEach(part -> tablet(player, part));
        } else if (item == LanteaItems.LOCATION_PLATE.get()) {
            // The outpost's location goes to chat only on the call that first grants the
            // criterion, so holding the plate again sends nothing.
            if (award(player, ANCIENT_PLATE, "taken")) {
                place(player.serverLevel(), LocationTarget.ANCIENT_OUTPOST)
                        .ifPresent(reading -> player.sendSystemMessage(placeLine("lantea.journey.ancient_plate.chat", reading)));
            }
        } else if (item == LanteaItems.GATE_ADDRESS_PIECE.get() && isPraclarush(stack)) {
            // A piece of the Praclarush address counts towards its own piece criterion.
            int piece = GateAddressPieceItem.piece(stack);
            // Only positive piece numbers count; piece 2, for example, grants criterion piece_2.
            if (piece > 0) praclarush(player, piece);
        } else if (item == LanteaItems.GATE_ADDRESS.get() && isPraclarush(stack)) {
            // A finished address is all three pieces at once.
            for (int piece = 1; piece <= 3; piece++) praclarush(player, piece);
        }
    }

    /**
     * Whether the player has already found this part of the sandstone tablet, as recorded by the
     * advancement.
     */
    public static boolean pieceCarried(ServerPlayer player, Item piece) {
        // An item that is not a tablet part, or a missing advancement, reads as not found. A
        // criterion name the advancement lacks gives null progress, which also reads as not found.
        String part = tabletPart(piece);
        AdvancementHolder holder = player.server.getAdvancements().get(SANDSTONE_TABLET);
        if (part == null || holder == null) return false;
        CriterionProgress progress = player.getAdvancements().getOrStartProgress(holder).getCriterion(part);
        return progress != null && progress.isDone();
    }

    /**
     * Returns null for every other item, including the whole tablet, so pieceCarried answers false
     * for it.
     */
    private static String tabletPart(Item item) {
        if (item == LanteaItems.SANDSTONE_TABLET_BEARING.get()) return "bearing";
        if (item == LanteaItems.SANDSTONE_TABLET_DISTANCE.get()) return "distance";
        if (item == LanteaItems.SANDSTONE_TABLET_TERRAIN.get()) return "terrain";
        return null;
    }

    /**
     * Matches only an address item whose planet id equals PRACLARUSH exactly; an item with no
     * planet gives false.
     */
    private static boolean isPraclarush(ItemStack stack) {
        return GateAddressItem.planet(stack).filter(PRACLARUSH::equals).isPresent();
    }

    /**
     * The generic piece advancement is granted first, then the part's own criterion. EARTH_GATE is
     * tried only once the tablet advancement is complete, and the chat line goes out only when
     * that grant is new. For example, holding bearing, distance and terrain in turn sends it on
     * the third.
     */
    private static void tablet(ServerPlayer player, String part) {
        award(player, SANDSTONE_PIECE, "found");
        award(player, SANDSTONE_TABLET, part);
        if (done(player, SANDSTONE_TABLET) && award(player, EARTH_GATE, "found")) {
            place(player.serverLevel(), LocationTarget.EARTH_GATE)
                    .ifPresent(reading -> player.sendSystemMessage(placeLine("lantea.journey.earth_gate.chat", reading)));
        }
    }

    /**
     * Follows the same chain as the tablet. A finished address calls this for pieces 1, 2 and 3,
     * so the final message can fire on the piece 3 call if it is the first completion.
     */
    private static void praclarush(ServerPlayer player, int piece) {
        award(player, PRACLARUSH_PIECE, "found");
        award(player, PRACLARUSH_PIECES, "piece_" + piece);
        if (!done(player, PRACLARUSH_PIECES) || !award(player, PRACLARUSH_ADDRESS, "found")) return;

        // Once all pieces are found, tell the player this world's Praclarush address with a copy button.
        GateAddressItem.written(player.serverLevel(), PRACLARUSH).ifPresent(address -> {
            // The button copies the formatted address text to the client's clipboard. If no
            // written address exists for this world, no message is sent at all.
            Component copy = Component.translatable("lantea.journey.copy").withStyle(style -> style
                    .withColor(ChatFormatting.GREEN)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, AddressCodec.format(address))));
            player.sendSystemMessage(Component.translatable("lantea.journey.praclarush_address.chat", AddressComponents.of(address))
                    .append(" ").append(copy));
        });
    }

    /**
     * Awards the arrival advancements when a player enters a world.
     */
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Together with onLoggedIn, this means a player who logs in while already on Athos or
        // Sudaria is still awarded the arrival advancement.
        if (event.getEntity() instanceof ServerPlayer player) arrived(player);
    }

    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) arrived(player);
    }

    /**
     * Awards the brotherhood test advancement to a real player.
     */
    public static void passedTest(ServerPlayer player) {
        if (!(player instanceof FakePlayer)) award(player, BROTHERHOOD_TEST, "passed");
    }

    private static void arrived(ServerPlayer player) {
        // Fake players are excluded, so arrivals caused by machines grant nothing.
        if (player instanceof FakePlayer) return;
        String world = player.level().dimension().location().toString();
        if (ATHOS.equals(world)) {
            award(player, PEGASUS, "arrived");
        } else if (SUDARIA_WORLD.equals(world)) {
            award(player, SUDARIA, "arrived");
        }
    }

    /**
     * Returns false when the advancement is not loaded or the criterion was already granted.
     * Callers rely on this to send their one-time messages.
     */
    private static boolean award(ServerPlayer player, ResourceLocation id, String criterion) {
        AdvancementHolder holder = player.server.getAdvancements().get(id);
        return holder != null && player.getAdvancements().award(holder, criterion);
    }

    /**
     * Checks completion of the whole advancement, not of a single criterion.
     */
    private static boolean done(ServerPlayer player, ResourceLocation id) {
        AdvancementHolder holder = player.server.getAdvancements().get(id);
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /**
     * The level is used only to reach its server; the reading is always taken against the
     * overworld.
     */
    private static Optional<LocationPlateItem.Reading> place(ServerLevel level, LocationTarget target) {
        return LocationPlateItem.reading(target, level.getServer().overworld());
    }

    /**
     * The translation receives four arguments in order: the world name, then the entrance's x, y
     * and z.
     */
    private static MutableComponent placeLine(String key, LocationPlateItem.Reading reading) {
        BlockPos pos = reading.entrance();
        return Component.translatable(key, LocationPlateItem.worldName(reading.world()), pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Fills in the advancement descriptions whenever datapacks are synced.
     */
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // Rewritten on every sync because the descriptions live on the loaded advancement objects,
        // which a datapack reload replaces.
        fill(event.getPlayerList().getServer());
    }

    /**
     * Each of the three descriptions falls back to the nothing-here text when its place or address
     * is not found. The other descriptions are still written.
     */
    public static void fill(MinecraftServer server) {
        ServerLevel earth = server.overworld();

        describe(server, EARTH_GATE,
                place(earth, LocationTarget.EARTH_GATE).map(r -> placeLine("advancements.lantea.earth_gate.description", r))
                        .orElseGet(JourneyAdvancements::nothing));
        describe(server, ANCIENT_PLATE,
                place(earth, LocationTarget.ANCIENT_OUTPOST).map(r -> placeLine("advancements.lantea.ancient_plate.description", r))
                        .orElseGet(JourneyAdvancements::nothing));

        // The clipboard code comes from the written address, while the shown glyphs come from the
        // galaxy planet list. If there is no written address, code stays null and the description
        // is shown without a click event.
        String code = GateAddressItem.written(earth, PRACLARUSH).map(AddressCodec::format).orElse(null);
        describe(server, PRACLARUSH_ADDRESS,
                praclarushInGalaxy(earth).map(address -> Component.translatable("advancements.lantea.praclarush_address.description",
                        names(address)).append("\n").append(AddressComponents.glyphs(address)).withStyle(style -> code == null
                        ? style : style.withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, code)))).orElseGet(JourneyAdvancements::nothing));
    }

    /**
     * Shown when the place or address cannot be found in this world.
     */
    private static MutableComponent nothing() {
        return Component.translatable("lantea.location.nothing_here");
    }

    /**
     * Praclarush's address in this world's galaxy, if the planet is loaded.
     */
    private static Optional<GateAddress> praclarushInGalaxy(ServerLevel level) {
        // Linear scan that returns the first planet whose id matches; if Praclarush is not loaded,
        // the result is empty.
        for (Planet planet : PlanetLoader.current().all()) {
            if (planet.id().equals(PRACLARUSH)) {
                // The address is derived from the world seed and the configured randomisation
                // flag, so different seeds can give different addresses.
                return PlanetAddresses.of(planet, level.getSeed(), LanteaConfig.planetAddressesRandom());
            }
        }
        return Optional.empty();
    }

    /**
     * The translated names of the address's glyphs, in order and comma separated.
     */
    private static MutableComponent names(GateAddress address) {
        // A separator goes before every name except the first; for example, three symbols give "A,
        // B, C", and an empty address gives an empty component.
        MutableComponent names = Component.empty();
        List<Integer> symbols = address.symbols();
        for (int i = 0; i < symbols.size(); i++) {
            if (i > 0) names.append(", ");
            names.append(Component.translatable(AddressComponents.glyphKey(address.glyphSet(), symbols.get(i))));
        }
        return names;
    }

    /**
     * Writes the description onto a loaded advancement by reflection, since DisplayInfo has no
     * setter. A failure is only logged.
     */
    private static void describe(MinecraftServer server, ResourceLocation id, Component description) {
        AdvancementHolder holder = server.getAdvancements().get(id);
        // An advancement without display info has no description to rewrite, so it is skipped.
        if (holder == null || holder.value().display().isEmpty()) return;
        DisplayInfo display = holder.value().display().get();

        // Find the field holding the current description by identity rather than by name.
        Component shown = display.getDescription();
        try {
            // Only instance fields whose type is a Component are considered. Comparing with !=
            // selects the field whose value is the very object getDescription returned, so a title
            // field holding a different object is passed over.
            for (Field field : DisplayInfo.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || !Component.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                if (field.get(display) != shown) continue;
                // The description is replaced in place on the server's loaded advancement, and the
                // method returns after the first match. If no field matches, the loop ends without
                // logging anything.
                field.set(display, description);
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("Could not write the place into advancement {}", id, e);
        }
    }
}
