// Part of the stand-in for the mod Jade.
package snownee.jade.impl.config;

import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.config.IPluginConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The on/off switch of every provider by its id; a provider not switched is on. */
public final class PluginConfig implements IPluginConfig {
    public static final PluginConfig INSTANCE = new PluginConfig();

    private final Map<ResourceLocation, Boolean> values = new ConcurrentHashMap<>();

    @Override
    public boolean get(ResourceLocation key) { return values.getOrDefault(key, true); }

    public void set(ResourceLocation key, boolean value) { values.put(key, value); }
}
