// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Post {
        }
    }
    public static class MouseButtonPressed {
        public static class Pre {
        }
    }
    public static class Opening {
    }
    public static class Render {
        public static class Pre {
        }
    }
}
