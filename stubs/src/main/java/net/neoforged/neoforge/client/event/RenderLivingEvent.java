// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
