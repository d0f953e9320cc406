package io.github.branelia.lantea.client.dematerializer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.dematerializer.BeamCone;
import io.github.branelia.lantea.dematerializer.DematerializerBlock;
import io.github.branelia.lantea.dematerializer.DematerializerBlockEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the dematerializer: lit beams are queued for their own pass, and
 * this class provides the helpers that draw beam sprites and the light a
 * beam casts onto the walls it reaches.
 */
public class DematerializerRenderer implements BlockEntityRenderer<DematerializerBlockEntity> {

    static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("lantea", "textures/misc/dematerializer_beam.png");

    /** The glow sprite texture. */
    static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("lantea", "textures/misc/dematerializer_glow.png");

    /** Subdivisions per side of each lit cell in the wall light. */
    private static final int SHINE_CUTS = 4;

    public DematerializerRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(DematerializerBlockEntity be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        BeamView view = BeamView.of(be);
        // Unlit beams queue nothing.
        if (!view.lit()) return;
        // The beam itself is drawn in a separate pass.
        BeamPass.queue(be);
    }

    /** The colour for a light level: green-tinted when giving, blue-tinted
     *  otherwise. */
    static int[] tint(double level, boolean giving) {
        // The level is clamped to 0..1 before scaling; 0.5 gives 127, and anything above 1 gives
        // 255.
        int peak = (int) Math.max(0.0D, Math.min(255.0D, level * 255.0D));
        return giving
                ? new int[] { (int) (peak * 0.82D), peak, (int) (peak * 0.88D) }
                : new int[] { (int) (peak * 0.9D), (int) (peak * 0.93D), peak };
    }

    /** A camera-facing square of half-size {@code size} centred on
     *  {@code p}, at full brightness. */
    static void sprite(PoseStack pose, VertexConsumer out, Vec3 p, Vec3 eye,
            double size, int[] c) {
        Vec3 toEye = eye.subtract(p);
        // An eye at the point gives no direction to face, so nothing is drawn.
        if (toEye.lengthSqr() < 1e-6D) return;
        Vec3 look = toEye.normalize();
        Vec3 side = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // Looking straight up or down makes the cross with Y zero, so the X axis is used instead.
        if (side.lengthSqr() < 1e-6D) side = look.cross(new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 r = side.normalize().scale(size);
        // Perpendicular to both the look and side directions; corners sit at p plus or minus r and
        // up, so the square is 2 * size wide.
        Vec3 up = r.cross(look).normalize().scale(size);
        PoseStack.Pose last = pose.last();
        quad(last, out, new Vec3[] {
                p.subtract(r).subtract(up), p.add(r).subtract(up),
                p.add(r).add(up), p.subtract(r).add(up) }, c);
    }

    /** The light a face casts onto the blocks it reaches: a patch fading
     *  out from the beam's centre, drawn on each reached cell as a grid of
     *  small quads whose corners carry their own brightness. */
    static void shine(PoseStack pose, VertexConsumer out, BeamCone.Face face,
            BeamCone.Reach reach, double strength, boolean giving) {
        int[] u = face.u(), v = face.v();
        double[] f = { face.dx, face.dy, face.dz };
        // Places the origin on the block face in the beam's direction: a step of 1 gives 1.0 and a
        // step of -1 gives 0.0; axes without a step start at 0.
        double[] base = {
                face.dx != 0 ? 0.5D + 0.5D * face.dx : 0.0D,
                face.dy != 0 ? 0.5D + 0.5D * face.dy : 0.0D,
                face.dz != 0 ? 0.5D + 0.5D * face.dz : 0.0D };
        // Patch radius follows the beam's footprint, capped at 2.5 blocks.
        double radius = Math.min(2.5D, BeamCone.foot(BeamCone.length(reach)) * 1.3D);
        // Must equal 1 / SHINE_CUTS so the sub-quads exactly tile each cell.
        double step = 0.25D;
        PoseStack.Pose last = pose.last();
        // A 5 by 5 grid of cells around the beam, along the face's u and v axes.
        int cbMin = -2, cbMax = 2, caMin = -2, caMax = 2;
        for (int cb = cbMin; cb <= cbMax; cb++) {
            for (int ca = caMin; ca <= caMax; ca++) {
                // How far along the beam this cell is hit; skip cells that
                // are not reached or lie too far.
                int along = reach.at(ca, cb);
                // A value of 0 or less means the cell is not reached; hits at 96 or beyond are
                // skipped as well.
                if (along <= 0 || along >= 96) continue;
                for (int j = 0; j < SHINE_CUTS; j++) {
                    for (int i = 0; i < SHINE_CUTS; i++) {
                double[][] cell = {
                        { ca + i * step, cb + j * step },
                        { ca + (i + 1) * step, cb + j * step },
                        { ca + (i + 1) * step, cb + (j + 1) * step },
                        { ca + i * step, cb + (j + 1) * step } };
                double[] lit = new double[4];
                boolean any = false;
                for (int k = 0; k < 4; k++) {
                    // Distance from the beam's centre at (0.5, 0.5), in radii; the falloff (1 -
                    // x²)² is zero at the radius, and x = 0.5 gives 0.5625 times the strength.
                    double x = Math.hypot(cell[k][0] - 0.5D, cell[k][1] - 0.5D) / radius;
                    double fall = Math.max(0.0D, 1.0D - x * x);
                    lit[k] = fall * fall * strength;
                    any |= lit[k] > 0.0D;
                }
                // Sub-quads whose corners all fall outside the radius add nothing.
                if (!any) continue;
                for (int k = 0; k < 4; k++) {
                    // Placed just short of the reached block's face.
                    float[] p = new float[3];
                    for (int axis = 0; axis < 3; axis++) {
                        // Stopping 0.02 short keeps the light in front of the wall surface instead
                        // of level with it.
                        p[axis] = (float) (base[axis] + (along - 0.02D) * f[axis]
                                + cell[k][0] * u[axis] + cell[k][1] * v[axis]);
                    }
                    int[] c = tint(lit[k], giving);
                    // Drawn at full brightness, with the normal pointing back toward the beam.
                    out.addVertex(last, p[0], p[1], p[2]).setColor(c[0], c[1], c[2], 255)
                            .setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(LightTexture.FULL_BRIGHT).setNormal(last, -face.dx, -face.dy, -face.dz);
                }
                    }
                }
            }
        }
    }

    private static void quad(PoseStack.Pose last, VertexConsumer out, Vec3[] q, int[] c) {
        // UVs follow the corner order of sprite, so v is 1 along the bottom edge.
        float[][] uv = { { 0, 1 }, { 1, 1 }, { 1, 0 }, { 0, 0 } };
        for (int k = 0; k < 4; k++) {
            out.addVertex(last, (float) q[k].x, (float) q[k].y, (float) q[k].z)
                    .setColor(c[0], c[1], c[2], 255).setUv(uv[k][0], uv[k][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(last, 0f, 1f, 0f);
        }
    }

    @Override
    public boolean shouldRenderOffScreen(DematerializerBlockEntity be) {
        return true; // the beam reaches well past its block
    }

    @Override
    public int getViewDistance() {
        return 160;
    }

    /**
     * Covers the block, the beam's farthest reach along its facing, and a
     * margin around both.
     */
    @Override
    public AABB getRenderBoundingBox(DematerializerBlockEntity be) {
        Direction way = be.getBlockState().getValue(DematerializerBlock.FACING);
        // One block past the farthest reach along the facing, then 5 blocks of margin on every
        // side.
        double far = be.shownReach().farthest() + 1.0D;
        return new AABB(be.getBlockPos()).expandTowards(
                way.getStepX() * far, way.getStepY() * far, way.getStepZ() * far).inflate(5.0D);
    }
}
