// Part of the stand-in for the mod Jade.
package snownee.jade.impl;

import net.minecraft.nbt.CompoundTag;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaCommonRegistration;

import java.util.ArrayList;
import java.util.List;

/** The server-side providers the plugins registered, and the server data they write for a looked-at block. */
public final class WailaCommonRegistration implements IWailaCommonRegistration {
    public static final WailaCommonRegistration INSTANCE = new WailaCommonRegistration();

    public record Entry(IServerDataProvider<BlockAccessor> provider, Class<?> target) {
    }

    private final List<Entry> blockDataProviders = new ArrayList<>();

    @Override
    public synchronized void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<?> blockOrBlockEntityClass) {
        blockDataProviders.add(new Entry(provider, blockOrBlockEntityClass));
    }

    public synchronized List<Entry> blockDataProviders() { return List.copyOf(blockDataProviders); }

    /** Runs every provider registered for the block or its block entity; what they write lands in the accessor's server data. */
    public CompoundTag appendServerData(BlockAccessor accessor) {
        CompoundTag data = accessor.getServerData();
        for (Entry entry : blockDataProviders()) {
            if (!(entry.target().isInstance(accessor.getBlock()) || entry.target().isInstance(accessor.getBlockEntity()))) continue;
            if (entry.provider().shouldRequestData(accessor)) entry.provider().appendServerData(data, accessor);
        }
        return data;
    }

    public synchronized void clear() { blockDataProviders.clear(); }
}
