package io.github.branelia.lantea.client.jumper;

import com.mojang.blaze3d.platform.NativeImage;

import io.github.branelia.lantea.client.ChairDroneControls;
import io.github.branelia.lantea.client.DroneSight;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The jumper's reticle and its aim line.
 */
public final class JumperSight implements ResourceManagerReloadListener {

    /**
     * Reticle texels as (x, y, colour) triples. Null means they are read again at the next draw.
     */
    private static int[] points;
    private static int size;

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        // A reload drops the cached texels so a changed reticle texture is picked up.
        points = null;
    }

    /** The shared reticle, centred on the chase view's sight. */
    static void draw(GuiGraphics graphics) {
        if (points == null) {
            read();
        }
        // The texture's width is used to centre on both axes.
        int left = graphics.guiWidth() / 2 - size / 2;
        int top = JumperChaseCamera.sightY(graphics.guiHeight()) - size / 2;
        for (int i = 0; i < points.length; i += 3) {
            int x = left + points[i];
            int y = top + points[i + 1];
            graphics.fill(x, y, x + 1, y + 1, points[i + 2]);
        }
    }

    /** The aim: from a detached camera, tilted up to the rider's own line; otherwise the camera's own line. */
    public static DroneSight.Line line(Camera camera, LocalPlayer pilot, float partialTick) {
        if (!camera.isInitialized() || camera.getEntity() != pilot || !camera.isDetached()) {
            return DroneSight.Line.ofCamera(camera, pilot, partialTick);
        }
        // The chase camera looks DOWN degrees below the rider's own line, so the aim is pitched DOWN
        // degrees above the camera (a positive pitch looks down). It is clamped to straight up or down.
        float aim = Mth.clamp(camera.getXRot() - JumperChaseCamera.DOWN, -90.0F, 90.0F);
        return new DroneSight.Line(camera.getPosition(),
            Vec3.directionFromRotation(aim, camera.getYRot()),
            pilot.getEyePosition(partialTick));
    }

    private static void read() {
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(ChairDroneControls.RETICLE);
             NativeImage reticle = NativeImage.read(in)) {
            // Opaque texels as (x, y, colour) triples, the colour swapped from ABGR to ARGB.
            int[] drawn = new int[reticle.getWidth() * reticle.getHeight() * 3];
            int n = 0;
            for (int y = 0; y < reticle.getHeight(); y++) {
                for (int x = 0; x < reticle.getWidth(); x++) {
                    int pixel = reticle.getPixelRGBA(x, y);
                    // Any texel with nonzero alpha is drawn.
                    if (pixel >>> 24 != 0) {
                        drawn[n++] = x;
                        drawn[n++] = y;
                        // Red and blue trade places. For example, 0xFF0000FF becomes 0xFFFF0000.
                        drawn[n++] = pixel & 0xFF00FF00 | pixel >> 16 & 0xFF | (pixel & 0xFF) << 16;
                    }
                }
            }
            points = Arrays.copyOf(drawn, n);
            size = reticle.getWidth();
        } catch (IOException e) {
            // An unreadable texture draws nothing, and it is not retried until the next reload.
            points = new int[0];
            size = 0;
        }
    }
}
