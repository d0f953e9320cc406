/*
 * Draws a 48-second hologram of vacuum decay around a fixed nucleus point. Stars, virtual pairs,
 * atoms and bubble-wall points are built once at class load from fixed seeds, and each render call
 * then animates those tables using the frame's time, camera axes and eye position. Fades are ramps
 * taken from smooth over time or motion windows. The bubble radius from VacuumDecayShow drives the
 * stars, pairs, atoms, wall and haze alike. The curve, its axes, the bead and the labels are
 * placed by onCurve and flat in the plane spanned by the camera's right and up vectors around
 * CENTRE.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.VacuumDecayShow;

import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Vector3f;

/**
 * Hologram for the {@link VacuumDecayShow}: background stars, virtual pairs,
 * the potential curve with its two minima, atoms and the wall of the growing bubble.
 */
final class VacuumDecayHologram {
    /**
     * The class holds only static members and is never instantiated.
     */
    private VacuumDecayHologram() {
    }

    // Positions of the false and the true vacuum on the curve.
    private static final float FALSE_MINIMUM = 0.20f;
    /**
     * The bead, tunnel and label use this value. energy() has its root factor at 0.85, but its
     * -0.25x tilt gives a slope of -0.25 there, so the actual lowest point lies a little to the
     * right.
     */
    private static final float TRUE_MINIMUM = 0.87f;
    /**
     * RGB colour used for the curve, the axes and intact atoms.
     */
    private static final float[] CALM = {0.55f, 0.82f, 1.0f};
    /**
     * RGB colour for anything inside or broken by the bubble: stars, atoms, the wall's inner layer
     * and the dust haze.
     */
    private static final float[] OTHER = {0.78f, 0.42f, 1.0f};

    /**
     * onCurve maps x from 0 to 1.05 onto a lateral span of this width. For example, x=0 gives
     * -0.95 and x=1.05 gives 0.45.
     */
    private static final float CURVE_WIDTH = 1.4f;
    private static final float CURVE_SHIFT = -0.25f;
    /**
     * Lateral position of the vertical axis, just left of the curve's start at -0.95. The
     * horizontal axis runs from here to about 0.48.
     */
    private static final float EDGE = -0.97999996f;

    private static final float CURVE_HEIGHT = 1.3f;
    /**
     * Every flat() point is an offset from this shared centre.
     */
    private static final Vector3f CENTRE = ChairHolo.CENTRE;

    /**
     * Largest bubble reach for a viewer who is not riding.
     */
    private static final float BYSTANDER_REACH = 2.6f;
    private static final float TEXT_SCALE = 0.0045f;

    /**
     * Narrows VacuumDecayShow.smooth to float. Its argument is the position within a window,
     * written as (t - start) / duration.
     */
    private static float smooth(double x) {
        return (float) VacuumDecayShow.smooth(x);
    }

    /**
     * Must stay declared above STARS, PAIRS and ATOMS. Their builders read NUCLEUS during static
     * initialisation, and it would still be null if it were declared later.
     */
    private static final Vector3f NUCLEUS = new Vector3f(0, 2.75f, -1.8f);

    /**
     * Background stars around the nucleus, seeded so the sky is the same every show.
     */
    private static final float[][] STARS = stars();
    /**
     * 150 pairs laid out as x, y, z, phase, rate and a three-part split direction.
     */
    private static final float[][] PAIRS = pairs();
    private static final float[][] ATOMS = atoms();
    /**
     * 4200 unit-sphere points that are scaled by the radius each frame.
     */
    private static final float[][] WALL = wall(4200);

    private static float[][] stars() {
        // The fixed seed makes every show draw the same sky.
        Random r = new Random(41);
        float[][] s = new float[1500][];
        // i only advances when a star is accepted, so rejected samples are redrawn. Brightness is
        // the product of two uniform values, which favours dim stars.
        for (int i = 0; i < s.length;) {
            float[] p = inBall(r, 3.2f);
            // With NUCLEUS.z at -1.8, only offsets with z at or below 1.35 are kept, so the stars
            // stay behind -0.45.
            if (NUCLEUS.z + p[2] > -0.45f) continue;
            // x, y, z, brightness, phase, tint
            s[i++] = new float[]{NUCLEUS.x + p[0], NUCLEUS.y + p[1], NUCLEUS.z + p[2],
                0.20f + 0.80f * r.nextFloat() * r.nextFloat(), r.nextFloat() * 6.28f, r.nextFloat()};
        }
        return s;
    }

    /** Virtual pairs: two points splitting apart from one shared middle. */
    private static float[][] pairs() {
        // Fixed seed, so the pairs repeat between shows.
        Random r = new Random(43);
        float[][] s = new float[150][];
        for (int i = 0; i < s.length;) {
            float[] p = inBall(r, 2.2f);
            // Offsets with z above 1.3 are rejected, which keeps every pair origin at or behind
            // -0.5.
            if (NUCLEUS.z + p[2] > -0.5f) continue;
            // The rate is between 1.3 and 3.7. Each direction component lies in [-0.5, 0.5) and is
            // not normalised, so split lengths vary.
            s[i++] = new float[]{NUCLEUS.x + p[0], NUCLEUS.y + p[1], NUCLEUS.z + p[2],
                // phase, rate, direction of the split
                r.nextFloat() * 6.28f, 1.3f + r.nextFloat() * 2.4f, r.nextFloat() - 0.5f,
                r.nextFloat() - 0.5f, r.nextFloat() - 0.5f};
        }
        return s;
    }

    /** The atoms: a nucleus and two electron orbits each. */
    private static float[][] atoms() {
        Random r = new Random(47);
        float[][] s = new float[7][];
        for (int a = 0; a < s.length; a++) {
            // x, y, z, orbit size, two pitch/yaw pairs for the orbits, phase
            double angle = a / 7.0 * Math.PI * 2 + 0.4;
            // drop grows from 0.45 for a=0 to 1.65 for a=6, so later atoms sit farther out,
            // tracing a spiral.
            float drop = 0.45f + 0.2f * a;
            // The loop is an ellipse 1.1 wide and 0.45 tall.
            float sx = (float) Math.cos(angle) * drop * 1.1f;
            float ty = (float) Math.sin(angle) * drop * 0.45f;
            // Even atoms sit in front of the nucleus and odd ones behind it, scaled by drop.
            float bz = (a % 2 == 0 ? 0.35f : -0.25f) * drop;
            // The orbit size is between 0.06 and 0.09. Indices 4–7 are the X and Y rotations of
            // the two orbits, and index 8 is the phase.
            s[a] = new float[]{NUCLEUS.x + sx, NUCLEUS.y + ty, NUCLEUS.z + bz,
                0.06f + r.nextFloat() * 0.03f,
                r.nextFloat() * 3.14f, r.nextFloat() * 3.14f, r.nextFloat() * 3.14f,
                r.nextFloat() * 3.14f, r.nextFloat() * 6.28f};
        }
        return s;
    }

    /** A sphere of surface points for the wall of the bubble. */
    private static float[][] wall(int n) {
        // The seed only feeds the per-point phase stored at index 3.
        Random r = new Random(53);
        float[][] s = new float[n][];
        // The golden angle, about 2.39996 rad, which turns each successive point around the axis.
        double golden = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < n; i++) {
            // Heights are spread evenly, from 1 - 1/n down to -1 + 1/n, giving a near-uniform
            // spread over the sphere.
            double up = 1 - 2.0 * (i + 0.5) / n;
            // The ring radius at this height that keeps the point on the unit sphere.
            double ring = Math.sqrt(1 - up * up);
            double around = golden * i;
            s[i] = new float[]{(float) (ring * Math.cos(around)), (float) up,
                (float) (ring * Math.sin(around)), r.nextFloat()};
        }
        return s;
    }

    /**
     * Returns a uniform random point in a ball. A uniform height plus a uniform angle gives a
     * uniform direction, and the cube-root radius gives uniform volume density. For example, half
     * the points fall within 0.794 × radius.
     */
    private static float[] inBall(Random r, float radius) {
        double up = r.nextDouble() * 2 - 1;
        double a = r.nextDouble() * Math.PI * 2;
        double ring = Math.sqrt(1 - up * up);
        float k = (float) Math.cbrt(r.nextDouble()) * radius;
        return new float[]{(float) (ring * Math.cos(a)) * k, (float) up * k, (float) (ring * Math.sin(a)) * k};
    }

    static void render(ChairHolograms.Frame frame) {
        double time = frame.seconds();
        // Nothing is drawn before the show starts or after 48 seconds.
        if (time < 0 || time > 48) return;
        PoseStack pose = frame.pose();
        MultiBufferSource buffers = frame.buffers();
        Vector3f left = frame.left();
        Vector3f up = frame.up();
        // The camera's right is the opposite of its left and is used to lay out the curve and
        // captions.
        Vector3f right = new Vector3f(left).negate();
        Vector3f eye = frame.eye();
        // All oscillations run on this show-controlled value rather than on raw seconds.
        float motion = (float) VacuumDecayShow.motion(time);
        // gone fades everything out over the last 1.2 s, from 46.8 to 48.
        float gone = 1 - smooth((time - 46.8) / 1.2);
        // The bubble grows to just short of the viewer's eye; bystanders are capped at a fixed reach.
        float reach = eye.distance(NUCLEUS) - 0.3f;
        // For example, an eye 5 units away gives a reach of 4.7 for the rider, but only 2.6 for a
        // bystander.
        if (!frame.rider()) reach = Math.min(reach, BYSTANDER_REACH);
        // The floor of 0.8 protects a viewer close to the nucleus: an eye 0.5 away would give a
        // reach of 0.2, which is raised to 0.8.
        float radius = (float) VacuumDecayShow.radius(time, Math.max(0.8f, reach));
        // A single flash: it rises over 38.2–38.45 s and decays over the next second. It is used
        // only for wall brightness.
        float wave = smooth((time - 38.2) / 0.25)
            * (1 - smooth((time - 38.2 - 0.25) / 1.0));
        // Buffer for all the small sharp spots. Soft glows use the haze buffer further down.
        VertexConsumer lights = ChairHolo.lights(buffers);

        // 1 · THE STARS: they fade in, then tremble as the motion builds.
        float starsShown = smooth(time / 3.0) * gone;
        // Jitter starts once motion passes 3 and builds over the next 5 units.
        float breeze = smooth((motion - 3.0) / 5.0);
        for (float[] star : STARS) {
            Vector3f dot = new Vector3f(star[0], star[1], star[2]);
            // Stars within 0.45 of the eye are skipped so none fill the view.
            if (dot.distance(eye) < 0.45f) continue;
            // The star shakes by up to 0.004 in x and y only, with each star's phase
            // desynchronising the shake.
            dot.add(0.004f * breeze * (float) Math.sin(motion * 9 + star[4] * 7),
                0.004f * breeze * (float) Math.cos(motion * 7 + star[4] * 5), 0);
            // The twinkle multiplier swings between 0.2 and 1.0 times the star's brightness.
            float twinkle = star[3] * starsShown * (0.6f + 0.4f * (float) Math.sin(motion * 1.7f + star[4]));
            // The tint at index 5 shifts a star from bluish white toward warmer white.
            float[] colour = {0.78f + 0.22f * star[5], 0.86f, 1.0f - 0.2f * star[5]};

            // Inside the bubble stars dim and take the other colour; just outside
            // its wall they are pushed outward and brighten.
            if (radius > 0) {
                Vector3f away = new Vector3f(dot).sub(NUCLEUS);
                float depth = away.length();
                if (depth < radius) {
                    twinkle *= 0.45f;
                    colour = OTHER;
                } else if (depth < radius + 0.35f) {
                    // grip is 1 at the wall and 0 at 0.35 outside it. For example, 0.1 outside
                    // gives grip 0.714, a push of 0.086 and brightness ×1.43.
                    float grip = 1 - (depth - radius) / 0.35f;
                    dot.add(away.normalize().mul(grip * 0.12f));
                    twinkle *= 1 + 0.6f * grip;
                }
            }
            ChairHolo.spot(lights, pose, dot, 0.009f, left, up, colour[0] * twinkle, colour[1] * twinkle, colour[2] * twinkle);
        }

        // 1b · VIRTUAL PAIRS: two points born at one middle, splitting; none inside the bubble.
        float foam = smooth((motion - 3.0) / 3.0) * (1 - 0.6f * smooth((motion - 22.0) / 4.0)) * gone;
        // Pairs fade in as motion goes from 3 to 6, then drop to 40% after motion 22–26.
        if (foam > 0) {
            for (float[] pair : PAIRS) {
                // Only the positive half of each sine is drawn, so every pair blinks on and off at
                // its own rate.
                float beat = (float) Math.sin(motion * pair[4] + pair[3]);
                Vector3f origin = new Vector3f(pair[0], pair[1], pair[2]);
                // && binds before ||, so a pair is skipped when its beat is off, or when the
                // bubble exists and contains its origin.
                if (beat <= 0 || radius > 0 && origin.distance(NUCLEUS) < radius) continue;
                // The split reaches at most 0.05 times the direction length, at the peak of the
                // beat.
                Vector3f split = new Vector3f(pair[5], pair[6], pair[7]).mul(beat * 0.05f);
                float twinkle = beat * foam * 0.8f;
                // The two points are mirrored about the origin, with the second slightly bluer.
                ChairHolo.spot(lights, pose, new Vector3f(origin).add(split), 0.008f, left, up,
                    twinkle * 0.7f, twinkle * 0.88f, twinkle);
                ChairHolo.spot(lights, pose, new Vector3f(origin).sub(split), 0.008f, left, up,
                    twinkle * 0.55f, twinkle * 0.75f, twinkle);
            }
        }

        // 2 · THE CURVE, traced point by point, with its two axes.
        float wire = smooth((time - 10) / 1.5) * (1 - smooth((time - 22) / 2.0));
        // drawing caps the loop index, so the curve is revealed left to right over 10–12.8 s.
        float drawing = smooth((time - 10) / 2.8);
        if (wire > 0) {
            int segments = 240;
            for (int i = 0; i <= segments * drawing; i++) {
                // x spans 0 to 1.05, matching the divisor in onCurve.
                float x = (float) i / segments * 1.05f;
                float intensity = 0.75f * wire;
                ChairHolo.spot(lights, pose, onCurve(x, 0, right, up), 0.0075f, left, up,
                    CALM[0] * intensity, CALM[1] * intensity, CALM[2] * intensity);
            }
            // Each axis is made of 61 dim points.
            for (int i = 0; i <= 60; i++) {
                float t = i / 60f;
                float intensity = 0.22f * wire;
                // The vertical axis runs in elevation from -0.55 to 0.65.
                float side = -0.55f + 1.2f * t;
                ChairHolo.spot(lights, pose, flat(EDGE, side, right, up), 0.005f, left, up,
                    CALM[0] * intensity, CALM[1] * intensity, CALM[2] * intensity);
                // The horizontal axis lies at elevation -0.55 and runs from EDGE to about 0.48.
                ChairHolo.spot(lights, pose, flat(EDGE + 1.4599999f * t, -0.55f, right, up), 0.005f, left, up,
                    CALM[0] * intensity, CALM[1] * intensity, CALM[2] * intensity);
            }

        }

        // 3 · THE BEAD: it rests in the false minimum, tunnels across to the
        // true one and then falls into the nucleus.
        float sent = smooth((time - 12) / 1.0);
        // The tunnel crossing runs over 19–21.5 s, and the fall into the nucleus over 21.5–24 s.
        float fly = smooth((time - 19) / 2.5);
        float fall = smooth((time - 21.5) / 2.5);
        // The bead is shown from 12 s until 25.3 s.
        if (sent > 0 && time < 25.3) {
            // The wobble in the false well dies away as the flight begins.
            float wobble = (float) Math.sin(motion * 5) * 0.012f * (1 - fly);
            if (fly < 1) {
                // The resting bead fades out as fly rises.
                float head = sent * (1 - fly);
                ChairHolo.spot(lights, pose, onCurve(FALSE_MINIMUM + wobble, 0.045f, right, up), 0.03f, left, up,
                    head * 0.9f, head * 0.96f, head);
            }
            if (fly > 0) {
                // The tunnel line is brightest mid-flight: at fly 0.5 it reaches 0.5.
                float tunnel = (float) Math.sin(fly * Math.PI) * 0.5f;
                // i runs from 1 to 13, so the line stops short of both minima, covering x from
                // about 0.248 to 0.822.
                for (int i = 1; i < 14; i++) {
                    float x = FALSE_MINIMUM + 0.67f * i / 14;
                    // A level line through the barrier at the height of the false minimum.
                    Vector3f tube = onCurve(FALSE_MINIMUM, 0.045f, right, up).lerp(onCurve(TRUE_MINIMUM,
                        0.045f, right, up), (x - FALSE_MINIMUM) / 0.67f);
                    // Only the y component is pinned to the false minimum's height. x and z still
                    // follow the straight line between the minima.
                    tube.y = onCurve(FALSE_MINIMUM, 0.045f, right, up).y;
                    ChairHolo.spot(lights, pose, tube, 0.008f, left, up, tunnel * 0.9f, tunnel * 0.85f, tunnel);
                }

                // The bead leaves the true minimum and moves toward NUCLEUS as fall grows.
                Vector3f bead = onCurve(TRUE_MINIMUM, 0.045f, right, up).lerp(NUCLEUS, fall);
                // It flickers only once fall has reached 1.
                float flicker = fall >= 1 ? 0.6f + 0.4f * (float) Math.sin(motion * 14) : 1f;
                float bright = fly * flicker;
                // The bead shrinks from 0.03 to 0.008 during the fall.
                ChairHolo.spot(lights, pose, bead, 0.03f - 0.022f * fall, left, up,
                    bright * 0.92f, bright * 0.8f, bright);
            }
        }

        // 4 · THE ATOMS: they fly out from the crystal one after another and
        // break apart once the bubble's wall passes them.
        for (int a = 0; a < ATOMS.length; a++) {
            float[] atom = ATOMS[a];
            // Launches are staggered a quarter second apart, starting at 21 s, each taking 1.3 s.
            float flown = ChairHolo.reach(time, 21 + a * 0.25, 1.3);
            // Atoms not yet launched are skipped.
            if (flown <= 0) continue;
            Vector3f home = new Vector3f(atom[0], atom[1], atom[2]);
            // Each atom travels from the crystal toward its home position.
            Vector3f at = new Vector3f(ChairHolo.CRYSTAL).lerp(home, flown);
            float fade = Math.min(1, flown) * gone;
            // Breakage is measured at the home position and ramps over 0.35 of wall travel past
            // it. For example, a wall 0.175 beyond home gives smooth(0.5).
            float contact = radius > 0 ? smooth((radius - home.distance(NUCLEUS)) / 0.35) : 0;
            atom(lights, pose, atom, at, fade, contact, motion, left, up);
        }

        // 5 · THE BUBBLE: a shell of points, thinned out while it is small,
        // flaring once and with a faint inner layer in the other colour.
        if (radius > 0) {
            // Every stride-th wall point is drawn. For example, radius 0.1 gives stride 9, about
            // 467 points, while very small radii are capped at stride 60, or 70 points.
            int stride = Math.max(1, Math.min(60, Math.round(0.9f / radius)));
            // Brightness peaks at 1.75 times gone during the flash and reaches full scale from
            // radius 0.35 upward.
            float brightness = (0.55f + 1.2f * wave) * gone * Math.min(1, 0.3f + radius * 2);
            for (int i = 0; i < WALL.length; i += stride) {
                float[] point = WALL[i];
                // The shell breathes by ±1.2%, with each point's phase offsetting it.
                float shell = radius * (1 + 0.012f * (float) Math.sin(motion * 3 + point[3] * 20));
                Vector3f spot = new Vector3f(point[0], point[1], point[2]).mul(shell).add(NUCLEUS);
                float distance = spot.distance(eye);
                // Wall points within 0.2 of the eye are skipped.
                if (distance < 0.2f) continue;
                float shimmer = 0.75f + 0.25f * (float) Math.sin(motion * 6 + point[3] * 40);
                float glow = brightness * shimmer;
                // Spot size grows with distance, with a floor at 0.3, so far points stay visible.
                ChairHolo.spot(lights, pose, spot, 0.0034f * Math.max(0.3f, distance), left, up, glow * 0.86f, glow * 0.84f, glow);

                // Every third drawn point also gets a dim twin at 95% radius in the other colour.
                if (i % (stride * 3) == 0) {
                    Vector3f twin = new Vector3f(point[0], point[1], point[2]).mul(shell * 0.95f).add(NUCLEUS);
                    float twinGlow = 0.20f * brightness;
                    ChairHolo.spot(lights, pose, twin, 0.0034f * Math.max(0.3f, twin.distance(eye)), left, up,
                        OTHER[0] * twinGlow, OTHER[1] * twinGlow, OTHER[2] * twinGlow);
                }
            }
        }

        // Buffer for the large, soft glows.
        VertexConsumer haze = ChairHolo.haze(buffers);

        if (sent > 0 && time < 25.3) {
            // The glow follows whichever is brighter: the resting bead or the flying one.
            float bright = 0.18f * Math.max(sent * (1 - fly), fly);
            // A soft glow following the bead.
            Vector3f glow = fly > 0
                ? onCurve(TRUE_MINIMUM,
                    0.045f, right, up).lerp(NUCLEUS, fall)
                : onCurve(
                    FALSE_MINIMUM, 0.045f, right, up);
            // Same position as the bead: its resting spot before the flight, the falling path
            // after.
            ChairHolo.spot(haze, pose, glow, 0.12f,
                left, up, bright * 0.8f, bright * 0.85f, bright);
        }

        if (radius > 0) {
            // The haze reaches full strength from radius 0.33 upward.
            float dust = 0.07f * gone * Math.min(1, radius * 3);

            // A soft sphere 5% larger than the bubble, tinting everything inside it.
            ChairHolo.spot(haze, pose, NUCLEUS, radius * 1.05f, left, up,
                OTHER[0] * dust, OTHER[1] * dust, OTHER[2] * dust);
        }

        // 6 · THE LABELS under the two minima.
        if (wire > 0.2f) {
            // Our vacuum is labelled from 13 s, the deeper state from 17 s, both faded by the
            // wire.
            float ours = wire * smooth((time - 13) / 1.0);
            float deeper = wire * smooth((time - 17) / 1.0);

            if (ours > 0.05f) {
                // The label sits 0.12 below the curve, with its alpha scaled by the fade.
                ChairHolo.text(
                    pose, buffers, frame.facing(), onCurve(FALSE_MINIMUM, -0.12f, right,
                        up), Component.translatable("lantea.vacuum_decay.our_vacuum").getString(), colour(ours
                            * 0.85f, 0xBFE0FF), TEXT_SCALE, true);
            }

            if (deeper > 0.05f) {
                ChairHolo.text(
                    pose, buffers, frame.facing(), onCurve(TRUE_MINIMUM, -0.12f, right, up),
                    Component.translatable(
                        "lantea.vacuum_decay.deeper_state").getString(),
                    colour(deeper * 0.85f, 0xDCC8FF),
                    TEXT_SCALE, true);
            }
        }

        // 7 · THE NARRATION: the show's captions beside the curve.
        ShowText.caption(pose, buffers, frame.facing(), VacuumDecayShow.CAPTIONS, time,
            new Vector3f(right).mul(0.8f).add(new Vector3f(up).mul(0.35f)).add(CENTRE),
            up, TEXT_SCALE, false, 0xCFE6FF);
    }

    /** A nucleus with two electron orbits; {@code compression} is how far the bubble's wall has broken it. */
    private static void atom(VertexConsumer lights, PoseStack pose, float[] atom, Vector3f at,
                             float fade, float compression, float motion,
                             Vector3f left, Vector3f up) {
        // Weight of the intact colours. compression blends the atom toward OTHER.
        float home = 1 - compression;
        for (int n = 0; n < 2; n++) {
            // The outer orbit is 1.7 times the inner one, and both shrink to half size at full
            // compression.
            float size = atom[3] * (1 + n * 0.7f) * (1 - 0.5f * compression);
            // Both basis vectors get the same rotations, so they stay perpendicular and the orbit
            // is a true circle.
            Vector3f xAxis = tilt(1, 0, 0, atom[4 + n * 2], atom[5 + n * 2]);
            Vector3f yAxis = tilt(0, 0, 1, atom[4 + n * 2], atom[5 + n * 2]);
            float dye_r = CALM[0] * home + OTHER[0] * compression;
            float dye_g = CALM[1] * home + OTHER[1] * compression;
            float dye_b = CALM[2] * home + OTHER[2] * compression;

            for (int i = 0; i < 40; i++) { // the orbit as a faint ring
                double angle = i / 40.0 * Math.PI * 2;
                // The wall buckles the ring.
                float wobble = 1 + compression * 0.35f * (float) Math.sin(angle * 3 + motion * 4 + n);
                // Rings dim to 30% as the atom breaks.
                float glow = 0.3f * fade * (1 - 0.7f * compression);
                ChairHolo.spot(lights, pose, orbit(at, xAxis, yAxis, angle, size * wobble), 0.0045f, left, up,
                    dye_r * glow, dye_g * glow, dye_b * glow);
            }

            // The electron with a short tail, flung outward as the atom breaks.
            double wheel = motion * (2.4f - n * 0.9f) + atom[8] + n;
            // The fling grows with the square of compression. At full compression it reaches 0.27
            // for the inner electron and 0.495 for the outer one.
            float loose = compression * compression * 0.45f * (0.6f + n * 0.5f);
            // One head followed by five tail points, each trailing 0.12 rad behind the last.
            for (int i = 0; i < 6; i++) {
                double angle = wheel - i * 0.12;
                Vector3f goal = orbit(at, xAxis, yAxis, angle, size);

                Vector3f off = new Vector3f(goal).sub(at);
                goal.add(off.normalize().mul(loose));
                // Tail points are 40% as strong as the head and fade linearly. All of them vanish
                // at compression 1.
                float glow = fade * (1 - compression) * (1 - i / 6f) * (i == 0 ? 1 : 0.4f);
                ChairHolo.spot(lights, pose, goal, i == 0 ? 0.011f : 0.007f, left, up, glow * 0.8f, glow * 0.95f, glow);
            }
        }

        // The nucleus: seven particles that spread apart and turn as the atom breaks.
        for (int t = 0; t < 7; t++) {
            // Particles are spaced 2.4 rad apart, and they spin with motion only as compression
            // grows.
            double angle = t * 2.4 + atom[8] + compression * motion;
            // Particle 0 stays at the centre. The others sit at 0.014, rising to 0.07 at full
            // compression.
            float spread = (t == 0 ? 0 : 0.014f) * (1 + compression * 4);

            // They spread in the camera's left/up plane, so the cluster always faces the viewer.
            Vector3f goal = new Vector3f(at)
                .add(new Vector3f(left).mul(spread * (float) Math.cos(angle)))
                .add(new Vector3f(up).mul(spread * (float) Math.sin(angle)));

            float glow = 0.9f * fade * (1 - 0.6f * compression);
            // Alternating warm and cool particles.
            if (t % 2 == 0) ChairHolo.spot(lights, pose, goal, 0.013f, left, up,
                glow, glow * (0.62f - 0.2f * compression), glow * (0.35f + 0.5f * compression));
            else ChairHolo.spot(lights, pose, goal, 0.013f, left, up,
                glow * (0.6f + 0.2f * compression), glow * (0.75f - 0.3f * compression), glow);
        }

    }

    /**
     * Rotates the unit vector about X first, then about Y.
     */
    private static Vector3f tilt(float x, float y, float z, float rx, float ry) {
        return new Vector3f(x, y, z).rotateX(rx).rotateY(ry);
    }

    /**
     * The point at the given angle on a circle of radius size in the plane of the two axes.
     */
    private static Vector3f orbit(Vector3f center, Vector3f xAxis, Vector3f yAxis, 
            double angle, float size) {

        return new Vector3f(center).add(new Vector3f(xAxis).mul(size
            * (float) Math.cos(angle))).add(new Vector3f(yAxis).mul(size * (float)Math.sin(angle)));
    }

    // A double well, tilted so that the right-hand minimum lies lower.
    private static float energy(float x) {
        // The quartic's zeros are at 0.2 and 0.85. The tilt gives energy(0.2) = -0.05 and
        // energy(0.85) = -0.2125, so the right well is deeper.
        return 16 * (x - FALSE_MINIMUM) * (x - FALSE_MINIMUM) *
             (x - 0.85f) * (x - 0.85f)
             - 0.25f * x;
    }

    private static Vector3f onCurve(float x, float lift, Vector3f right, Vector3f up) {
        // Maps x linearly. For example, x=0.2 gives a lateral position of -0.683.
        float across = (x / 1.05f - 0.5f) * CURVE_WIDTH + CURVE_SHIFT;

        // For example, x=0.2 with a lift of 0.045 gives 1.3 × -0.05 - 0.10 + 0.045 = -0.12.
        return flat(across, energy(x) * CURVE_HEIGHT - 0.10f + lift, right, up);
    }

    /**
     * Builds CENTRE + lateral × right + elevation × up.
     */
    private static Vector3f flat(float lateral, float elevation, Vector3f right, Vector3f up) {
        Vector3f horizontal = new Vector3f(right).mul(lateral);
        Vector3f vertical = new Vector3f(up).mul(elevation);
        return horizontal.add(vertical).add(CENTRE);
    }

    /** Fades an RGB colour by the given fraction. */
    private static int colour(float intensity, int argb) {
        // Delegates to ShowText.colour so the labels fade the same way the captions do.
        return ShowText.colour(intensity, argb);
    }
}
