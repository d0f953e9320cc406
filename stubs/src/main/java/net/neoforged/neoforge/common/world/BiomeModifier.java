// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.world;

public class BiomeModifier {
    public static class Phase {
    }
}
