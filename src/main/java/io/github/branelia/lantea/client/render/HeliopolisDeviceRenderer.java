/*
 * Draws a multi-block chamber around one device block entity. Three standalone baked models (dais,
 * body and glow) come first, with the body and glow lifted onto the dais's top step. Then a tiled
 * octagonal floor and a sloped stone ceiling with pale ribs are drawn from hand-built quads
 * through the shared vertex helper. Chamber supplies every dimension, and ChamberLight turns world
 * light into the values used here. Model and floor light is sampled from the world, while the
 * ceiling uses one fixed light.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.blockentity.HeliopolisDeviceBlockEntity;
import io.github.branelia.lantea.core.heliopolis.Chamber;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class HeliopolisDeviceRenderer implements BlockEntityRenderer<HeliopolisDeviceBlockEntity> {

    public static final ModelResourceLocation DAIS = ModelResourceLocation
            .standalone(model("block/heliopolis_dais"));
    public static final ModelResourceLocation BODY = ModelResourceLocation
            .standalone(model("block/heliopolis_device"));
    public static final ModelResourceLocation GLOW = ModelResourceLocation
            .standalone(model("block/heliopolis_device_glow"));
    /**
     * All three standalone model locations, exposed together so they can be listed in one place.
     */
    public static final List<ModelResourceLocation> MODELS = List.of(DAIS, BODY, GLOW);

    private static final float[] FULL = {1f, 1f, 1f, 1f};
    /**
     * Per-vertex light for the glow model, used in place of the sampled world light so the glow
     * ignores its surroundings.
     */
    private static final int[] BRIGHT = {0xF000F0, 0xF000F0, 0xF000F0, 0xF000F0};

    // Textures for the chamber's floor, its ceiling stone and the pale ribs.
    private static final ResourceLocation FLOOR = model("textures/heliopolis/floor.png");
    private static final ResourceLocation STONE = model("textures/block/heliopolis/wall_dark.png");
    private static final ResourceLocation PALE = model("textures/heliopolis/pillar.png");
    private static final float FLOOR_TILE = 4f;    // world units a tile spans on the floor
    private static final float FLOOR_OVER = 0.01f; // lift over the floor, across whatever it rests on
    private static final double RISE = 3d;    // ceiling rise above the wall tops
    private static final double CROWN = 3.5d; // reach of the ceiling's top opening from the centre
    private static final double UNDER = 0.01d; // rib bottoms, a whisker under the wall tops
    private static final double RIB = 0.28d;   // rib width
    private static final double RIB_BELOW = 0.02d; // rib tops, just under the ceiling's top
    private static final float CEILING_SHADE = 0.72f; // tone of the ceiling faces

    public HeliopolisDeviceRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * tryBuild yields null for an invalid path, so a bad literal here fails with an exception when
     * the class is first initialised rather than later in rendering.
     */
    private static ResourceLocation model(String path) {
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", path));
    }

    @Override
    public void render(HeliopolisDeviceBlockEntity device, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = device.getLevel();
        // Without a level there is no light or shade to sample, so nothing is drawn.
        if (level == null) {
            return;
        }

        // Models take the light two blocks above the device, lifted for the chamber.
        int light = ChamberLight.lift(LevelRenderer.getLightColor(level, device.getBlockPos().above(2)));
        // One light value per quad corner, the shape drawQuad expects; all four are the same since
        // the sample is taken once.
        int[] lights = {light, light, light, light};

        ModelManager models = Minecraft.getInstance().getModelManager();
        // A fixed seed keeps any randomised model quads identical from frame to frame.
        RandomSource random = RandomSource.create(42L);

        // The body and its glow stand on the dais's highest step.
        draw(models.getModel(DAIS), device, level, poseStack, buffers, random, lights, false, packedOverlay);
        // The lift is pushed and popped around the body and glow only, so the floor and ceiling
        // below are still drawn from the device's own base.
        poseStack.pushPose();
        poseStack.translate(0d, Chamber.DAIS[Chamber.DAIS.length - 1][1], 0d);
        draw(models.getModel(BODY), device, level, poseStack, buffers, random, lights, false, packedOverlay);
        draw(models.getModel(GLOW), device, level, poseStack, buffers, random, BRIGHT, true, packedOverlay);
        poseStack.popPose();

        floor(device, level, poseStack, buffers);
        ceiling(device, level, poseStack, buffers);
    }

    /** Whether a floor-plane point lies under the chamber (its octagonal room). */
    private static boolean inside(double x, double z) {
        // The square of half-width APOTHEM cut by the diamond |x|+|z| < DIAGONAL leaves an
        // octagon; the strict comparisons put points exactly on its edge outside.
        return Math.abs(x) < Chamber.APOTHEM && Math.abs(z) < Chamber.APOTHEM && Math.abs(x) + Math.abs(z) < Chamber.DIAGONAL;
    }

    /**
     * The chamber's floor, tiled from a texture just above the ground, each cell
     * lit from the world's light at its block but never darker than the walls.
     */
    private static void floor(HeliopolisDeviceBlockEntity device,
                              Level level, PoseStack poseStack, MultiBufferSource buffers) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.entitySolid(FLOOR));
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();
        // Cells run from -8 to 7 on each axis, a 16 by 16 block area relative to the device, so
        // floor beyond that square is never drawn.
        int reach = 8;
        for (int x = -reach; x < reach; x++) {
            for (int z = -reach; z < reach; z++) {
                // Cells whose centre or any corner lies inside the chamber carry the floor.
                if (!(inside(x + 0.5d, z + 0.5d) || inside(x, z) || inside(x + 1, z)
                        || inside(x, z + 1) || inside(x + 1, z + 1))) {
                    continue;
                }
                // Light is sampled per cell at the device's own height, so floor tiles brighten or
                // darken with nearby blocks, then raised to at least the wall light.
                int light = ChamberLight.atLeastWalls(ChamberLight.lift(LevelRenderer.getLightColor(
                        level, device.getBlockPos().offset(x, 0, z))));
                float x0 = x;
                float x1 = x + 1;
                float z0 = z;
                float z1 = z + 1;
                // UVs are world position divided by FLOOR_TILE, so neighbouring cells share
                // texture edges; cell x = 5 spans u 1.25 to 1.5.
                vertex(consumer, pose, normal, x0, FLOOR_OVER, z0, x0 / FLOOR_TILE, z0 / FLOOR_TILE, 0f, 1f, 0f, 1f, light);
                vertex(consumer, pose, normal, x0, FLOOR_OVER, z1, x0 / FLOOR_TILE, z1 / FLOOR_TILE, 0f, 1f, 0f, 1f, light);
                vertex(consumer, pose, normal, x1, FLOOR_OVER, z1, x1 / FLOOR_TILE, z1 / FLOOR_TILE, 0f, 1f, 0f, 1f, light);
                vertex(consumer, pose, normal, x1, FLOOR_OVER, z0, x1 / FLOOR_TILE, z0 / FLOOR_TILE, 0f, 1f, 0f, 1f, light);
            }
        }
    }

    /**
     * The chamber's roof: eight sloping stone faces rising from the wall tops
     * towards a smaller octagon, closed by a flat cap, with pale ribs along
     * the corners and a band inside the top rim.
     */
    private static void ceiling(HeliopolisDeviceBlockEntity device,
                                Level level, PoseStack poseStack, MultiBufferSource buffers) {
        double span = Chamber.APOTHEM;
        double peak = Chamber.CORNER;
        // Octagon corners in order round the ring: the axis-aligned edges lie at distance APOTHEM
        // and run from -CORNER to +CORNER, and the diagonal edges join them.
        double[][] corners = {
                {+span, -peak}, {+span, +peak}, {+peak, +span}, {-peak, +span},
                {-span, +peak}, {-span, -peak}, {-peak, -span}, {+peak, -span},
        };
        // The top octagon is the wall octagon scaled about the centre, so its axis-aligned edges
        // sit exactly CROWN from the centre whatever the apothem.
        double scale = CROWN / span;
        double low = Chamber.WALL_HEIGHT;
        double high = 14.99d; // the rise above the wall tops, less a whisker
        // The ceiling ignores world light and always uses the wall light, so it matches the walls
        // it rests on.
        int light = ChamberLight.WALLS;

        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();
        float shade = CEILING_SHADE;

        // No-cull lets faces show whatever their winding; every ceiling quad is given a downward
        // normal by quad.
        VertexConsumer stone = buffers.getBuffer(RenderType.entityCutoutNoCull(STONE));
        // Every sloped face takes its texture width from the axis-aligned edge length, diagonal
        // faces included.
        float width = (float) (2d * peak);
        for (int i = 0; i < 8; i++) {
            double[] from = corners[i];
            // The modulo wraps the last corner back to the first so the eighth face closes the
            // ring.
            double[] to = corners[(i + 1) % 8];
            // sloping face from the wall top up to the smaller octagon
            quad(stone, pose, normal,
                    from[0], low, from[1], to[0], low, to[1],
                    to[0] * scale, high, to[1] * scale, from[0] * scale, high, from[1] * scale,
                    0f, 0f, width, 0f, (float) (width * scale), 3.4f, 0f,
                    3.4f, shade, light);
            // flat cap, one wedge from the centre to this edge
            quad(stone, pose, normal,
                    0d, high, 0d, from[0] * scale, high, from[1] * scale,
                    to[0] * scale, high, to[1] * scale, to[0] * scale, high, to[1] * scale,
                    0f, 0f, (float) (from[0] * scale), (float) (from[1] * scale),
                    (float) (to[0] * scale), (float) (to[1] * scale),
                    (float) (to[0] * scale), (float) (to[1] * scale), shade, light);
        }
        // ribs on both sides of each corner, in the pale stone
        VertexConsumer pale = buffers.getBuffer(RenderType.entityCutoutNoCull(PALE));
        for (int i = 0; i < 8; i++) {
            double[] from = corners[i];
            for (int side = -1; side <= 1; side += 2) {
                // side -1 and +1 pick the previous and next corner, giving one rib on each edge
                // that meets this corner.
                double[] neighbor = corners[(i + side + 8) % 8];
                double dx = neighbor[0] - from[0];
                double dz = neighbor[1] - from[1];
                double len = Math.hypot(dx, dz);
                // The unit direction along the edge times RIB gives the rib's width vector; for
                // corner 0 towards corner 1 it is (0, 0.28).
                double wx = dx / len * RIB;
                double wz = dz / len * RIB;
                // The rib's top edge is scaled like the corner, so it narrows from RIB at the wall
                // top to RIB times scale at the crown, and it sits just below the cap and band so
                // their faces do not overlap.
                quad(pale, pose, normal,
                        from[0], low - UNDER, from[1], from[0] + wx, low - UNDER, from[1] + wz,
                        from[0] * scale + wx * scale, high - RIB_BELOW, from[1] * scale + wz * scale,
                        from[0] * scale, high - RIB_BELOW, from[1] * scale, 0f, 0f, (float) RIB, 0f,
                        (float) RIB, 3.4f, 0f,
                        3.4f, shade, light);
            }
            // and a band just inside the top rim
            double[] to = corners[(i + 1) % 8];
            // The band runs from the top rim to 90% of its distance from the centre; on an
            // axis-aligned edge at 3.5 that is 3.5 to 3.15, a 0.35 depth that matches its v range.
            double inset = 0.9d;
            quad(pale, pose, normal,
                    from[0] * scale, high - RIB_BELOW, from[1] * scale,
                    to[0] * scale, high - RIB_BELOW, to[1] * scale,
                    to[0] * scale * inset, high - RIB_BELOW, to[1] * scale * inset,
                    from[0] * scale * inset, high - RIB_BELOW, from[1] * scale * inset,
                    0f, 0f, 2.9f, 0f, 2.9f,
                    0.35f, 0f, 0.35f, shade, light);
        }
    }

    private static void quad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                             double x0, double y0, double z0, double x1, double y1, double z1,
                             double x2, double y2, double z2, double x3, double y3, double z3,
                             float u0, float v0, float u1, float v1, float u2, float v2,
                             float u3, float v3, float shade, int light) {
        // All four corners share the downward normal and one shade, since these faces are only
        // seen from inside the chamber.
        vertex(consumer, pose, normal, (float) x0, (float) y0, (float) z0, u0, v0, 0f, -1f, 0f, shade, light);
        vertex(consumer, pose, normal, (float) x1, (float) y1, (float) z1, u1, v1, 0f, -1f, 0f, shade, light);
        vertex(consumer, pose, normal, (float) x2, (float) y2, (float) z2, u2, v2, 0f, -1f, 0f, shade, light);
        vertex(consumer, pose, normal, (float) x3, (float) y3, (float) z3, u3, v3, 0f, -1f, 0f, shade, light);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                               float x, float y, float z, float u, float v,
                               float nx, float ny, float nz, float shade, int light) {
        // The normal goes through the pose's normal matrix so shading follows any rotation of the
        // pose, while addVertex transforms the position by the pose matrix.
        Vector3f turned = normal.transform(new Vector3f(nx, ny, nz));
        consumer.addVertex(pose, x, y, z)
                .setColor(shade, shade, shade, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(turned.x(), turned.y(), turned.z());
    }

    private static void draw(BakedModel model, HeliopolisDeviceBlockEntity device, Level level,
                             PoseStack poseStack, MultiBufferSource buffers, RandomSource random,
                             int[] lights, boolean glows, int overlay) {
        VertexConsumer consumer = buffers.getBuffer(RenderType.solid());
        // With a null side, getQuads returns only the quads not tied to a cull face, so
        // face-culled quads of these models are not drawn.
        for (BakedQuad quad : model.getQuads(device.getBlockState(), null, random)) {
            float[] shade = FULL;
            // Glow quads keep full colour; other quads take the level's directional shade for
            // their facing, the same for all four corners.
            if (!glows) {
                Direction d = quad.getDirection();
                float faceShade = level.getShade(d, true);
                shade = new float[]{faceShade, faceShade, faceShade, faceShade};
            }
            ObjMaterialRenderer.drawQuad(poseStack.last(), consumer, quad, shade, lights, overlay);
        }
    }

    @Override
    public AABB getRenderBoundingBox(HeliopolisDeviceBlockEntity be) {
        // The bounds come from the block entity so the chamber, which reaches far past its own
        // block, is not culled as if it were one block.
        return be.renderBounds();
    }

    @Override
    public boolean shouldRenderOffScreen(HeliopolisDeviceBlockEntity be) {
        // Returning true asks the renderer to keep drawing even when the device block itself is
        // off screen, as the floor and ceiling around it can still be in view.
        return true;
    }
}
