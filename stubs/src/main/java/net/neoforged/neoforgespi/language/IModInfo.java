// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforgespi.language;

/** What the loader read about a mod from its mods.toml. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getVersion();
}
