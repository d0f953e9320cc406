// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml.event.config;

public class ModConfigEvent {
    public static class Loading {
    }
    public static class Reloading {
    }
    public static class Unloading {
    }
}
