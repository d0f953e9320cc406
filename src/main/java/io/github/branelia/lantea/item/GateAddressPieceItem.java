package io.github.branelia.lantea.item;

import io.github.branelia.lantea.chat.AddressComponents;
import io.github.branelia.lantea.chat.AddressTiles;
import io.github.branelia.lantea.core.galaxy.Planets;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.server.journey.JourneyAdvancements;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A third of a planet's gate address. The server writes this piece's two glyphs onto it
 * ({@link #inventoryTick}); three pieces of one planet craft into an address card
 * ({@link GateAddressJoinRecipe}).
 */
public class GateAddressPieceItem extends Item {
    /** Planets that have address pieces. */
    public static final List<String> WORLDS = List.of("praclarush");

    /**
     * Three pieces of two glyphs each cover the six symbols before any galaxy symbol.
     */
    public static final int PIECES = 3;

    /** The planet, as a namespaced id. */
    private static final String KEY_PLANET = "Planet";
    /** Which third of the address, 1 to {@link #PIECES}. */
    private static final String KEY_PIECE = "Piece";
    /** This piece's glyphs, written by the server. */
    private static final String KEY_GLYPHS = "Glyphs";
    /** The id of the glyph set {@link #KEY_GLYPHS} belong to. */
    private static final String KEY_GLYPH_SET = "GlyphSet";

    public GateAddressPieceItem(Item.Properties properties) {
        super(properties);
    }

    /** A piece of the given planet's address. */
    public static ItemStack of(Item part, String planet, int piece) {
        ItemStack stack = new ItemStack(part);
        ItemData.update(stack, tag -> {
            tag.putString(KEY_PLANET, Planets.id(planet));
            tag.putInt(KEY_PIECE, piece);
        });
        return stack;
    }

    /** The piece's position, or 0 if missing or out of range. */
    public static int piece(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        int piece = tag == null ? 0 : tag.getInt(KEY_PIECE);
        // 0 stands for "no valid piece" everywhere this is read.
        return piece >= 1 && piece <= PIECES ? piece : 0;
    }

    /** The same model value as the card, see {@link GateAddressItem#world}. */
    public static float world(ItemStack stack) {
        return GateAddressItem.world(stack);
    }

    /** The piece's position in tenths, as a model value. */
    public static float pieceStep(ItemStack stack) {
        // For example, piece 2 gives 0.2, and an invalid piece gives 0.
        return piece(stack) / 10f;
    }

    /** Named after its planet and position. */
    @Override
    public Component getName(ItemStack stack) {
        Optional<String> planet = GateAddressItem.planet(stack);
        int piece = piece(stack);
        // Without a planet or a valid position, the plain item name is used.
        if (planet.isEmpty() || piece == 0) {
            return super.getName(stack);
        }
        String world = planet.get().substring(planet.get().indexOf(':') + 1);
        return Component.translatable(
                "item.lantea.gate_address_piece.named", Component.translatable("lantea.planet." + world), piece);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (entity instanceof ServerPlayer player && (level.getGameTime() + slot) % 20 == 0) {
            JourneyAdvancements.held(player, stack);
        }
        if (!(level instanceof ServerLevel server)
                || (level.getGameTime() + slot) % 20 != 0 && glyphs(stack).length > 0) {
            return;
        }
        // Once a second, or right away while no glyphs are stored: write this piece's two
        // symbols of the planet's address and their glyph set, or clear them if there is none.
        int piece = piece(stack);
        // An invalid position never looks the address up.
        Optional<GateAddress> address = piece == 0
                ? Optional.<GateAddress>empty()
                : GateAddressItem.planet(stack)
                        .flatMap(planet -> GateAddressItem.written(server, planet));
        // Piece p takes symbols 2(p-1) and 2p-1, so piece 1 gets symbols 0 and 1 and piece 3 gets
        // 4 and 5. A seventh galaxy symbol goes on no piece.
        int[] current = address.map(a -> a.symbols().subList(2 * (piece - 1), 2 * piece).stream()
                        .mapToInt(Integer::intValue)
                        .toArray())
                .orElse(new int[0]);
        String set = address.map(a -> a.glyphSet().id()).orElse("");
        CompoundTag tag = ItemData.tag(stack);
        // Missing keys read as an empty array and an empty string, so an unwritten piece with no
        // address also returns here.
        if (tag != null && Arrays.equals(current, tag.getIntArray(KEY_GLYPHS)) && set.equals(tag.getString(KEY_GLYPH_SET))) {
            return;
        }
        ItemData.update(stack, t -> {
            // Glyphs and glyph set are always written or removed together.
            if (current.length > 0) {
                t.putIntArray(KEY_GLYPHS, current);
                t.putString(KEY_GLYPH_SET, set);
            } else {
                t.remove(KEY_GLYPHS);
                t.remove(KEY_GLYPH_SET);
            }
        });
    }

    private static int[] glyphs(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        return tag == null ? new int[0] : tag.getIntArray(KEY_GLYPHS);
    }

    /** A hint, then the piece's glyphs as text when the tile image is not in use. */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("lantea.gate_address_piece.hint").withStyle(ChatFormatting.GRAY));
        Optional<AddressTiles.Row> piece = shown(stack);
        // The hint always shows, but the glyph text shows only when the tile image is off.
        if (piece.isPresent() && !AddressComponents.numbersShown()) {
            tooltip.add(AddressComponents.glyphs(piece.get().glyphs(), piece.get().symbols())
                    .withStyle(style -> style.withColor(0x8ADCE8)));
        }
    }

    /** A single tile row when numbers are shown. */
    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        return AddressComponents.numbersShown()
                ? shown(stack).map(row -> new AddressTiles(Optional.empty(), List.of(row)))
                : Optional.empty();
    }

    /** The stored glyphs as a row, if there are glyphs and a known glyph set. */
    private static Optional<AddressTiles.Row> shown(ItemStack stack) {
        int[] glyphs = glyphs(stack);
        CompoundTag tag = ItemData.tag(stack);
        // An unknown set id shows nothing, even when glyphs are stored.
        Optional<GlyphSet> set = tag == null ? Optional.empty() : GlyphSet.byId(tag.getString(KEY_GLYPH_SET));
        return glyphs.length == 0 || set.isEmpty()
                ? Optional.empty()
                : Optional.of(new AddressTiles.Row(
                        Component.empty(), set.get(),
                        Arrays.stream(glyphs).boxed().toList()));
    }

    /** A dropped piece never despawns. */
    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        // Integer.MAX_VALUE ticks is in effect forever.
        return Integer.MAX_VALUE;
    }
}
