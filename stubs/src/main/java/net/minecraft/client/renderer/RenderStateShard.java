// Part of the stand-in for the game.
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static class ShaderStateShard {
    }
    public static class TextureStateShard {
    }
    public static class TransparencyStateShard {
    }
}
