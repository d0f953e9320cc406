package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.block.HeliopolisWallBlock;
import io.github.branelia.lantea.blockentity.HeliopolisWritingBlockEntity;
import io.github.branelia.lantea.core.heliopolis.Chamber;

import java.util.Objects;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws one quarter of a Heliopolis chamber: the slanted wall carrying the
 * writing, the following straight wall, and that straight wall's two pillars.
 */
public class HeliopolisWritingRenderer implements BlockEntityRenderer<HeliopolisWritingBlockEntity> {

    private static final ResourceLocation STONE =
            Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "textures/block/heliopolis/wall_dark.png"));
    private static final ResourceLocation PILLAR = texture("pillar");

    /** Faces stand this far out from their walls, against z-fighting. */
    private static final float PANEL_OUT = 0.02f;
    /**
     * This is larger than PANEL_OUT so the glow sits in front of the writing panel.
     */
    private static final float GLOW_OUT = 0.025f;
    /**
     * The straight wall's glow goes 0.025 further out, to 0.035.
     */
    private static final float STRAIGHT_OUT = 0.01f;

    private static final float SHADE_X = 0.7f;
    private static final float SHADE_Z = 0.8f;

    /** How far plinth and capital project past the shaft, and their heights. */
    private static final double BAND_OUT = 0.12;
    private static final double PLINTH = 0.5;
    private static final double CAPITAL = 0.45;

    public HeliopolisWritingRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(HeliopolisWritingBlockEntity wall, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = wall.getLevel();
        // getValue would throw for a state without QUARTER, so such a state draws nothing.
        if (level == null || !wall.getBlockState().hasProperty(HeliopolisWallBlock.QUARTER)) return;
        Chamber.Quarter quarter = wall.getBlockState().getValue(HeliopolisWallBlock.QUARTER).chamber();

        // The chamber centre, relative to this block.
        Room room = new Room(0.5 - quarter.signX() * Chamber.ANCHOR,
                0.5 - quarter.signZ() * Chamber.ANCHOR,
                poseStack.last().pose(), poseStack.last().normal());

        // Every coordinate below is chamber-local and offset by the centre. With signX = 1 the
        // centre's X is 0.5 - 5.5 = -5.0 relative to this block.
        slanted(room, buffers, quarter);
        // The straight wall and both its pillars belong to the next quarter round the chamber, not
        // to this one.
        straight(room, buffers, quarter.next());
        // end takes only -1 and 1, which gives one pillar at each end of that wall.
        for (int end = -1; end <= 1; end += 2) {
            pillar(room, buffers, quarter.next().pillar(end));
        }
    }

    /**
     * The pose, its normal matrix, and the chamber's centre.
     */
    private record Room(double midX, double midZ, Matrix4f pose, Matrix3f normal) {
    }

    /**
     * A vertical face in chamber-local space, starting at room X/Z, running
     * along {@code (ux, uz)} and facing along {@code (nx, nz)}.
     */
    private record Face(Room room, double x, double z, double ux, double uz, double nx, double nz) {

        /** Emits the span {@code from..to} along the face, {@code foot..top} high, pushed {@code out} along the normal. */
        void quad(VertexConsumer consumer, double from, double to, double foot, double top,
                  double out, float u0, float v0, float u1, float v1, float shade, int light) {
            float fx = (float) nx;
            float fz = (float) nz;
            // The whole face is pushed out along its horizontal normal, so one out value lifts all
            // four corners equally.
            double ox = room.midX() + x + nx * out;
            double oz = room.midZ() + z + nz * out;
            float a0 = (float) (ox + ux * from);
            float a1 = (float) (oz + uz * from);
            float b0 = (float) (ox + ux * to);
            float b1 = (float) (oz + uz * to);
            Matrix4f pose = room.pose();
            Matrix3f normal = room.normal();
            // Foot vertices take v1 and top vertices take v0, so the image stands upright.
            vertex(consumer, pose, normal, a0, (float) foot, a1, u0, v1, fx, 0, fz, shade, light);
            vertex(consumer, pose, normal, b0, (float) foot, b1, u1, v1, fx, 0, fz, shade, light);
            vertex(consumer, pose, normal, b0, (float) top, b1, u1, v0, fx, 0, fz, shade, light);
            vertex(consumer, pose, normal, a0, (float) top, a1, u0, v0, fx, 0, fz, shade, light);
        }
    }

    /**
     * The slanted wall: plain stone over the whole height, with the writing
     * panel and its glow centred on it.
     */
    private static void slanted(Room room, MultiBufferSource buffers, Chamber.Quarter quarter) {
        int sx = quarter.signX();
        int sz = quarter.signZ();
        // This is the unit inward normal of the diagonal. For sx = sz = 1 it is (-0.707, -0.707),
        // pointing back toward the chamber centre.
        double inX = -sx / Math.sqrt(2);
        double inZ = -sz / Math.sqrt(2);
        // One end lies on the x = ±8 line and the other on the z = ±8 line, both CORNER from the
        // axis they cut.
        double[] a = {sx * Chamber.APOTHEM, sz * Chamber.CORNER};
        double[] b = {sx * Chamber.CORNER, sz * Chamber.APOTHEM};
        // The face must run along the right axis (inZ, -inX), whichever end gets called A.
        if ((b[0] - a[0]) * inZ + (b[1] - a[1]) * -inX < 0) {
            double[] t = a; a = b; b = t;
        }
        double length = Math.hypot(b[0] - a[0], b[1] - a[1]);
        Face face = new Face(room, a[0], a[1], (b[0] - a[0]) / length, (b[1] - a[1]) / length, inX, inZ);

        int light = ChamberLight.WALLS;
        VertexConsumer stone = buffers.getBuffer(RenderType.entitySolid(STONE));
        // The UVs are in blocks (length by 12), not 0..1.
        face.quad(stone, 0, length, 0, Chamber.WALL_HEIGHT, 0, 0, 0,
                (float) length, Chamber.WALL_HEIGHT, 0.8f, light);

        // The panel is 5 wide and centred. A length of 9 gives a span of 2..7, and its height of
        // 1..11 leaves one block of stone above and below.
        double from = (length - Chamber.PANEL_WIDTH) / 2;
        double to = from + Chamber.PANEL_WIDTH;
        double foot = Chamber.PANEL_FOOT;
        double top = foot + Chamber.PANEL_HEIGHT;
        String name = "writing_" + quarter.writing();
        face.quad(buffers.getBuffer(RenderType.entitySolid(texture(name))), from, to, foot, top,
                PANEL_OUT, 0, 0, 1, 1, 0.8f, light);
        // The glow is eyes-typed and drawn at full brightness.
        face.quad(buffers.getBuffer(RenderType.eyes(texture(name + "_glow"))), from, to, foot, top,
                GLOW_OUT, 0, 0, 1, 1, 1, LightTexture.FULL_BRIGHT);
    }

    /**
     * A straight wall: one face rendering {@code wall_<look>.png} over the
     * whole stone height, plus its glow unless the look is a door.
     */
    private static void straight(Room room, MultiBufferSource buffers, Chamber.Wall wall) {
        double inX = -wall.outX();
        double inZ = -wall.outZ();
        // The right axis is (inZ, -inX).
        double rightX = inZ;
        double rightZ = -inX;
        // The start is 8 out along the wall's outward axis and CORNER to the left. With length 2 *
        // CORNER the face is centred on that axis.
        double ax = wall.outX() * Chamber.APOTHEM - rightX * Chamber.CORNER;
        double az = wall.outZ() * Chamber.APOTHEM - rightZ * Chamber.CORNER;
        double length = 2 * Chamber.CORNER;
        Face face = new Face(room, ax, az, rightX, rightZ, inX, inZ);
        float shade = 0.8f;
        int light = ChamberLight.WALLS;
        ResourceLocation look = texture("wall_" + wall.look());

        // The door look is cut out and has no glow.
        boolean door = "door".equals(wall.look());
        // Cutout drops transparent pixels, so the door look can have openings.
        VertexConsumer stone = buffers.getBuffer(door
                ? RenderType.entityCutout(look)
                : RenderType.entitySolid(look));
        face.quad(stone, 0, length, 0, Chamber.WALL_HEIGHT, STRAIGHT_OUT, 0, 0, 1, 1, shade, light);
        if (!door) {
            // This is the same full-brightness packed light as the writing glow.
            face.quad(buffers.getBuffer(RenderType.eyes(texture("wall_" + wall.look() + "_glow"))),
                    0, length, 0, Chamber.WALL_HEIGHT, STRAIGHT_OUT + 0.025f, 0, 0, 1, 1, 1, LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * A pillar in chamber-local space: the 12-high shaft, a plinth at the
     * floor and a capital at the top, both wider than the shaft.
     */
    private static void pillar(Room room, MultiBufferSource buffers, double[] shaft) {
        // With culling off, each box side shows from both directions.
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(PILLAR));
        int light = ChamberLight.WALLS;
        // The shaft array is read as {x0, x1, z0, z1}.
        box(room, consumer, shaft[0], shaft[1], 0, Chamber.WALL_HEIGHT, shaft[2], shaft[3], light);
        // The bands grow by BAND_OUT on every side, so a 1-wide shaft gets 1.24-wide bands.
        box(room, consumer, shaft[0] - BAND_OUT, shaft[1] + BAND_OUT, 0, PLINTH,
                shaft[2] - BAND_OUT, shaft[3] + BAND_OUT, light);
        box(room, consumer, shaft[0] - BAND_OUT, shaft[1] + BAND_OUT, Chamber.WALL_HEIGHT - CAPITAL, Chamber.WALL_HEIGHT,
                shaft[2] - BAND_OUT, shaft[3] + BAND_OUT, light);
    }

    /**
     * An axis-aligned box: four shaded sides and a top, no bottom.
     */
    private static void box(Room room, VertexConsumer consumer, double x0, double x1, double y0, double y1,
                            double z0, double z1, int light) {
        // X-facing sides use 0.7, Z-facing sides 0.8, and the top stays unshaded at 1.
        // This face starts at z1 and runs along -z, so it spans z1 down to z0.
        new Face(room, x1, z1, 0.0, -1.0, 1.0, 0.0)
                .quad(consumer, 0, z1 - z0, y0, y1, 0, 0, (float) y0, (float) (z1 - z0), (float) y1, SHADE_X, light);
        new Face(room, x0, z0, 0.0, 1.0, -1.0, 0.0)
                .quad(consumer, 0, z1 - z0, y0, y1, 0, 0, (float) y0, (float) (z1 - z0), (float) y1, SHADE_X, light);
        new Face(room, x0, z1, 1.0, 0.0, 0.0, 1.0)
                .quad(consumer, 0, x1 - x0, y0, y1, 0, 0, (float) y0, (float) (x1 - x0), (float) y1, SHADE_Z, light);
        new Face(room, x1, z0, -1.0, 0.0, 0.0, -1.0)
                .quad(consumer, 0, x1 - x0, y0, y1, 0, 0, (float) y0, (float) (x1 - x0), (float) y1, SHADE_Z, light);
        Matrix4f pose = room.pose();
        float n0 = (float) (room.midX() + x0), n1 = (float) (room.midX() + x1);
        float n2 = (float) (room.midZ() + z0), n3 = (float) (room.midZ() + z1);
        float n4 = (float) y1;
        vertex(consumer, pose, room.normal(), n0, n4, n3, 0, (float) (z1 - z0), 0, 1, 0, 1, light);
        vertex(consumer, pose, room.normal(), n1, n4, n3, (float) (x1 - x0), (float) (z1 - z0), 0, 1, 0, 1, light);
        vertex(consumer, pose, room.normal(), n1, n4, n2, (float) (x1 - x0), 0, 0, 1, 0, 1, light);
        vertex(consumer, pose, room.normal(), n0, n4, n2, 0, 0, 0, 1, 0, 1, light);
    }

    /**
     * One vertex, its normal run through the pose's normal matrix.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, float x, float y, float z,
                               float u, float v, float nx, float ny, float nz, float shade, int light) {
        // The normal is turned by the normal matrix so that lighting follows the pose. A fresh
        // vector is passed because JOML transforms it in place.
        Vector3f turned = normal.transform(new Vector3f(nx, ny, nz));
        consumer.addVertex(pose, x, y, z)
                .setColor(shade, shade, shade, 1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(turned.x(), turned.y(), turned.z());
    }

    /** The whole room. */
    @Override
    public AABB getRenderBoundingBox(HeliopolisWritingBlockEntity block) {
        return block.renderBounds();
    }

    /**
     * The walls reach far beyond this block, so it must not be culled by its
     * own position.
     */
    @Override
    public boolean shouldRenderOffScreen(HeliopolisWritingBlockEntity wall) {
        return true;
    }

    private static ResourceLocation texture(String name) {
        // tryBuild gives null for a path with characters a resource location rejects. A writing or
        // look name with such characters then fails here while rendering.
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "textures/heliopolis/" + name + ".png"));
    }
}
