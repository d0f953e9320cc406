package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.brotherhood.MuralDashes;
import io.github.branelia.lantea.core.brotherhood.MuralMap;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The drawing of the mural pieces, in one place, so that every surface showing a piece
 * paints it the same way: its cell of the painting, the lines across it, scorches, and
 * the stone back.
 */
public final class MuralDrawing {

    static final ResourceLocation STONE = ResourceLocation.withDefaultNamespace("textures/block/calcite.png");
    static final ResourceLocation PAINTING = ResourceLocation.fromNamespaceAndPath("lantea",
            "textures/block/brotherhood_mural_painting.png");
    static final ResourceLocation INK = ResourceLocation.fromNamespaceAndPath("lantea",
            "textures/block/brotherhood_mural_line.png");

    /** Line colours, and line widths as a share of the painted side. */
    private static final int RIVER_EDGE = 0xFF3E4A52;
    private static final int RIVER = 0xFFA9CBD9;
    private static final int ROAD = 0xFF7A5A36;
    private static final float RIVER_WIDTH = 1f / 52f;
    private static final float RIVER_INNER = 1f / 80f;
    private static final float ROAD_WIDTH = 0.008653847f;
    /** Road dash length and gap, as a share of the painted side. */
    private static final float DASH = 0.017307693f;
    private static final float GAP = 0.009615385f;
    static final int HOLLOW = 0xFF1C1814;
    static final float SEAM = 1f / 32f;

    private MuralDrawing() {
    }

    /** Paint one piece face: its picture, then the lines crossing it. */
    static void piece(PoseStack.Pose pose, MultiBufferSource buffers, int index,
                      List<MuralMap.Line> lines, float z, int light) {
        // Indexes outside 0..8 fall back to slot 4, the centre of the 3 × 3 painting.
        int slot = index >= 0 && index < 9 ? index : 4;
        // For example, slot 5 gives u = 2/3 and v = 1/3, a third of the texture each way.
        float u = (slot % 3) / (float) 3;
        float v = (slot / 3) / (float) 3;
        float span = 1f / 3;

        VertexConsumer paint = buffers.getBuffer(RenderType.text(PAINTING));
        // lo and hi equal SEAM and 1 − SEAM, leaving a 1/32 border on every side. All line
        // coordinates below are mapped into this same square.
        float lo = SEAM;
        float hi = 1 - SEAM;
        // The bottom edge takes v + span, because texture v grows downward.
        paint.addVertex(pose, lo, lo, z).setColor(0xFFFFFFFF).setUv(u, v + span).setLight(light);
        paint.addVertex(pose, hi, lo, z).setColor(0xFFFFFFFF).setUv(u + span, v + span).setLight(light);
        paint.addVertex(pose, hi, hi, z).setColor(0xFFFFFFFF).setUv(u + span, v).setLight(light);
        paint.addVertex(pose, lo, hi, z).setColor(0xFFFFFFFF).setUv(u, v).setLight(light);

        VertexConsumer ink = buffers.getBuffer(RenderType.text(INK));
        float side = hi - lo;
        for (MuralMap.Line line : lines) {
            if (line.kind() == 1) {
                // The river is a dark wide stroke with a lighter narrow one on top. The z offsets
                // (+0.002, then +0.003) keep them from z-fighting with each other and with the
                // picture. Line kinds other than 1 and 2 draw nothing.
                polyline(ink, pose, line.points(), side, RIVER_WIDTH * side, z + 0.002f, RIVER_EDGE, light, 0f);
                polyline(ink, pose, line.points(), side, RIVER_INNER * side, z + 0.003f, RIVER, light, 0f);
            } else if (line.kind() == 2) {
                polyline(ink, pose, line.points(), side, ROAD_WIDTH * side, z + 0.002f, ROAD, light, DASH * side);
            }
        }
    }

    /**
     * A polyline in the resource's own 0..1 coordinates, y flipped onto the face. At
     * {@code dash <= 0} the segments are drawn whole (the river); otherwise they are cut
     * into dashes by {@link MuralDashes} along the running arc length.
     */
    private static void polyline(VertexConsumer ink, PoseStack.Pose pose, float[] points, float side,
                                 float width, float z, int color, int light, float dash) {
        if (dash <= 0f) {
            // points holds x,y pairs. Fewer than four floats draws nothing, and an odd trailing
            // value is ignored.
            for (int i = 0; i + 3 < points.length; i += 2) {
                segment(ink, pose, SEAM + points[i] * side, 1 - SEAM - points[i + 1] * side,
                        SEAM + points[i + 2] * side, 1 - SEAM - points[i + 3] * side,
                        width, z, color, light);
            }
            return;
        }
        double dash0 = dash;
        // Keeps the gap-to-dash ratio fixed at GAP/DASH (5/9). On a 0.9375 side, that is a dash of
        // about 0.0162 and a gap of about 0.0090.
        double gap0 = dash0 * GAP / DASH;
        // The distance walked so far is carried on, so the dash pattern continues across joints.
        MuralDashes.Sink dashes = new Stretch(ink, pose, width, z, color, light);
        double carried = 0.0;
        for (int i = 0; i + 3 < points.length; i += 2) {
            ((Stretch) dashes).x0 = SEAM + points[i] * side;
            ((Stretch) dashes).y0 = 1 - SEAM - points[i + 1] * side;
            ((Stretch) dashes).x1 = SEAM + points[i + 2] * side;
            ((Stretch) dashes).y1 = 1 - SEAM - points[i + 3] * side;
            double length = Math.hypot(((Stretch) dashes).x1 - ((Stretch) dashes).x0,
                    ((Stretch) dashes).y1 - ((Stretch) dashes).y0);
            MuralDashes.over(carried, length, dash0, gap0, dashes);
            // Only finite, positive lengths advance the walked distance, so a degenerate segment
            // does not shift the pattern.
            if (length > 0 && Double.isFinite(length)) carried += length;
        }
    }

    /** The dash sink: one segment of the polyline, cut at parameters of itself. */
    private static final class Stretch implements MuralDashes.Sink {
        private final VertexConsumer ink;
        private final PoseStack.Pose pose;
        private final float width;
        private final float z;
        private final int color;
        private final int light;
        private float x0, y0, x1, y1;

        private Stretch(VertexConsumer ink, PoseStack.Pose pose, float width, float z, int color, int light) {
            this.ink = ink;
            this.pose = pose;
            this.width = width;
            this.z = z;
            this.color = color;
            this.light = light;
        }

        @Override
        public void dash(double from, double to) {
            // from and to are fractions of this one segment, mapped linearly from (x0, y0) to (x1,
            // y1).
            segment(ink, pose,
                    (float) (x0 + (x1 - x0) * from), (float) (y0 + (y1 - y0) * from),
                    (float) (x0 + (x1 - x0) * to), (float) (y0 + (y1 - y0) * to),
                    width, z, color, light);
        }
    }

    /**
     * Lays a scorch texture over one piece's cell of the painting.
     *
     * @param share the opacity of the scorch, 0..1
     */
    static void scorch(PoseStack.Pose pose, MultiBufferSource buffers, ResourceLocation burn,
                       int index, float share, float z, int light) {
        float u = (index % 3) / (float) 3;
        float v = (index / 3) / (float) 3;
        float span = 1f / 3;
        float lo = SEAM;
        float hi = 1 - SEAM;
        // Opacity goes in the top byte over white. For example, share 0.5 gives alpha 128, i.e.
        // 0x80FFFFFF.
        int tint = Math.round(255f * share) << 24 | 0x00FFFFFF;
        VertexConsumer out = buffers.getBuffer(RenderType.text(burn));
        out.addVertex(pose, lo, lo, z).setColor(tint).setUv(u, v + span).setLight(light);
        out.addVertex(pose, hi, lo, z).setColor(tint).setUv(u + span, v + span).setLight(light);
        out.addVertex(pose, hi, hi, z).setColor(tint).setUv(u + span, v).setLight(light);
        out.addVertex(pose, lo, hi, z).setColor(tint).setUv(u, v).setLight(light);
    }

    /** Fills the painted area with the flat hollow colour. */
    static void hollow(PoseStack.Pose pose, MultiBufferSource buffers, float z, int light) {
        VertexConsumer out = buffers.getBuffer(RenderType.text(INK));
        quad(out, pose, SEAM, SEAM, 1 - SEAM, 1 - SEAM,
                z, HOLLOW, light);
    }

    /** The back: a tinted calcite face over the whole block side. */
    static void back(PoseStack.Pose pose, MultiBufferSource buffers, float z, int light) {
        VertexConsumer stone = buffers.getBuffer(RenderType.text(STONE));
        // The corners run in the opposite order to the face quads, so this quad winds the other
        // way.
        stone.addVertex(pose, 0, 0, z).setColor(0xFFB8B4AC).setUv(0, 1).setLight(light);
        stone.addVertex(pose, 0, 1, z).setColor(0xFFB8B4AC).setUv(0, 0).setLight(light);
        stone.addVertex(pose, 1, 1, z).setColor(0xFFB8B4AC).setUv(1, 0).setLight(light);
        stone.addVertex(pose, 1, 0, z).setColor(0xFFB8B4AC).setUv(1, 1).setLight(light);
    }

    private static void segment(VertexConsumer ink, PoseStack.Pose pose,
                                float x0, float y0, float x1, float y1, float width, float z,
                                int color, int light) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A segment shorter than 1e-5 is skipped, since normalising it would divide by about zero.
        if (length < 0.00001f) {
            return;
        }
        dx /= length;
        dy /= length;
        float half = width / 2f;
        // The segment reaches half a width past each end so adjacent segments join with no
        // notch.
        float ax = x0 - dx * half, ay = y0 - dy * half;
        float bx = x1 + dx * half, by = y1 + dy * half;
        // (px, py) is the unit direction turned a quarter and scaled to half the width, giving the
        // strip's sides.
        float px = -dy * half, py = dx * half;
        ink.addVertex(pose, ax - px, ay - py, z).setColor(color).setUv(0, 0).setLight(light);
        ink.addVertex(pose, bx - px, by - py, z).setColor(color).setUv(1, 0).setLight(light);
        ink.addVertex(pose, bx + px, by + py, z).setColor(color).setUv(1, 1).setLight(light);
        ink.addVertex(pose, ax + px, ay + py, z).setColor(color).setUv(0, 1).setLight(light);
    }

    private static void quad(VertexConsumer out, PoseStack.Pose pose,
                             float x0, float y0, float x1, float y1, float z, int color, int light) {
        // UVs follow position with y flipped, so the texture lines up with the face the same way
        // as the painted picture.
        out.addVertex(pose, x0, y0, z).setColor(color).setUv(x0, 1 - y0).setLight(light);
        out.addVertex(pose, x1, y0, z).setColor(color).setUv(x1, 1 - y0).setLight(light);
        out.addVertex(pose, x1, y1, z).setColor(color).setUv(x1, 1 - y1).setLight(light);
        out.addVertex(pose, x0, y1, z).setColor(color).setUv(x0, 1 - y1).setLight(light);
    }
}
