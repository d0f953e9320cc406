package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.StarMapTiming;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The shared machinery of a navigation-chair show.
 *
 * <p>Static, and thin: the quad, the stroke and the words stay with the holograms
 * that already draw them; what is kept here is a pose-taking front to them, the
 * two buffers, the far sky and the overshoot timing.
 */
public final class ChairHolo {

    /**
     * The disc's place in the block's own space - what every chair projects onto.
     */
    public static final Vector3f CENTRE = new Vector3f(0.0f, 2.85f, -1.25f);

    /** The crystal the galaxy's stars fly out from. */
    public static final Vector3f CRYSTAL = new Vector3f(GalaxyHologram.CRYSTAL);

    private ChairHolo() {}

    /** The light character every chair shares - additive stars, so overlap brightens. */
    public static VertexConsumer lights(MultiBufferSource buffers) {
        // This uses the same sprite and render type BridgeHologram draws its lights with, so a
        // chair's spots match the bridge's.
        return LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR));
    }

    /** The soft haze, for the places worth dwelling on rather than marking. */
    public static VertexConsumer haze(MultiBufferSource buffers) {
        // This uses the same haze layer BridgeHologram uses for its marks and flash.
        return LiveBuffer.of(buffers, RenderType.eyes(AtomHologram.HAZE));
    }

    /** One point of light, face-on, at whatever the pose has been moved to. */
    public static void spot(VertexConsumer into, PoseStack pose, Vector3f at, float half, Vector3f left, Vector3f up,
            float red, float green, float blue) {
        // This goes through BridgeHologram.spot, so near-black spots are skipped here too.
        BridgeHologram.spot(into, pose.last().pose(), pose.last().normal(), at, half, left, up, red, green, blue);
    }

    /** A streak from one point to another. */
    public static void streak(VertexConsumer into, PoseStack pose, Vector3f from, Vector3f to, float half,
            Vector3f left, Vector3f up, float red, float green, float blue) {
        GalaxyHologram.streak(into, pose.last().pose(), pose.last().normal(), from, to, half, left, up, red, green, blue);
    }

    /** A quad from a point and two edges - for the strokes that are not spots. */
    public static void quad(VertexConsumer into, PoseStack pose, Vector3f at, Vector3f across, Vector3f down,
            float red, float green, float blue) {
        GalaxyHologram.quad(into, pose.last().pose(), pose.last().normal(), at, across, down, red, green, blue);
    }

    /** Words, billboarded. */
    public static void text(PoseStack pose, MultiBufferSource buffers, Quaternionf facing, Vector3f at, String text,
            int colour, float scale, boolean centred) {
        AtomHologram.text(pose, buffers, facing, at, text, colour, scale, centred);
    }

    /** The sky behind them, for a chair that flies somewhere. */
    public static void farStars(VertexConsumer into, PoseStack pose, float clock, float strength,
            Vector3f left, Vector3f up) {
        // The sky is offset by BridgeHologram's CENTRE and drawn at radius 4 around it, whatever
        // the pose.
        BridgeHologram.farStars(into, pose.last().pose(), pose.last().normal(), clock, strength, left, up);
    }

    /**
     * Where a point with the given delay and flight time has got to, past 1 by the
     * overshoot.
     */
    public static float reach(double seconds, double delay, double flight) {
        // This is 0 at the delay and 1 one flight later. With seconds 2, delay 1.5 and flight 1,
        // it is 0.5 before easing. A zero flight divides by zero.
        return (float) StarMapTiming.overshoot((seconds - delay) / flight);
    }

    /** The galaxy's sprite and the atom's haze, for the one place wanting it by hand. */
    public static ResourceLocation starSprite() {
        return GalaxyHologram.STAR;
    }

    public static ResourceLocation hazeSprite() {
        return AtomHologram.HAZE;
    }

    /** The pose's own matrices, for a module writing to them directly. */
    public static Matrix4f matrix(PoseStack pose) {
        // These are the matrices of the pose's current top entry, so push and transform before
        // fetching them.
        return pose.last().pose();
    }

    public static Matrix3f normal(PoseStack pose) {
        return pose.last().normal();
    }
}
