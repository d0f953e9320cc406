// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

/** A config's layout: it corrects a loaded file and then reads its values from it. */
public interface IConfigSpec {
    boolean isEmpty();

    /** Whether every entry of the config is present and valid. */
    boolean isCorrect(CommentedConfig config);

    /** Puts defaults (with their comments) where entries are missing or invalid; true when it changed something. */
    boolean correct(CommentedConfig config);

    /** Hands the loaded config to the spec, or null when it is unloaded. */
    void acceptConfig(ILoadedConfig config);

    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
