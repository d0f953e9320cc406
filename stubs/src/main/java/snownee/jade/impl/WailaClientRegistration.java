// Part of the stand-in for the mod Jade.
package snownee.jade.impl;

import net.minecraft.world.level.block.Block;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.impl.config.PluginConfig;

import java.util.ArrayList;
import java.util.List;

/** The tooltip providers the plugins registered, and the tooltip they give for a looked-at block. */
public final class WailaClientRegistration implements IWailaClientRegistration {
    public static final WailaClientRegistration INSTANCE = new WailaClientRegistration();

    public record Entry(IComponentProvider<BlockAccessor> provider, Class<? extends Block> target) {
    }

    private final List<Entry> blockComponentProviders = new ArrayList<>();

    @Override
    public synchronized void registerBlockComponent(IComponentProvider<BlockAccessor> provider, Class<? extends Block> blockClass) {
        blockComponentProviders.add(new Entry(provider, blockClass));
    }

    @Override
    public BlockAccessor.Builder blockAccessor() { return new BlockAccessorImpl.Builder(); }

    public synchronized List<Entry> blockComponentProviders() { return List.copyOf(blockComponentProviders); }

    public ITooltip tooltip(BlockAccessor accessor) { return tooltip(accessor, PluginConfig.INSTANCE); }

    /** Asks every switched-on provider registered for the block's class for its lines. */
    public ITooltip tooltip(BlockAccessor accessor, IPluginConfig config) {
        Tooltip tooltip = new Tooltip();
        // Providers run in registration order here, while Jade sorts them by priority, so
        // getDefaultPriority has no effect in this stub.
        for (Entry entry : blockComponentProviders()) {
            if (!entry.target().isInstance(accessor.getBlock())) continue;
            if (!entry.provider().isRequired() && !config.get(entry.provider().getUid())) continue;
            entry.provider().appendTooltip(tooltip, accessor, config);
        }
        return tooltip;
    }

    public synchronized void clear() { blockComponentProviders.clear(); }
}
