package io.github.branelia.lantea.server.brotherhood;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.brotherhood.MuralMap;
import io.github.branelia.lantea.core.sudaria.DaganRole;
import io.github.branelia.lantea.item.BrotherhoodMapPieceItem;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * <b>The map pieces sold by Lirra and Sanna.</b>
 *
 * <p>Each of the two traders keeps one loose piece of the {@link MuralMap} and sells it
 * for the price set in the config. Once a piece is bought its offer is sold out until
 * the piece is lost and returns home.</p>
 */
public final class PieceTrades {
    private static final String TRADED = "TradedPieces";

    private PieceTrades() {
    }

    /** The piece the given trader keeps, or {@code -1} for any other role. */
    public static int piece(ServerLevel sudaria, DaganRole role) {
        // Lirra keeps loose piece 5 and Sanna loose piece 6. These match the k ≥ 5 trader branch
        // in LostPieces.
        int index = role == DaganRole.LIRRA ? 0 : role == DaganRole.SANNA ? 1 : -1;
        if (index < 0) {
            return -1;
        }
        return MuralMap.of(sudaria.getSeed()).loose().get(5 + index);
    }

    /** The trader's offer for his piece — sold out once bought, empty for other roles. */
    public static Optional<MerchantOffer> offer(ServerLevel sudaria, DaganRole role) {
        int piece = piece(sudaria, role);
        if (piece < 0) {
            return Optional.empty();
        }
        MuralMap map = MuralMap.of(sudaria.getSeed());
        ItemStack result = BrotherhoodMapPieceItem.of(LanteaItems.BROTHERHOOD_MAP_PIECE.get(),
                piece, map.piece(piece).lines());
        // Here any role but Lirra is Sanna, since other roles already returned.
        Price price = role == DaganRole.LIRRA
                ? Price.parse(LanteaConfig.lirraPrice(), LanteaConfig.lirraCount())
                : Price.parse(LanteaConfig.sannaPrice(), LanteaConfig.sannaCount());
        boolean out = out(PlanetSites.of(sudaria), piece);
        // uses equal to maxUses (1) marks the offer sold out; 0 leaves it open.
        return Optional.of(new PieceOffer(price, result, out ? 1 : 0, piece));
    }

    /** Record the trade: that piece is sold out until it returns home. */
    public static void traded(ServerLevel sudaria, int piece) {
        PlanetSites sites = PlanetSites.of(sudaria);
        // A piece already marked as sold is not added twice.
        if (out(sites, piece)) {
            return;
        }
        int[] traded = sites.places().getIntArray(TRADED);
        int[] more = Arrays.copyOf(traded, traded.length + 1);
        more[traded.length] = piece;
        sites.places().putIntArray(TRADED, more);
        sites.setDirty();
    }

    /** Re-open the trade for that piece (a lost piece returning home). */
    public static void back(ServerLevel sudaria, int piece) {
        PlanetSites sites = PlanetSites.of(sudaria);
        int[] traded = sites.places().getIntArray(TRADED);
        // Removes every entry for the piece, so the offer opens again.
        sites.places().putIntArray(TRADED, Arrays.stream(traded).filter(p -> p != piece).toArray());
        sites.setDirty();
    }

    private static boolean out(PlanetSites sites, int piece) {
        return Arrays.stream(sites.places().getIntArray(TRADED)).anyMatch(p -> p == piece);
    }

    /**
     * The price: a named item, an item tag ({@code #namespace:path}), or, when neither
     * resolves, any food.
     */
    record Price(Optional<TagKey<Item>> tag, Optional<Item> item, int count) {
        static Price parse(String id, int count) {
            id = id.trim();
            // A "#" prefix names a tag. An unparsable name gives an empty tag, and the price then
            // falls back to any food.
            if (id.startsWith("#")) {
                ResourceLocation name = ResourceLocation.tryParse(id.substring(1));
                return new Price(Optional.ofNullable(name).map(n -> TagKey.create(Registries.ITEM, n)),
                        Optional.empty(), count);
            }
            ResourceLocation name = ResourceLocation.tryParse(id);
            Optional<Item> item = name == null ? Optional.empty()
                    : BuiltInRegistries.ITEM.getOptional(name).filter(i -> i != Items.AIR);
            return new Price(Optional.empty(), item, count);
        }

        /** Does the price resolve to an item or to a non-empty tag? */
        private boolean known() {
            if (item.isPresent()) {
                return true;
            }
            // A missing or empty tag does not count as known.
            return tag.flatMap(BuiltInRegistries.ITEM::getTag)
                    .map(set -> set.size() > 0)
                    .orElse(false);
        }

        boolean accepts(ItemStack stack) {
            if (stack.isEmpty()) {
                return false;
            }
            if (!known()) {
                // An unresolved price is paid with any food of the required count.
                return stack.has(DataComponents.FOOD);
            }
            // When known and no item is set, the tag is present, so orElseThrow cannot fail here.
            return item.map(stack::is).orElseGet(() -> stack.is(tag.orElseThrow()));
        }

        /** The item shown in the GUI: the named item, bread if the tag holds it, else the tag's first item, else bread. */
        Item shown() {
            if (item.isPresent()) {
                return item.get();
            }
            if (known()) {
                HolderSet.Named<Item> set = BuiltInRegistries.ITEM.getTag(tag.orElseThrow()).orElseThrow();
                for (Holder<Item> holder : set) {
                    if (holder.value() == Items.BREAD) {
                        return Items.BREAD;
                    }
                }
                // Falls back to the tag's first entry; the set is non-empty because known()
                // checked it.
                return set.get(0).value();
            }
            return Items.BREAD;
        }
    }

    /** A one-use offer for a map piece, checked against the configured price. */
    static final class PieceOffer extends MerchantOffer {
        private final Price price;
        private final int piece;

        PieceOffer(Price price, ItemStack result, int uses, int piece) {
            // The ItemCost is only what the GUI shows; payment is checked by satisfiedBy. maxUses
            // is 1, with no experience and no price multiplier.
            super(new ItemCost(price.shown(), price.count()), Optional.empty(), result, uses, 1, 0, 0f);
            this.price = price;
            this.piece = piece;
        }

        int piece() {
            return piece;
        }

        @Override
        public boolean satisfiedBy(ItemStack first, ItemStack second) {
            // The second payment slot must be empty, and the first must hold at least the price
            // count.
            return price.accepts(first) && first.getCount() >= price.count() && second.isEmpty();
        }

        @Override
        public boolean take(ItemStack first, ItemStack second) {
            if (!satisfiedBy(first, second)) {
                return false;
            }
            // Only the price count is taken; any extra stays in the slot.
            first.shrink(price.count());
            return true;
        }
    }
}
