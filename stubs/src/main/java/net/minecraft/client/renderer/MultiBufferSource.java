// Part of the stand-in for the game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer, new LinkedHashMap<>());
    }

    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixed, ByteBufferBuilder shared) {
        return new BufferSource(shared, fixed);
    }

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();
        protected RenderType lastSharedType;

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            BufferBuilder builder = startedBuilders.get(type);
            if (builder != null && !type.canConsolidateConsecutiveGeometry()) {
                endBatch(type, builder);
                builder = null;
            }
            if (builder != null) return builder;
            if (!fixedBuffers.containsKey(type)) {
                if (lastSharedType != null && lastSharedType != type) endBatch(lastSharedType);
                lastSharedType = type;
            }
            builder = new BufferBuilder(fixedBuffers.getOrDefault(type, sharedBuffer), type.mode(), type.format());
            startedBuilders.put(type, builder);
            return builder;
        }

        public void endLastBatch() {
            if (lastSharedType != null) {
                endBatch(lastSharedType);
                lastSharedType = null;
            }
        }

        public void endBatch() {
            endLastBatch();
            for (RenderType type : fixedBuffers.keySet()) endBatch(type);
            for (RenderType type : java.util.List.copyOf(startedBuilders.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder != null) endBatch(type, builder);
            if (type == lastSharedType) lastSharedType = null;
        }

        private void endBatch(RenderType type, BufferBuilder builder) {
            startedBuilders.remove(type);
            MeshData mesh = builder.build();
            if (mesh != null) {
                type.setupRenderState();
                mesh.close();
                type.clearRenderState();
            }
        }
    }
}
