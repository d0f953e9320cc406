// Part of the stand-in for the game.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** A kind of item; stacks of it carry its default components. The player's actions call use, useOn and inventoryTick. */
public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    public static final int MAX_BAR_WIDTH = 13;

    private final DataComponentMap components;
    @Nullable
    private final Item craftingRemainingItem;
    @Nullable
    private String descriptionId;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    public DataComponentMap components() { return components; }

    public int getDefaultMaxStackSize() { return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    @Override
    public Item asItem() { return this; }

    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }

    // What the player's actions call

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    /**
     * This always passes here, and getUseDuration and finishUsingItem ignore the food component,
     * so food cannot be eaten, unlike the game.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        return stack;
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeCharged) {
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 0;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }

    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public boolean mineBlock(ItemStack stack, Level level, BlockState state, net.minecraft.core.BlockPos pos, LivingEntity miner) {
        return false;
    }

    /**
     * This and isCorrectToolForDrops ignore the tool component here, giving 1 and false for every
     * block, whereas the game reads mining speed and correct drops from it.
     */
    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1.0F; }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }

    public void onCraftedBy(ItemStack stack, Level level, Player player) {
    }

    // Looks

    public String getDescriptionId() { return getOrCreateDescriptionId(); }

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getResourceKey(this).map(net.minecraft.resources.ResourceKey::location).orElse(null);
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public MutableComponent getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) {
        Component name = stack.get(DataComponents.ITEM_NAME);
        return name != null ? name : Component.translatable(getDescriptionId(stack));
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) { return Optional.empty(); }

    /**
     * Only the glint override is read, so an enchanted stack without it shows no glint, unlike the
     * game.
     */
    public boolean isFoil(ItemStack stack) { return stack.getOrDefault(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false); }

    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }

    public int getBarWidth(ItemStack stack) {
        return stack.getMaxDamage() == 0 ? MAX_BAR_WIDTH : Math.round(MAX_BAR_WIDTH - stack.getDamageValue() * (float) MAX_BAR_WIDTH / stack.getMaxDamage());
    }

    public int getBarColor(ItemStack stack) {
        float f = stack.getMaxDamage() == 0 ? 1.0F : Math.max(0.0F, (stack.getMaxDamage() - (float) stack.getDamageValue()) / stack.getMaxDamage());
        return java.awt.Color.HSBtoRGB(f / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    // Remainders and the loader's additions

    @Nullable
    public final Item getCraftingRemainingItem() { return craftingRemainingItem; }

    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem);
    }

    public boolean hasCraftingRemainingItem(ItemStack stack) { return !getCraftingRemainingItem(stack).isEmpty(); }

    /**
     * Fuel comes from the fixed table below, and any other item, including each one outside the
     * minecraft namespace, burns 0 here, whereas the game takes fuel values from data.
     */
    public int getBurnTime(ItemStack stack, @Nullable RecipeType<?> recipeType) { return FuelValues.burnTime(stack); }

    public int getEntityLifespan(ItemStack stack, Level level) { return 6000; }

    /**
     * This is always true here, so fire-resistant items are hurt by fire too, unlike the game.
     */
    public boolean canBeHurtBy(ItemStack stack, DamageSource source) { return true; }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getResourceKey(this).map(key -> key.location().toString()).orElse(getClass().getSimpleName());
    }

    /** What a tooltip is drawn with: the registries, the tick rate and the map data. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        @Nullable
        default HolderLookup.Provider registries() { return null; }

        default float tickRate() { return 20.0F; }

        @Nullable
        default MapItemSavedData mapData(MapId id) { return null; }

        static TooltipContext of(@Nullable Level level) {
            if (level == null) return EMPTY;
            // The tick rate stays at the default 20 here rather than the level's tick rate, as in
            // the game.
            return new TooltipContext() {
                @Override
                public HolderLookup.Provider registries() { return level.registryAccess(); }

                @Override
                public MapItemSavedData mapData(MapId id) { return net.minecraft.world.item.MapItem.getSavedData(id, level); }
            };
        }

        static TooltipContext of(HolderLookup.Provider registries) {
            return new TooltipContext() {
                @Override
                public HolderLookup.Provider registries() { return registries; }
            };
        }
    }

    /** The settings an item is made with, kept as its default components. */
    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder();
        @Nullable
        Item craftingRemainingItem;

        /**
         * Only these two defaults are set here. The game also gives every item empty lore and
         * enchantments, zero repair cost and default attribute modifiers, and refuses to build an
         * item that is both damageable and stackable.
         */
        public Properties() {
            components.set(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
            components.set(DataComponents.RARITY, Rarity.COMMON);
        }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }

        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties craftRemainder(Item item) { craftingRemainingItem = item; return this; }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        public Properties fireResistant() { return component(DataComponents.FIRE_RESISTANT, net.minecraft.util.Unit.INSTANCE); }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        DataComponentMap buildComponents() { return components.build(); }
    }

    /** Plain furnace fuel values for the fuels a furnace would take. */
    private static final class FuelValues {
        static int burnTime(ItemStack stack) {
            if (stack.isEmpty()) return 0;
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (id == null || !"minecraft".equals(id.getNamespace())) return 0;
            String path = id.getPath();
            if (path.equals("lava_bucket")) return 20000;
            if (path.equals("coal_block")) return 16000;
            if (path.equals("blaze_rod")) return 2400;
            if (path.equals("coal") || path.equals("charcoal")) return 1600;
            if (path.endsWith("_log") || path.endsWith("_planks") || path.endsWith("_wood")) return 300;
            if (path.equals("stick")) return 100;
            return 0;
        }
    }
}
