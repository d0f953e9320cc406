package io.github.branelia.lantea.item;

import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.chat.AddressTiles;
import io.github.branelia.lantea.client.Clipboard;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.galaxy.PlanetAddresses;
import io.github.branelia.lantea.core.galaxy.Planets;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.AddressParseException;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.server.galaxy.GalaxyLoader;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.journey.JourneyAdvancements;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * An address card for one planet. The card stores the planet id; the server fills in and keeps
 * up to date the planet's gate address ({@link #inventoryTick}), and using the card copies the
 * address to the clipboard.
 */
public class GateAddressItem extends Item {
    /** The planet this card is for, as a namespaced id. */
    private static final String KEY_PLANET = "Planet";
    /** The planet's address in {@link AddressCodec} form, written by the server. */
    private static final String KEY_ADDRESS = "Address";

    /** Planets with card models; a card's model value is its index here plus one, in tenths. */
    public static final List<String> WORLDS = List.of(
            "earth",
            "abydos",
            "heliopolis",
            "nox",
            "arkhan",
            "pxy887",
            "praclarush",
            "athos",
            "sudaria");

    public GateAddressItem(Item.Properties properties) {
        super(properties);
    }

    /** An address card for the given planet. */
    public static ItemStack of(Item card, String planet) {
        ItemStack stack = new ItemStack(card);
        ItemData.update(stack, tag -> tag.putString(KEY_PLANET, Planets.id(planet)));
        return stack;
    }

    /** The planet id the card names, if any. */
    public static Optional<String> planet(ItemStack stack) {
        String planet = text(stack, KEY_PLANET);
        return planet.isEmpty() ? Optional.empty() : Optional.of(planet);
    }

    /** The address the server wrote onto the card, if present and parseable. */
    public static Optional<GateAddress> address(ItemStack stack) {
        String written = text(stack, KEY_ADDRESS);
        if (written.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(AddressCodec.parse(written));
        } catch (AddressParseException e) {
            return Optional.empty();
        }
    }

    private static String text(ItemStack stack, String key) {
        CompoundTag tag = ItemData.tag(stack);
        return tag == null ? "" : tag.getString(key);
    }

    /** The card's model value: its planet's index in {@link #WORLDS} plus one, in tenths; 0 for
     *  an unlisted or missing planet. */
    public static float world(ItemStack stack) {
        // The namespace is cut off before the lookup: "x:athos" becomes "athos", index 7, giving
        // (7+1)/10 = 0.8. An id with no colon is used whole.
        int index = planet(stack)
                .map(planet -> WORLDS.indexOf(planet.substring(planet.indexOf(':') + 1)))
                .orElse(-1);
        // The nine listed planets give values from 0.1 to 0.9.
        return index < 0 ? 0 : (index + 1) / 10f;
    }

    /** A card with a planet is named after it. */
    @Override
    public Component getName(ItemStack stack) {
        return planet(stack)
                .<Component>map(planet -> Component.translatable(
                        "item.lantea.gate_address.named",
                        Component.translatable("lantea.planet." + planet.substring(planet.indexOf(':') + 1))))
                .orElseGet(() -> super.getName(stack));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Adding the slot spreads cards in different slots over different ticks. Each slot acts
        // once every 20 ticks.
        if (entity instanceof ServerPlayer player && (level.getGameTime() + slot) % 20 == 0) {
            JourneyAdvancements.held(player, stack);
        }
        // The client never writes. On off ticks a card is skipped unless it has no readable
        // address yet.
        if (!(level instanceof ServerLevel server)
                || (level.getGameTime() + slot) % 20 != 0 && address(stack).isPresent()) {
            return;
        }
        // Once a second, or right away while no address is stored: write the planet's current
        // address onto the card, or remove it if the planet has none.
        Optional<GateAddress> current = planet(stack).flatMap(planet -> written(server, planet));
        // Item data is touched only when the address changed. Both being empty also counts as
        // unchanged.
        if (current.equals(address(stack))) {
            return;
        }
        ItemData.update(stack, tag -> {
            if (current.isPresent()) {
                tag.putString(KEY_ADDRESS, AddressCodec.format(current.get()));
            } else {
                tag.remove(KEY_ADDRESS);
            }
        });
    }

    /** The planet's address for this level's seed and the address config, with the galaxy symbol
     *  appended where one applies. */
    public static Optional<GateAddress> written(ServerLevel level, String planet) {
        // The result depends on the world seed and config, so the same card can carry different
        // addresses in different worlds.
        return written(level.getSeed(), LanteaConfig.planetAddressesRandom(), planet);
    }

    /** The stored address, or else the planet's non-randomised address. */
    private static Optional<GateAddress> shown(ItemStack stack) {
        // Seed 0 and no randomising: this is the tooltip image's fallback before the server has
        // written anything.
        return address(stack).or(() -> planet(stack).flatMap(planet -> written(0, false, planet)));
    }

    private static Optional<GateAddress> written(long seed, boolean randomised, String planet) {
        // This matches the full namespaced id. An unknown planet gives empty.
        for (Planet def : PlanetLoader.all().all()) {
            if (def.id().equals(planet)) {
                return PlanetAddresses.of(def, seed, randomised).map(address -> {
                    OptionalInt galaxy = GalaxyLoader.current().galaxySymbol(def.dimension(), address.glyphSet());
                    // A six-symbol address gets the galaxy symbol as its seventh.
                    if (galaxy.isEmpty() || address.symbols().size() != GateAddress.IN_GALAXY) {
                        // Other lengths, or no galaxy symbol for this dimension and glyph set, are
                        // returned as they are.
                        return address;
                    }
                    // A new list is built, so the planet's own address is not changed.
                    List<Integer> dialled = new ArrayList<>(address.symbols());
                    dialled.add(galaxy.getAsInt());
                    return new GateAddress(address.glyphSet(), dialled);
                });
            }
        }
        return Optional.empty();
    }

    /** Copies the card's address to the clipboard. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Optional<GateAddress> address = address(stack);
        if (address.isEmpty()) {
            // The result is pass, not fail, while nothing is stored yet.
            return InteractionResultHolder.pass(stack);
        }
        // The clipboard only exists on the client.
        if (level.isClientSide()) {
            // The dist check keeps the client-only Clipboard from being reached outside the
            // physical client.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                Clipboard.put(AddressCodec.format(address.get()));
            }
            player.displayClientMessage(Component.translatable("lantea.address_card.copied"), true);
        }
        // This gives success on the client and consume on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /** Shows the address as glyph text when the tile image is not in use. */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Text and tile image are exclusive. The text uses only the stored address, while the
        // image falls back to shown().
        if (AddressComponents.numbersShown()) {
            return;
        }
        address(stack).ifPresent(address -> tooltip.add(AddressComponents.glyphs(address)
                .withStyle(style -> style.withColor(0x8ADCE8))));
    }

    /** Shows the address as tiles when numbers are shown. */
    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        return AddressComponents.numbersShown()
                ? shown(stack).map(AddressTiles::of)
                : Optional.empty();
    }

    /** A dropped card never despawns. */
    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // Integer.MAX_VALUE ticks is in effect forever.
        return Integer.MAX_VALUE;
    }
}
