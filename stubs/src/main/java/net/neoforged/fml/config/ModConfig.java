// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml.config;

public class ModConfig {
    public static class Type {
    }
}
