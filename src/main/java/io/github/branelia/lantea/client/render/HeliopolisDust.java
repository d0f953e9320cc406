package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.heliopolis.Book;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;

/**
 * Dust motes that rise from the dome top in swirling streaks, each leaving
 * after its own delay and fading out as it climbs, plus a short-lived glow
 * at the dome top.
 */
@SuppressWarnings("null")
final class HeliopolisDust {

    /**
     * Built once from seed 972, so every run yields the same 2600 motes.
     */
    private static final float[][] MOTES = motes();

    private HeliopolisDust() {
    }

    private static float[][] motes() {
        Random random = new Random(972L);
        float[][] motes = new float[2600][];
        for (int i = 0; i < motes.length; i++) {
            // departure time, climb speed, start angle, start radius,
            // swirl over the climb, outward drift, size, gold flag, wobble phase,
            // share of the full height each rises to
            float leave = (float) Math.pow(random.nextFloat(), 1.3d) * 16f;
            float speed = 0.8f + random.nextFloat() * 0.4f;
            float angle = random.nextFloat() * 6.2832f;
            // The square root spreads start points evenly over a disc of radius 0.2.
            float from = (float) Math.sqrt(random.nextFloat()) * 0.2f;
            float swirl = (1f + random.nextFloat() * 1.5f) * (random.nextBoolean() ? 1f : -1f);
            float spread = 0.05f + random.nextFloat() * 0.3f;
            float size = 0.6f + random.nextFloat() * 0.8f;
            float gold = random.nextFloat() < 0.2f ? 1f : 0f;
            float reach = 0.55f + random.nextFloat() * 0.45f;
            // Index order read below: 0 leave, 1 speed, 2 angle, 3 from, 4 swirl, 5 spread, 6
            // size, 7 gold, 8 wobble phase, 9 reach.
            motes[i] = new float[] {leave, speed, angle, from, swirl, spread, size, gold,
                    random.nextFloat() * 6.2832f, reach};
        }
        return motes;
    }

    static void render(double t, PoseStack pose, MultiBufferSource buffers, Camera camera) {
        Vector3f left = new Vector3f(camera.getLeftVector());
        Vector3f up = new Vector3f(camera.getUpVector());
        VertexConsumer light = ChairHolo.lights(buffers);

        for (float[] mote : MOTES) {
            double age = t - mote[0]; // seconds this mote has been rising
            // Speeds of 0.8 to 1.2 give climbs of 28.3 to 42.5 seconds.
            double rise = 34f / mote[1]; // how long its climb lasts
            // This keeps u in [0, 1); for u above 1, where would take pow of a negative base and
            // get NaN.
            if (age < 0d || age >= rise) {
                continue; // not yet up, or done climbing
            }
            double u = age / rise;
            Vector3f at = where(mote, u);
            // Clamped at lift-off, so a fresh mote's tail starts at its start point.
            Vector3f was = where(mote, Math.max(0d, (age - 1d) / rise)); // a second behind
            // age / 2 reaches 1 after two seconds; (u - 0.4) / 0.6 runs from 0 at 40% of the climb
            // to 1 at its end.
            float glow = (float) (Book.smooth(age / 2d) * (1d - Book.smooth((u - 0.4d) / 0.6d)));
            glow *= mote[6];
            float size = 0.022f * mote[6];
            if (mote[7] > 0f) {
                ChairHolo.streak(light, pose, was, at, size, left, up, glow, 0.8f * glow, 0.45f * glow);
            } else {
                ChairHolo.streak(light, pose, was, at, size, left, up, glow, 0.5f * glow, 0.1f * glow);
            }
        }

        // a soft glow at the dome top that fades in and out over the first seconds
        float flare = (float) (Book.smooth(t / 3d) * (1d - Book.smooth((t - 16d) / 12d)));
        // t / 3 reaches 1 at three seconds and (t - 16) / 12 runs 0 to 1 between 16 and 28
        // seconds.
        if (flare > 0f) {
            VertexConsumer haze = ChairHolo.haze(buffers);
            ChairHolo.spot(haze, pose, new Vector3f(0f, (float) Book.DOME_TOP, 0f), 0.8f, left, up,
                    0.5f * flare, 0.24f * flare, 0.05f * flare);
        }
    }

    /** A mote's place along its rise, u from lifting off (0) to fading out (1). */
    private static Vector3f where(float[] mote, double u) {
        // At u = 0.5 the mote is already at 1 - 0.5^1.7, about 69% of its height.
        double eased = 1d - Math.pow(1d - u, 1.7d); // leaves fast, climbs slow
        // A reach of 0.55 to 1 tops out 4.1 to 7.5 above DOME_TOP.
        double y = Book.DOME_TOP + 7.5d * mote[9] * eased; // climbs from the dome top
        // The wobble is scaled by u, so it is zero at lift-off and grows as the mote drifts out.
        double radius = mote[3] + mote[5] * u + 0.08d * Math.sin(u * 7d + mote[8]) * u;
        double angle = mote[2] + mote[4] * u;
        return new Vector3f((float) (Math.cos(angle) * radius), (float) y, (float) (Math.sin(angle) * radius));
    }
}
