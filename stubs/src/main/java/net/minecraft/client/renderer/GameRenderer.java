// Part of the stand-in for the game.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer implements AutoCloseable {
    private static final Map<String, ShaderInstance> SHADERS = new HashMap<>();
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private float renderDistance;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public float getRenderDistance() {
        renderDistance = minecraft.options == null ? 192.0F : minecraft.options.getEffectiveRenderDistance() * 16.0F;
        return renderDistance;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public static ShaderInstance getPositionShader() {
        return SHADERS.get("position");
    }

    public static ShaderInstance getPositionColorShader() {
        return SHADERS.get("position_color");
    }

    public static ShaderInstance getPositionTexShader() {
        return SHADERS.get("position_tex");
    }

    public static ShaderInstance getPositionTexColorShader() {
        return SHADERS.get("position_tex_color");
    }

    public static ShaderInstance getRendertypeLinesShader() {
        return SHADERS.get("rendertype_lines");
    }

    @Override
    public void close() {
    }
}
