// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
    public static class Key {
    }
    public static class MouseButton {
        public static class Pre {
        }
    }
    public static class MouseScrollingEvent {
    }
}
