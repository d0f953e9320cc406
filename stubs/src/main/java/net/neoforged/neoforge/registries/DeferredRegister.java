// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.registries;

public class DeferredRegister {
    public static class Blocks {
    }
    public static class Items {
    }
}
