// Part of the stand-in for the game.
package net.minecraft.client.renderer;

public class RenderType {
    public static class CompositeState {
        public static class CompositeStateBuilder {
        }
    }
}
