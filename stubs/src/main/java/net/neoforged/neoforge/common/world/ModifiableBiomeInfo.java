// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.world;

public class ModifiableBiomeInfo {
    public static class BiomeInfo {
        public static class Builder {
        }
    }
}
