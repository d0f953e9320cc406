// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
