// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(Set.of());
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public static ChunkRenderTypeSet all() {
        return of(RenderType.chunkBufferLayers());
    }

    public static ChunkRenderTypeSet of(RenderType... renderTypes) {
        return of(List.of(renderTypes));
    }

    public static ChunkRenderTypeSet of(Collection<RenderType> renderTypes) {
        if (renderTypes.isEmpty()) return NONE;
        Set<RenderType> kept = new LinkedHashSet<>();
        for (RenderType type : RenderType.chunkBufferLayers()) if (renderTypes.contains(type)) kept.add(type);
        if (kept.size() != renderTypes.stream().distinct().count())
            throw new IllegalArgumentException("Attempted to create chunk render type set with a non-chunk render type");
        return new ChunkRenderTypeSet(kept);
    }

    public static ChunkRenderTypeSet union(ChunkRenderTypeSet... sets) {
        return union(List.of(sets));
    }

    public static ChunkRenderTypeSet union(Collection<ChunkRenderTypeSet> sets) {
        List<RenderType> all = new ArrayList<>();
        for (ChunkRenderTypeSet set : sets) all.addAll(set.types);
        return of(all);
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean contains(RenderType renderType) {
        return types.contains(renderType);
    }

    public List<RenderType> asList() {
        return List.copyOf(types);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
