// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml.loading;

/** The loader's own settings. */
public class FMLConfig {
    private static String defaultConfigPath = "defaultconfigs";

    private FMLConfig() {
    }

    /** Where, below the game directory, default server configs for new worlds are kept. */
    public static String defaultConfigPath() { return defaultConfigPath; }

    public static void setDefaultConfigPath(String path) { defaultConfigPath = path; }
}
