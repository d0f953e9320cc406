// Part of the stand-in for the game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * Keeps a name, format and maps only: the provider is ignored and apply, clear and close are
 * empty, whereas the game loads, compiles and binds the shader.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, AbstractUniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = String.valueOf(location);
        this.vertexFormat = format;
    }

    public ShaderInstance(ResourceProvider provider, String name, VertexFormat format) throws IOException {
        this.name = name;
        this.vertexFormat = format;
    }

    public AbstractUniform safeGetUniform(String uniform) {
        return uniforms.computeIfAbsent(uniform, key -> new AbstractUniform());
    }

    public AbstractUniform getUniform(String uniform) {
        return uniforms.get(uniform);
    }

    public void setSampler(String sampler, Object texture) {
        samplers.put(sampler, texture);
    }

    public String getName() {
        return name;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
