// Part of the stand-in for the game.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** A count of one item with its data components (the item's defaults plus this stack's own changes). */
public final class ItemStack implements DataComponentHolder {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    @Nullable
    private final Item item;
    private int count;
    /** This stack's changes to the item's default components; a null value removes a default. */
    private final Map<DataComponentType<?>, Optional<?>> patch;
    @Nullable
    private Entity entityRepresentation;

    private ItemStack(Void unused) {
        this.item = null;
        this.patch = new IdentityHashMap<>();
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, new IdentityHashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Optional<?>> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public Holder<Item> getItemHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    /** Takes up to {@code amount} off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    /** Uses up {@code amount} of the stack, unless the entity is a player in creative mode. */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity == null || !(entity instanceof Player player && player.getAbilities().instabuild)) shrink(amount);
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        return new ItemStack(item, count, new IdentityHashMap<>(patch));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack transmuteCopy(ItemLike newItem, int count) {
        if (isEmpty()) return EMPTY;
        return new ItemStack(newItem.asItem(), count, new IdentityHashMap<>(patch));
    }

    public boolean is(Item item) { return getItem() == item; }

    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }

    public boolean is(Holder<Item> item) { return getItem() == item.value(); }

    public boolean is(Predicate<Holder<Item>> predicate) { return predicate.test(getItemHolder()); }

    public boolean is(net.minecraft.core.HolderSet<Item> items) { return items.contains(getItemHolder()); }

    // Data components

    @Override
    public DataComponentMap getComponents() {
        if (isEmpty()) return DataComponentMap.EMPTY;
        DataComponentMap.Builder builder = DataComponentMap.builder().addAll(item.components());
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) setRaw(builder, e.getKey(), e.getValue().orElse(null));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void setRaw(DataComponentMap.Builder builder, DataComponentType<T> type, @Nullable Object value) {
        builder.set(type, (T) value);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<?> own = patch.get(type);
        if (own != null) return (T) own.orElse(null);
        return item.components().get(type);
    }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked")
        T old = (T) get((DataComponentType<?>) type);
        Object fallback = item.components().get((DataComponentType<?>) type);
        if (Objects.equals(value, fallback)) patch.remove(type);
        else patch.put(type, Optional.ofNullable(value));
        return old;
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        set((DataComponentType<? super T>) (DataComponentType<?>) type, null);
        return old;
    }

    public <T> T update(DataComponentType<T> type, T fallback, java.util.function.UnaryOperator<T> updater) {
        T value = updater.apply(getOrDefault(type, fallback));
        set(type, value);
        return value;
    }

    public void applyComponents(DataComponentMap components) {
        for (DataComponentType<?> type : components.keySet()) setRaw(type, components.get(type));
    }

    @SuppressWarnings("unchecked")
    private <T> void setRaw(DataComponentType<T> type, Object value) { set(type, (T) value); }

    // Comparison

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.getComponents().equals(b.getComponents());
    }

    // Properties the components give

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE); }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }

    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    /** Wears the stack by {@code amount}; when it wears out it is used up and {@code onBreak} is told. */
    public void hurtAndBreak(int amount, ServerLevel level, @Nullable ServerPlayer player, Consumer<Item> onBreak) {
        if (!isDamageableItem()) return;
        if (player != null && player.getAbilities().instabuild) return;
        if (amount <= 0) return;
        // The amount is added as given, while the game first lets enchantments such as Unbreaking
        // reduce it and reports the durability change for a player.
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (entity.level() instanceof ServerLevel level) {
            // The break callback does nothing here, while the game has the entity handle the
            // broken item in that slot, with its break sound and particles.
            hurtAndBreak(amount, level, entity instanceof ServerPlayer player ? player : null, item -> { });
        }
    }

    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return getItem().getDestroySpeed(this, state); }

    public int getEntityLifespan(Level level) { return getItem().getEntityLifespan(this, level); }

    public Rarity getRarity() { return getOrDefault(DataComponents.RARITY, Rarity.COMMON); }

    public boolean hasFoil() { return getItem().isFoil(this); }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    /** The lines of the stack's tooltip: its name and what its item adds, then the loader's tooltip event, whose listeners change them. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        // Only the plain name, the item's lines and the event make up the tooltip here. The game
        // also colours the name by rarity, adds lines from components such as enchantments, lore
        // and attribute modifiers, and lets a hidden-tooltip component empty the list.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        net.neoforged.neoforge.event.EventHooks.onItemTooltip(this, player, lines, flag, context);
        return lines;
    }

    public ItemStack getCraftingRemainingItem() { return getItem().getCraftingRemainingItem(this); }

    public boolean hasCraftingRemainingItem() { return !getCraftingRemainingItem().isEmpty(); }

    /** Ticks of fuel this stack gives in a furnace of the given recipe type. */
    public int getBurnTime(@Nullable RecipeType<?> recipeType) { return getItem().getBurnTime(this, recipeType); }

    @Nullable
    public <T> T getCapability(net.neoforged.neoforge.capabilities.ItemCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    // Use, called by the player's actions

    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, target, hand);
    }

    @Nullable
    public Entity getEntityRepresentation() { return entityRepresentation; }

    public void setEntityRepresentation(@Nullable Entity entity) { this.entityRepresentation = entity; }

    // Saving: {id, count, components} with each changed component under its id

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = prefix instanceof CompoundTag compound ? compound : new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag components = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            if (id == null || e.getKey().codec() == null) continue;
            if (e.getValue().isEmpty()) {
                components.put("!" + id, new CompoundTag());
            } else {
                // Components are encoded with plain NbtOps and the registries argument is unused.
                // A component that fails to encode is left out silently, whereas the game's save
                // throws on a failed encode.
                Tag encoded = encode(e.getKey(), e.getValue().get());
                if (encoded != null) components.put(id.toString(), encoded);
            }
        }
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static <T> Tag encode(DataComponentType<T> type, Object value) {
        Codec<T> codec = type.codec();
        return codec == null ? null : codec.encodeStart(NbtOps.INSTANCE, (T) value).result().orElse(null);
    }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag()); }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        // Any count is taken here, and a component that fails to decode is skipped, whereas the
        // game's codec rejects counts outside 1 to 99 and fails the whole stack on a bad
        // component.
        int count = compound.contains("count") ? compound.getInt("count") : compound.contains("Count") ? compound.getByte("Count") : 1;
        ItemStack stack = new ItemStack(item, count);
        if (stack.isEmpty()) return Optional.empty();
        CompoundTag components = compound.getCompound("components");
        for (String key : components.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (type == null) continue;
            if (removed) stack.patch.put(type, Optional.empty());
            else decode(type, components.get(key)).ifPresent(value -> stack.patch.put(type, Optional.of(value)));
        }
        return Optional.of(stack);
    }

    private static <T> Optional<T> decode(DataComponentType<T> type, Tag tag) {
        Codec<T> codec = type.codec();
        return codec == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, tag).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
