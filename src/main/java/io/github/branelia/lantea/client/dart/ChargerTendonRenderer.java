package io.github.branelia.lantea.client.dart;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.blockentity.WraithDartChargerBlockEntity;
import io.github.branelia.lantea.core.dart.DartTendon;
import io.github.branelia.lantea.core.jumper.JumperFrame;
import io.github.branelia.lantea.dart.DartChargerLinks;
import io.github.branelia.lantea.dart.WraithDart;

import java.util.Objects;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the charger's tendon: a tube from the block's mouth along the path the server laid, its
 * root carried to where the held dart's socket is this frame, and on into the socket. It reaches
 * out over the first ticks of a hold, and while charge flows pulses run along it to the dart.
 */
public class ChargerTendonRenderer implements BlockEntityRenderer<WraithDartChargerBlockEntity> {
    private static final ResourceLocation TEXTURE = Objects.requireNonNull(
            ResourceLocation.tryBuild("lantea", "textures/entity/wraith_dart/tendon.png"));

    /** Ticks the tendon takes to reach the socket; the socket shows from then on. */
    private static final float REACHING = 16.0F;
    /** Radius at the mouth and along the body. */
    private static final float THROAT = 0.15F;
    private static final float BODY = 0.09F;
    /** Sides of the tube, and samples along it. */
    private static final int SIDES = 6;
    private static final int ALONG = 32;
    /** The tendon's colour, and the colour a pulse of charge lights it to. */
    private static final float[] FLESH = {0.36F, 0.30F, 0.40F};
    private static final float[] PULSE = {0.55F, 0.85F, 1.0F};
    /** Render distance in blocks. */
    private static final int VIEW = 96;

    public ChargerTendonRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WraithDartChargerBlockEntity charger, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        double[][] shown = charger.shownPath();
        if (charger.heldId() < 0 || shown == null || charger.getLevel() == null) return;
        float since = charger.getLevel().getGameTime() - charger.heldSince() + partialTick;
        float reach = Mth.clamp(since / REACHING, 0.0F, 1.0F);
        if (reach <= 0.0F) return;

        // The root follows the dart's socket as the dart is drawn this frame.
        DartTendon.Port port = DartTendon.Port.values()[Mth.clamp(charger.heldPort(), 0, DartTendon.Port.values().length - 1)];
        double[] look = DartChargerLinks.look(charger);
        double[] mouth = DartChargerLinks.mouth(charger);
        // Only the path matters until the way is followed to the socket; the root stands in for it.
        DartTendon.Way way = new DartTendon.Way(port, mouth, look, shown[shown.length - 1], look, shown);
        double[] socket = null;
        if (charger.getLevel().getEntity(charger.heldId()) instanceof WraithDart dart) {
            Vec3 at = dart.getPosition(partialTick);
            JumperFrame frame = JumperFrame.of(at.x, at.y, at.z, Mth.rotLerp(partialTick, dart.yRotO, dart.getYRot()));
            double[][] sn = DartTendon.socket(frame, port, dart.nose(partialTick), dart.bank(partialTick));
            way = way.followed(sn[0], sn[1]);
            socket = sn[0];
        }

        // The samples: along the spline to the root, then straight into the socket.
        int count = ALONG + (socket == null ? 1 : 2);
        double[][] points = new double[count][];
        for (int i = 0; i <= ALONG; i++) points[i] = way.at(i / (double) ALONG);
        if (socket != null) points[count - 1] = socket;
        // Only the reached share is drawn, cut at a fraction of the last sample.
        float upTo = reach * (count - 1);

        BlockPos pos = charger.getBlockPos();
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        PoseStack.Pose at = pose.last();
        float time = charger.getLevel().getGameTime() + partialTick;
        for (int i = 0; i + 1 < count && i < upTo; i++) {
            double[] a = points[i];
            double[] b = points[i + 1];
            float cut = Math.min(1.0F, upTo - i);
            double[] end = {a[0] + (b[0] - a[0]) * cut, a[1] + (b[1] - a[1]) * cut, a[2] + (b[2] - a[2]) * cut};
            // The tube narrows from the throat to the body over the first quarter.
            float share0 = i / (float) (count - 1);
            float share1 = (i + cut) / (float) (count - 1);
            segment(out, at, pos, a, end, radius(share0), radius(share1), share0, share1,
                    charger.shownFlowing() ? time : Float.NaN, light);
        }
    }

    private static float radius(float share) {
        return Mth.lerp(Mth.clamp(share * 4.0F, 0.0F, 1.0F), THROAT, BODY);
    }

    /** One ring-to-ring stretch of the tube, its sides faced round the segment's way. */
    private static void segment(VertexConsumer out, PoseStack.Pose at, BlockPos pos, double[] a, double[] b,
                                float ra, float rb, float va, float vb, float time, int light) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1.0E-6) return;
        dx /= length;
        dy /= length;
        dz /= length;
        // Two axes across the way: from whichever world axis lies least along it.
        double[] side = Math.abs(dy) < 0.9 ? cross(dx, dy, dz, 0, 1, 0) : cross(dx, dy, dz, 1, 0, 0);
        double[] over = cross(dx, dy, dz, side[0], side[1], side[2]);
        float[] ca = colour(va, time);
        float[] cb = colour(vb, time);
        int la = Float.isNaN(time) ? light : LightTexture.FULL_BRIGHT;
        for (int s = 0; s < SIDES; s++) {
            double t0 = s * Math.PI * 2 / SIDES;
            double t1 = (s + 1) * Math.PI * 2 / SIDES;
            double[] n0 = ring(side, over, t0);
            double[] n1 = ring(side, over, t1);
            float u0 = s / (float) SIDES;
            float u1 = (s + 1) / (float) SIDES;
            vertex(out, at, pos, a, n0, ra, u0, va, ca, la);
            vertex(out, at, pos, b, n0, rb, u0, vb, cb, la);
            vertex(out, at, pos, b, n1, rb, u1, vb, cb, la);
            vertex(out, at, pos, a, n1, ra, u1, va, ca, la);
        }
    }

    /** The tendon's colour at a share of its length; a pulse runs toward the dart while charge flows. */
    private static float[] colour(float share, float time) {
        if (Float.isNaN(time)) return FLESH;
        float pulse = Math.max(0.0F, Mth.sin((share * 6.0F - time * 0.25F) * Mth.TWO_PI));
        pulse *= pulse * pulse;
        return new float[] {Mth.lerp(pulse, FLESH[0], PULSE[0]), Mth.lerp(pulse, FLESH[1], PULSE[1]),
                Mth.lerp(pulse, FLESH[2], PULSE[2])};
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose at, BlockPos pos, double[] p, double[] n,
                               float r, float u, float v, float[] colour, int light) {
        out.addVertex(at, (float) (p[0] - pos.getX() + n[0] * r), (float) (p[1] - pos.getY() + n[1] * r),
                        (float) (p[2] - pos.getZ() + n[2] * r))
                .setColor(colour[0], colour[1], colour[2], 1.0F)
                .setUv(u, v * 8.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(at, (float) n[0], (float) n[1], (float) n[2]);
    }

    private static double[] ring(double[] side, double[] over, double turn) {
        double c = Math.cos(turn), s = Math.sin(turn);
        return new double[] {side[0] * c + over[0] * s, side[1] * c + over[1] * s, side[2] * c + over[2] * s};
    }

    private static double[] cross(double ax, double ay, double az, double bx, double by, double bz) {
        double x = ay * bz - az * by, y = az * bx - ax * bz, z = ax * by - ay * bx;
        double length = Math.sqrt(x * x + y * y + z * z);
        return new double[] {x / length, y / length, z / length};
    }

    @Override
    public boolean shouldRenderOffScreen(WraithDartChargerBlockEntity charger) {
        return true;
    }

    @Override
    public int getViewDistance() {
        return VIEW;
    }

    @Override
    public AABB getRenderBoundingBox(WraithDartChargerBlockEntity charger) {
        // The path reaches at most the tendon's REACH and the root's stand-off past the block.
        return new AABB(charger.getBlockPos()).inflate(DartTendon.REACH + 1.0);
    }
}
