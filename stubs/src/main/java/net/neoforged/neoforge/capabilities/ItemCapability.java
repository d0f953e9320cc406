// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A capability of item stacks; the providers registered for the stack's item are asked in order. */
public final class ItemCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<ResourceLocation, ItemCapability<?, ?>> REGISTRY = new ConcurrentHashMap<>();

    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new IdentityHashMap<>();

    private ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    @SuppressWarnings("unchecked")
    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        ItemCapability<?, ?> cap = REGISTRY.computeIfAbsent(name, n -> new ItemCapability<>(n, typeClass, contextClass));
        if (cap.typeClass() != typeClass || cap.contextClass() != contextClass) throw new IllegalArgumentException("Capability " + name + " already exists with other types");
        return (ItemCapability<T, C>) cap;
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    public static List<ItemCapability<?, ?>> getAll() { return List.copyOf(REGISTRY.values()); }

    synchronized void addProvider(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.computeIfAbsent(item, i -> new ArrayList<>()).add(provider);
    }

    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) return null;
        List<ICapabilityProvider<ItemStack, C, T>> list;
        synchronized (this) {
            list = providers.getOrDefault(stack.getItem(), List.of());
        }
        for (ICapabilityProvider<ItemStack, C, T> provider : list) {
            T found = provider.getCapability(stack, context);
            if (found != null) return found;
        }
        return null;
    }
}
