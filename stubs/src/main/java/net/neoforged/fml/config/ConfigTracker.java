// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml.config;

import java.nio.file.Path;

/** The loader's tracker of every mod's configs: loads and unloads those of one type. */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private ConfigTracker() {
    }

    public void loadConfigs(ModConfig.Type type, Path configBasePath) {
        ModConfig.loadConfigs(type, configBasePath);
    }

    public void unloadConfigs(ModConfig.Type type) {
        ModConfig.unloadConfigs(type);
    }
}
