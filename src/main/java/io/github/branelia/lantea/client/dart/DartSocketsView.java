package io.github.branelia.lantea.client.dart;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.dart.DartHullMap;
import io.github.branelia.lantea.core.dart.DartShape;
import io.github.branelia.lantea.core.dart.DartSockets;
import io.github.branelia.lantea.core.dart.DartTendon;
import io.github.branelia.lantea.dart.WraithDart;

import java.io.InputStream;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/**
 * Draws the plugged socket flush with the dart's hull (see {@link DartSockets}), and keeps the
 * hull's triangles read from its model (see {@link DartHullMap}).
 */
final class DartSocketsView {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ResourceLocation HULL = ResourceLocation.fromNamespaceAndPath(
            "lantea", "models/entity/wraith_dart/wraith_dart.obj");
    private static final ResourceLocation RIM = ResourceLocation.fromNamespaceAndPath(
            "lantea", "textures/entity/wraith_dart/socket.png");
    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
            "lantea", "textures/entity/wraith_dart/socket_glow.png");

    /**
     * Filled once by model(). Both patches stay null if the model could not be read or a patch
     * could not be laid.
     */
    private static @Nullable DartSockets.Patch back;
    private static @Nullable DartSockets.Patch belly;
    private static @Nullable float[] triangles;
    private static boolean modelRead;

    private DartSocketsView() {
    }

    /** The hull's triangles, read once; {@code null} if the model could not be read. */
    static @Nullable float[] hull() {
        // The triangles can be set even when a patch failed, so this may return them while draw
        // shows nothing.
        model();
        return triangles;
    }

    /**
     * Draws the plugged socket, if there is one: the rim under the dart's own light, and the glow
     * on top of it at full brightness.
     */
    static void draw(WraithDart dart, float partialTick, PoseStack.Pose pose,
                     MultiBufferSource buffers, int packedLight) {
        int plugged = dart.plugged();
        // A negative port means nothing is plugged. Without the model there is no hull to lay the
        // socket on.
        if (plugged < 0 || !model()) {
            return;
        }
        // Nothing is drawn for the first 16 ticks after plugging in.
        float since = dart.level().getGameTime() - dart.pluggedSeen() + partialTick;
        if (since < 16.0F) {
            return;
        }
        // Any plugged port other than the back one is drawn on the belly.
        boolean onBack = plugged == DartTendon.Port.BACK.ordinal();
        DartSockets.Patch patch = onBack ? back : belly;
        double[] port = onBack ? DartShape.PORT_BACK : DartShape.PORT_BELLY;
        // The rim takes the dart's light. The glow is the same grid drawn again over it at full
        // brightness.
        put(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(RIM)), patch, port, packedLight);
        put(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(GLOW)), patch, port, LightTexture.FULL_BRIGHT);
    }

    /** Lays an 8 by 8 grid of quads over the patch, all facing along the port's normal. */
    private static void put(PoseStack.Pose pose, VertexConsumer out,
                            DartSockets.Patch patch, double[] port, int light) {
        float nx = (float) port[3];
        float ny = (float) port[4];
        float nz = (float) port[5];
        int n = 8;
        // 8 by 8 quads make 256 vertices. Corner indices run 0 to 8, so the patch must answer for
        // all nine.
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < n; k++) {
                corner(pose, out, patch, i, k, nx, ny, nz, light);
                corner(pose, out, patch, i, k + 1, nx, ny, nz, light);
                corner(pose, out, patch, i + 1, k + 1, nx, ny, nz, light);
                corner(pose, out, patch, i + 1, k, nx, ny, nz, light);
            }
        }
    }

    private static void corner(PoseStack.Pose pose, VertexConsumer out,
                               DartSockets.Patch patch, int i, int k, float nx, float ny, float nz,
                               int light) {
        // UVs step by an eighth, so the texture spans the grid once.
        out.addVertex(pose, (float) patch.cornerX(i), (float) patch.cornerY(i, k), (float) patch.cornerZ(k))
                .setColor(255, 255, 255, 255)
                .setUv(i / 8.0F, k / 8.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /** Reads the hull model once; if it is missing or unreadable, the sockets are not drawn. */
    private static boolean model() {
        if (!modelRead) {
            // Set before reading, so a missing or broken model is tried once, not every frame.
            modelRead = true;
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(HULL);
            if (resource.isPresent()) {
                try (InputStream in = resource.get().open()) {
                    triangles = DartHullMap.readObj(in);
                    back = DartSockets.back(triangles);
                    belly = DartSockets.belly(triangles);
                } catch (Exception e) {
                    // The patches stay null after a failure, so draw never draws.
                    LOGGER.warn("Could not lay the Wraith dart's sockets on its hull", e);
                }
            }
        }
        return back != null && belly != null;
    }
}
