package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * A {@link VertexConsumer} that asks the real {@link MultiBufferSource} for its buffer again at every
 * vertex, so that a shared buffer finished by another type being drawn in between is replaced rather
 * than written to after it was finished.
 */
public final class LiveBuffer implements VertexConsumer {
    private final MultiBufferSource buffers;
    private final RenderType type;
    private VertexConsumer current;

    private LiveBuffer(MultiBufferSource buffers, RenderType type) {
        this.buffers = buffers;
        this.type = type;
        // Fetched once up front, so the setters have a target even before the first vertex.
        this.current = buffers.getBuffer(type);
    }

    /** This consumer where the type consolidates into a shared buffer, and {@code buffers.getBuffer} where it does not. */
    public static VertexConsumer of(MultiBufferSource buffers, RenderType type) {
        // Types that do not consolidate keep a buffer of their own, so the plain buffer is
        // returned.
        return type.canConsolidateConsecutiveGeometry() ? new LiveBuffer(buffers, type)
                : buffers.getBuffer(type);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Only the start of a vertex fetches the buffer again. The setters that follow must reach
        // the buffer that began this vertex.
        current = buffers.getBuffer(type);
        current.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        current.setColor(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        current.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        current.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        current.setNormal(x, y, z);
        return this;
    }
}
