package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.BridgeShow;
import io.github.branelia.lantea.core.chair.StarMapTiming;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The navigation-chair show, drawn straight into its world.
 *
 * <p>A spiral galaxy flies out of the crystal, our Sun and a far star are marked
 * in it and joined by an arc with the distance between them, and then the galaxy
 * scatters into a sheet. The sheet folds and funnels, the dials at both stars
 * light one by one, and a stream of particles carries a traveller from one star
 * to the other.
 */
final class BridgeHologram {

    /**
     * Where the disc sits - in the block's own space, so it lines up exactly with
     * the floor and with whatever else gets drawn there.
     */
    private static final Vector3f CENTRE = new Vector3f(0.0f, 2.85f, -1.25f);

    /** Scaled to the console proportional to the floor model. */
    private static final float SCALE = 0.8f;

    /** Its lean toward you, so you read a disc rather than an ellipse. */
    private static final float TILT = (float) Math.toRadians(38.0);

    /** The galaxy's extra lean, eased away as it dissolves into the sheet. */
    private static final float GALAXY_TILT = (float) Math.toRadians(20.0);

    /** The galaxy's radius in local units. */
    private static final float GALAXY_RADIUS = 1.35f;

    /** The pitch of the spiral arms. */
    private static final float PITCH = (float) Math.toRadians(21.0);

    /** Where our Sun and the far star are from the centre, arm by arm. */
    private static final float[] SUN = armPoint(0.62f, 1.8207964f);

    /**
     * SUN and FAR_STAR read PITCH while the class initialises, so PITCH must stay declared above
     * them. Moved below, it would still be 0 here, tan(0) would be 0, and every theta would come
     * out infinite.
     */
    private static final float[] FAR_STAR = armPoint(0.70f, 5.012389f);

    /** Distance the picture claims between them - pictorial, said out loud. */

    private static final double GALAXY_LIGHT_YEARS = 50_000.0;

    /** How far out the far stars sit - beyond everything here, as real ones are. */
    private static final float FAR_STARS_RADIUS = 4.0f;

    /**
     * A point on the spiral at the given radius, with the arm's phase added to its
     * angle.
     */
    private static float[] armPoint(float radius, float angle) {
        // This is the same log spiral that galaxy() lays its arms on, starting from radius 0.14,
        // so both marked stars sit on an arm's centre line. The radius must be positive, because
        // log(0) is negative infinity.
        float theta = (float) (Math.log(radius / 0.14f) / Math.tan(PITCH)) + angle;
        return new float[] {(float) Math.cos(theta) * radius, (float) Math.sin(theta) * radius};
    }

    /** Where the galaxy's points are scattered, so they can be carried into being. */
    private static final float[][] GALAXY = galaxy();

    /** The sheet the galaxy dissolves into. */
    private static final float[][] SHEET = sheet();

    /** The sky behind us, a shell of far points around the centre. */
    private static final float[][] FAR_STARS = farStars();

    /** The bevy of particles that escorts us. */
    private static final float[][] STREAM = stream();

    private BridgeHologram() {}

    // ---- the galaxy itself -------------------------------------------------

    @SuppressWarnings("SuspiciousNameCombination")
    private static float[][] galaxy() {
        // The seed is fixed, so every run and every client builds the same galaxy. The order of
        // the random calls, including those inside star(), shapes every point, so adding or moving
        // a call reshuffles the whole disc.
        Random random = new Random(41);
        List<float[]> stars = new ArrayList<>();
        // The bar runs through the centre, so there is a band across the disc, not
        // a dot.
        for (int i = 0; i < 700; i++) {
            float r = Math.abs((float) random.nextGaussian() * 0.09f);
            double a = random.nextDouble() * Math.PI * 2.0;
            // The x coordinate is stretched by 1.3, so the core reads as an elongated bar. The
            // point's height is passed third, as y.
            stars.add(star(random, (float) Math.cos(a) * r * 1.3f, (float) Math.sin(a) * r,
                    (float) random.nextGaussian() * 0.03f, 1.0f, 0.78f, 0.47f, 0.8f, r));
        }
        // Two full arms and two fainter stubs between them.
        float[][] arms = {{0.0f, 1.0f}, {(float) Math.PI, 1.0f}, {(float) (Math.PI / 2), 0.45f},
                {(float) (Math.PI * 3 / 2), 0.45f}};
        for (float[] arm : arms) {
            // A weight of 0.45 gives a stub (int)(900) tries against an arm's 2000. Rejections
            // below leave fewer points than that.
            for (int i = 0; i < (int) (2000 * arm[1]); i++) {
                // 1 - nextDouble() lies in (0, 1], so the log is never infinite. Radii follow an
                // exponential with a mean of 0.32, starting at 0.14. About exp(-0.86/0.32), or
                // roughly 7%, fall past 1 and are dropped.
                float r = 0.14f + (float) (-Math.log(1.0 - random.nextDouble()) * 0.32);
                if (r > 1.0f)
                    continue;

                float theta = (float) (Math.log(r / 0.14f) / Math.tan(PITCH)) + arm[0];
                // The scatter widens with the radius, from about 0.02 near the core to 0.059 at
                // the rim.
                float spread = 0.014f + 0.045f * r;
                float c = random.nextFloat();
                // About 3% of arm stars are pink; the rest are blue-white, shaded by c.
                boolean pink = random.nextFloat() < 0.03f;
                stars.add(star(random, (float) Math.cos(theta) * r + (float) random.nextGaussian() * spread,
                        (float) Math.sin(theta) * r + (float) random.nextGaussian() * spread,
                        (float) random.nextGaussian() * 0.01f, pink ? 1.0f : 0.35f + 0.35f * c,
                        pink ? 0.43f : 0.65f + 0.20f * c, pink ? 0.67f : 1.0f, 0.35f + 0.40f * random.nextFloat(), r));
            }
        }
        // The void around it, dimmer and bluer - what gives it somewhere to be.
        for (int i = 0; i < 700; i++) {
            // Here the radius is clamped, not rejected, so about exp(-3), or roughly 5%, of the
            // void points sit exactly on the 1.05 ring.
            float r = Math.min(1.05f, (float) (-Math.log(1.0 - random.nextDouble()) * 0.35));
            double a = random.nextDouble() * Math.PI * 2.0;
            stars.add(star(random, (float) Math.cos(a) * r, (float) Math.sin(a) * r,
                    (float) random.nextGaussian() * 0.02f, 0.27f, 0.39f, 0.75f, 0.3f, r));
        }
        return stars.toArray(new float[0][]);
    }

    /**
     * A star in the galaxy: its position, colour, brightness and radius from the
     * core, then a random value that staggers its arrival and a random drift
     * direction for when the galaxy scatters.
     */
    private static float[] star(Random random, float x, float z, float y, float r, float g, float b, float light,
            float radius) {
        // The layout is: [0] x, [1] z, [2] height, [3..5] rgb, [6] brightness, [7] radius, [8]
        // arrival stagger in [0,1), and [9..11] drift in [-0.5,0.5). render() reads it by these
        // indices.
        return new float[] {x, z, y, r, g, b, light, radius, random.nextFloat(), random.nextFloat() - 0.5f,
                random.nextFloat() - 0.5f, random.nextFloat() - 0.5f};
    }

    /**
     * The sheet the galaxy becomes: grid lines over [-1,1] by [-0.55,0.55], and a
     * scatter of shimmering gas points over the same area.
     */
    private static float[][] sheet() {
        Random random = new Random(43);
        List<float[]> points = new ArrayList<>();
        // This builds 27 rows of 61 points each, the lines running along x. The layout is: [0] x,
        // [1] y, [2] 1 for grid and 0 for gas, [3..5] rgb, [6] shimmer phase, [7] brightness.
        for (int i = 0; i <= 26; i++) {
            for (int k = 0; k <= 60; k++) {
                points.add(new float[] {-1.0f + 2.0f * k / 60.0f, (float) (-0.55 + 1.1 * i / 26.0), 1.0f, 0.27f, 0.47f,
                        1.0f, 0.0f, 1.0f});
            }
        }
        // Only every second of the 27 columns is drawn: 14 lines of 41 points, spaced 2/13 apart
        // in x.
        for (int k = 0; k <= 26; k += 2) {
            for (int i = 0; i <= 40; i++) {
                points.add(new float[] {-1.0f + 2.0f * k / 26.0f, (float) (-0.55 + 1.1 * i / 40.0), 1.0f, 0.27f, 0.47f,
                        1.0f, 0.0f, 1.0f});
            }
        }
        for (int i = 0; i < 1200; i++) {
            boolean warm = random.nextFloat() < 0.30f;

            // Gas points carry 0 in [2], which render() uses to give them the shimmer instead of
            // the grid's flat glow.
            points.add(new float[] {random.nextFloat() * 2.0f - 1.0f,
                    (float) ((random.nextFloat() - 0.5f) * 2.0 * 0.55), 0.0f, warm ? 1.0f : 0.67f, warm ? 0.78f : 0.78f,
                    warm ? 0.55f : 1.0f, random.nextFloat() * 6.28f, 0.5f + random.nextFloat()});
        }
        return points.toArray(new float[0][]);
    }

    /**
     * The far sky: a scatter over the whole sphere with a denser, dimmer band
     * through the middle, tilted off the horizontal, in mild colours with the
     * occasional larger star.
     */
    private static float[][] farStars() {
        Random random = new Random(47);
        float[][] stars = new float[1500][];
        float tilt = 0.5f;
        for (int i = 0; i < stars.length; i++) {
            boolean band = random.nextFloat() < 0.55f;
            double a = random.nextDouble() * Math.PI * 2.0;
            // Outside the band, u is uniform on [-1,1], which spreads points evenly over the
            // sphere. Band points keep |u| ≤ 0.18.
            double u = band ? (random.nextDouble() - 0.5) * 0.36 : random.nextDouble() * 2.0 - 1.0;
            double s = Math.sqrt(1.0 - u * u);

            float x = (float) (s * Math.cos(a));
            float y = (float) u;
            float z = (float) (s * Math.sin(a));

            // The band is rotated about x by 0.5 radians. The layout is: [0..2] position at radius
            // 4, [3..5] rgb, [6] brightness, [7] twinkle phase, [8] 1 for the rare large star
            // (3.5%).
            float ty = y * (float) Math.cos(tilt) - z * (float) Math.sin(tilt);
            float tz = y * (float) Math.sin(tilt) + z * (float) Math.cos(tilt);

            float kind = random.nextFloat();
            float[] colour = kind < 0.12f ? new float[] {1.0f, 0.75f, 0.55f}
                    : kind < 0.25f ? new float[] {0.63f, 0.75f, 1.0f} : new float[] {0.84f, 0.88f, 1.0f};
            stars[i] = new float[] {x * FAR_STARS_RADIUS, ty * FAR_STARS_RADIUS, tz * FAR_STARS_RADIUS, colour[0],
                    colour[1], colour[2], band ? 0.25f + random.nextFloat() * 0.30f : 0.30f + random.nextFloat() * 0.55f,
                    random.nextFloat() * 6.28f, random.nextFloat() < 0.035f ? 1f : 0f};
        }
        return stars;
    }

    /** The bevy that escorts us: particles along the path, each with its own lane and pace. */
    private static float[][] stream() {
        Random random = new Random(53);
        float[][] stream = new float[700][];
        for (int i = 0; i < stream.length; i++) {
            // The layout is: [0] starting place along the path in [0,1), [1] spiral phase, [2]
            // lane width factor, [3] speed from 0.3 to 0.8.
            stream[i] = new float[]{random.nextFloat(), random.nextFloat() * 6.28f, random.nextFloat(),
                    0.3f + random.nextFloat() * 0.5f};
        }
        return stream;
    }

    // ---- the show -----------------------------------------------------------

    /**
     * Draws the whole show at the shared clock.
     *
     * @param pose     the pose of the block
     * @param buffers  where the dots go
     * @param seconds  local show time
     * @param clock    the running clock, for the shimmer and the drift
     * @param left     the frame's own edges, measured with away cancelled out
     * @param up       the frame's own edges, measured with away cancelled out
     * @param facing   for the words alone
     */
    static void render(PoseStack pose, MultiBufferSource buffers, float seconds, float clock, Vector3f left,
            Vector3f up, Quaternionf facing) {
        // Nothing is drawn outside 0–19.5 seconds.
        if (seconds < 0.0f || seconds > 19.5)
            return;

        double t = seconds;
        Matrix4f matrix = pose.last().pose();
        Matrix3f normal = pose.last().normal();
        // vanish is the closing fade. It scales the sky, sheet, dials, marks and haze.
        float vanish = 1.0f - smooth(t - 18.4);

        // How far the galaxy has dissolved into the sheet - two seconds, easing in.
        float dissolve = smooth((t - 6.2) / 2.0);

        // The galaxy's extra lean eases away as the dissolve runs.
        float tilt = TILT + GALAXY_TILT * (1.0f - dissolve);

        float fold = (float) BridgeShow.fold(t);
        float funnel = (float) BridgeShow.funnel(t);

        VertexConsumer light = LiveBuffer.of(buffers, RenderType.eyes(GalaxyHologram.STAR));

        // The sky behind us first, so the ship is flying and not floating in a room.
        farStars(light, matrix, normal, clock, smooth(t / 1.4) * vanish, left, up);

        // ---- the galaxy itself ----------------------------------------------------
        float spin = seconds * 0.05f;

        // How far the galaxy has scattered and faded; at one it is gone.
        float gone = smooth((t - 6.2) / 1.4);

        // Every star flies out of the crystal to its place, the core first.
        if (gone < 1.0f) {
            for (float[] star : GALAXY) {
                // Each star waits 0.1 + radius^0.8 × 1.2 + stagger × 0.2 seconds, then flies for
                // one second. A core star starts at 0.1–0.3 s; one at radius 1 starts at 1.3–1.5
                // s.
                float reach = (float) StarMapTiming.overshoot((t - 0.1 - Math.pow(star[7], 0.8) * 1.2 - star[8] * 0.2) / 1.0);
                if (reach <= 0.0f)
                    continue;

                // Each star drifts off along its own direction as the galaxy scatters,
                // fading in the same breath, so it settles rather than stopping dead.
                Vector3f local = galaxyPoint(star[0], star[1], star[2], spin);
                // The drift is added in galaxy space before the tilt, and vertical drift is under
                // half the horizontal.
                local.add(star[9] * gone * 2.5f, star[11] * gone * 1.2f, star[10] * gone * 2.5f);
                // Past 1, reach carries the lerp beyond the star's place; that is the overshoot
                // settling back.
                Vector3f at = new Vector3f(GalaxyHologram.CRYSTAL).lerp(world(local, tilt), reach);
                // Brightness stops growing once reach reaches 2/3.
                float glow = star[6] * Math.min(1.0f, reach * 1.5f) * (1.0f - gone);
                spot(light, matrix, normal, at, 0.0055f, left, up, star[3] * glow, star[4] * glow, star[5] * glow);
            }
        }

        // ---- the disc opens --------------------------------------------------------
        // Our Sun and the far star, carried from their places in the galaxy onto the
        // sheet.
        float move = smooth((t - 6.2) / 1.6);

        Vector3f sunInGalaxy = galaxyPoint(SUN[0], SUN[1], 0.0f, spin);
        Vector3f farInGalaxy = galaxyPoint(FAR_STAR[0], FAR_STAR[1], 0.0f, spin);
        // JOML's lerp writes into sunInGalaxy and farInGalaxy, so these no longer hold the galaxy
        // positions.
        Vector3f sun = world(sunInGalaxy.lerp(sheetPoint(-0.78, 0.0, fold, funnel), move), tilt);
        Vector3f far = world(farInGalaxy.lerp(sheetPoint(0.78, 0.0, fold, funnel), move), tilt);

        // The arc from Sun to the far star, bowed up over the disc so you see them
        // joined rather than floating apart.
        float distance = smooth((t - 4.2) / 1.2) * (1.0f - smooth((t - 6.2) / 0.6));

        Vector3f arcTop = null;
        if (distance > 0.0f) {
            // These are fresh points, because the ones above were overwritten by lerp.
            Vector3f from = galaxyPoint(SUN[0], SUN[1], 0.0f, spin);
            Vector3f to = galaxyPoint(FAR_STAR[0], FAR_STAR[1], 0.0f, spin);
            // This is the Bézier control point, 0.35 above the midpoint. The curve itself peaks
            // half that high, at 0.175.
            Vector3f bow = new Vector3f(from).add(to).mul(0.5f).add(0.0f, 0.35f, 0.0f);
            for (int i = 0; i <= 60; i++) {
                float k = i / 60.0f;
                // The arc grows out from the Sun as distance rises; samples past it are not drawn
                // yet.
                if (k > distance)
                    break;

                float u = 1.0f - k;
                Vector3f local = new Vector3f(from).mul(u * u).add(new Vector3f(bow).mul(2 * u * k))
                        .add(new Vector3f(to).mul(k * k));
                float glow = 0.7f * distance;
                spot(light, matrix, normal, world(local, tilt), i % 3 == 0 ? 0.008f : 0.004f, left, up, glow,
                        glow * 0.94f, glow * 0.82f);
            }
            // The label sits at 0.27, just above the arc's 0.175 peak.
            arcTop = world(new Vector3f(from).add(to).mul(0.5f).add(0.0f, 0.27f, 0.0f), tilt);
        }

        // Each sheet point is carried out from the nearer of the two stars, those
        // closest to it first.
        if (t > 6.6) {
            for (float[] point : SHEET) {
                // The delay grows with distance from the nearer star. At x = ±0.78 it starts at
                // once, at ±1 after 0.198 s, and at 0 after 0.702 s.
                double start = Math.abs(Math.abs(point[0]) - 0.78) * 0.9;
                float reach = (float) StarMapTiming.overshoot((t - 6.6 - start) / 1.1);
                if (reach <= 0.0f)
                    continue;

                Vector3f to = sheetPoint(point[0], point[1], fold, funnel);
                // x = 0 counts as the right-hand side.
                Vector3f from = sheetPoint(point[0] < 0 ? -0.78 : 0.78, 0.0, fold, funnel);
                Vector3f at = world(from.lerp(to, reach), tilt);
                float glow = point[2] > 0.0f ? 0.35f
                        : (0.3f + 0.5f * (float) Math.pow(Math.sin(clock * 2 + point[6]), 2)) * point[7] * 0.6f;
                // This keeps the overshoot from brightening points past full.
                glow *= Math.min(1.0f, reach) * vanish;
                spot(light, matrix, normal, at, point[2] > 0.0f ? 0.004f : 0.006f, left, up, point[3] * glow,
                        point[4] * glow, point[5] * glow);
            }
        }

        // ---- the dials light one by one -------------------------------------------
        float dial = smooth((t - 8.2) / 0.6) * vanish;
        if (dial > 0.0f) {
            // The float named world does not hide the world(...) method, because Java keeps
            // variable and method names apart.
            for (float world : new float[] {-0.78f, 0.78f}) {
                Vector3f middle = sheetPoint(world, 0.0, fold, funnel);
                for (int k = 0; k < 9; k++) {
                    // Nine lamps sit 40° apart on a 0.07 ring, turning at 0.8 radians per second.
                    double angle = (double) k / 9 * Math.PI * 2.0 + clock * 0.8f;
                    Vector3f local = new Vector3f(middle).add((float) Math.cos(angle) * 0.07f, 0.0f,
                            (float) Math.sin(angle) * 0.07f);

                    // Lamp k lights at 8.4 + 0.12k seconds, so the last one lights at 9.36.
                    boolean lit = t > 8.2 + 0.2 + k * 0.12;
                    float glow = dial;
                    spot(light, matrix, normal, world(local, tilt), lit ? 0.012f : 0.007f, left, up,
                            glow * (lit ? 1f : 0.31f), glow * (lit ? 0.59f : 0.24f), glow * (lit ? 0.24f : 0.20f));
                }
            }
        }

        // ---- the funnel, and the light going down it -------------------------------------
        Vector3f traveller = null;
        Vector3f flash = null;
        float flashSize = 0.0f;

        if (funnel > 0.3f && t < 15.8 + 0.6) {
            Vector3f a = sheetPoint(-0.78, 0.0, fold, funnel);
            Vector3f b = sheetPoint(0.78, 0.0, fold, funnel);

            float open = smooth((t - 13.3) / 0.4) * (1.0f - smooth((t - 15.8) / 0.6));
            if (t > 13.3 && t < 13.9) {
                // f falls from 1 to 0 over 0.6 s, shrinking the flash from 0.56 to 0.08.
                float f = 1.0f - (float) ((t - 13.3) / 0.6);
                flash = world(new Vector3f(a).lerp(b, 0.5f), tilt);
                flashSize = (0.6f * f + 0.1f) * 0.8f;
            }

            // Its own axes across the path, so the particles can spiral.
            Vector3f axis = new Vector3f(b).sub(a);
            // This is perpendicular to the path. If the path runs along z, the cross product
            // vanishes, and y, which is then perpendicular, is used instead.
            Vector3f across = new Vector3f(axis).cross(0.0f, 0, 1);

            if (across.lengthSquared() < 1e-6f)
                across = new Vector3f(0, 1, 0);

            across.normalize();
            // Both unit vectors are perpendicular to the path, so this is unit length too,
            // completing the frame the particles spiral in.
            Vector3f other = new Vector3f(axis).normalize().cross(across);

            if (open > 0.0f) {
                for (float[] particle : STREAM) {
                    // pinch at the throat, wider towards the ends
                    float along = (particle[0] + clock * particle[3] * 0.3f) % 1.0f;
                    float turn = particle[1] + clock * 3.0f;

                    float throat = Math.abs(along - 0.5f) * 2.0f; // 0 in the middle, 1 at either end
                    // The radius goes from 0.02 at the throat to 0.10 at the ends, times the lane
                    // factor.
                    float radius = (0.02f + 0.08f * throat * throat) * particle[2];

                    Vector3f local = new Vector3f(a).lerp(b, along)
                            .add(new Vector3f(across).mul((float) Math.cos(turn) * radius))
                            .add(new Vector3f(other).mul((float) Math.sin(turn) * radius));

                    float glow = 0.8f * open;
                    // Red rises from 0.59 at the ends to 0.98 at the throat, whitening the pinch.
                    spot(light, matrix, normal, world(local, tilt), 0.006f, left, up, glow * (0.59f + 0.39f * (1f - throat)),
                            glow * 0.78f, glow);
                }
            }

            // Us, riding it from one star to the other.
            if (t > 14.2 && t < 14.2 + 1.2) {
                // The traveller crosses between 14.2 and 15.4 seconds.
                traveller = world(new Vector3f(a).lerp(b, smooth((t - 14.2) / 1.2)), tilt);
                spot(light, matrix, normal, traveller, 0.02f, left, up, 1.0f, 1.0f, 1.0f);
            }
        }

        // ---- the two points, each met where it stood --------------------------------------
        float markSun = smooth((t - 2.6) / 0.5) * vanish;
        float markFar = smooth((t - 3.4) / 0.5) * vanish;
        // This pulses between 0.4 and 1.0.
        float beat = 0.7f + 0.3f * (float) Math.sin(clock * 5.0f);

        if (markSun > 0.0f) {
            spot(light, matrix, normal, sun, 0.018f, left, up, markSun, markSun, markSun);
            // The ring tightens from 0.09 to 0.06 as the mark comes up, and dims to 40% as the
            // star moves onto the sheet.
            LocalStarsHologram.ringAround(light, matrix, normal, sun, 0.06f + 0.03f * (1.0f - markSun), left, up,
                    0.8f * markSun * (1.0f - move * 0.6f));
        }

        if (markFar > 0.0f) {
            spot(light, matrix, normal, far, 0.018f, left, up, markFar, markFar, markFar);
            LocalStarsHologram.ringAround(light, matrix, normal, far, 0.06f + 0.03f * (1.0f - markFar), left, up,
                    0.8f * markFar * (1.0f - move * 0.6f));
        }

        VertexConsumer haze = LiveBuffer.of(buffers, RenderType.eyes(AtomHologram.HAZE));
        if (markSun > 0.0f) {
            float h = 0.6f * markSun * beat;
            spot(haze, matrix, normal, sun, 0.11f, left, up, h * 0.47f, h * 0.78f, h);
        }

        if (markFar > 0.0f) {
            float h = 0.6f * markFar * beat;
            spot(haze, matrix, normal, far, 0.11f, left, up, h, h * 0.75f, h * 0.47f);
        }

        if (flash != null)
            spot(haze, matrix, normal, flash, flashSize, left, up, 0.7f, 0.8f, 0.9f);

        if (traveller != null)
            spot(haze, matrix, normal, traveller, 0.10f, left, up, 0.9f, 0.83f, 0.67f);

        // ---- the words, and the number ------------------------------------------------------
        float names = Math.min(markSun, 1.0f) * (1.0f - smooth((t - 6.2) / 0.8));
        // Labels below 0.05 are skipped, since colour() would still draw them at alpha 16.
        if (names > 0.05f) {
            AtomHologram.text(pose, buffers, facing, new Vector3f(up).mul(0.10f).add(sun),
                    Component.translatable("lantea.bridge.sun").getString(), colour(names), 0.0045f, true);
        }

        float farName = Math.min(markFar, 1.0f) * (1.0f - smooth((t - 6.2) / 0.8));
        if (farName > 0.05f) {
            AtomHologram.text(pose, buffers, facing, new Vector3f(up).mul(0.10f).add(far),
                    Component.translatable("lantea.bridge.far_star").getString(), colour(farName), 0.0045f, true);
        }

        if (arcTop != null && distance > 0.05f) {
            // Locale.ROOT keeps the comma grouping the same in every locale.
            AtomHologram.text(pose, buffers, facing, arcTop,
                    Component.translatable("lantea.bridge.distance", String.format(Locale.ROOT, "%,d", lightYears())).getString(),
                    colour(distance), 0.0045f, true);
        }
    }

    // ---- the sky around us ----------------------------------------------------------

    /**
     * The far stars, each twinkling at its own pace, with the rare marked ones drawn
     * larger.
     */
    static void farStars(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, float clock, float strength, Vector3f left, Vector3f up) {
        if (strength <= 0.0f)
            return;

        for (float[] star : FAR_STARS) {
            float twinkle = (float) Math.pow(Math.sin(clock * (1.3f + star[7] * 0.3f) + star[7]), 2);
            float glow = star[6] * strength * (0.55f + 0.45f * twinkle);
            Vector3f at = new Vector3f(star[0], star[1], star[2]).add(CENTRE);
            spot(consumer, matrix, normal, at, star[8] > 0 ? 0.04f : 0.018f, left, up, star[3] * glow, star[4] * glow,
                    star[5] * glow);
        }
    }

    private static long lightYears() {
        // One unit of disc coordinates counts as GALAXY_LIGHT_YEARS, so a separation of 0.5 reads
        // as 25,000. Rounding is to the nearest thousand.
        double apart = Math.hypot(SUN[0] - FAR_STAR[0], SUN[1] - FAR_STAR[1]) * GALAXY_LIGHT_YEARS;
        return Math.round(apart / 1000.0) * 1000L;
    }

    // ---- the machinery both the atom and this use --------------------------------------

    private static int colour(float fraction) {
        // Alpha never drops below 16. A fraction of 0.5 gives 127, so the colour is 0x7FE1EBFF.
        int alpha = Math.max(16, Math.min(255, (int) (255 * fraction)));
        return (alpha << 24) | 0xE1EBFF;
    }

    private static Vector3f galaxyPoint(float x, float z, float y, float spin) {
        float cos = (float) Math.cos(spin);
        float sin = (float) Math.sin(spin);
        // This turns about the vertical by spin, which advances 0.05 radians a second, then scales
        // all three axes by GALAXY_RADIUS.
        float rx = (x * cos - z * sin) * GALAXY_RADIUS;
        float rz = (x * sin + z * cos) * GALAXY_RADIUS;

        return new Vector3f(rx, y * GALAXY_RADIUS, rz);
    }

    private static Vector3f sheetPoint(double along, double across, float fold, float funnel) {
        double[] p = BridgeShow.place(along, across, fold, funnel);
        return new Vector3f((float) p[0], (float) p[1], (float) p[2]);
    }

    /**
     * The world position of something measured on the disc - the tilt about the x
     * axis, then the console's own scale and seat.
     */
    private static Vector3f world(Vector3f local, float tilt) {
        float cos = (float) Math.cos(tilt), sin = (float) Math.sin(tilt);
        // The rotation about x comes before the scale and offset, so CENTRE is not tilted. CENTRE
        // holds the same coordinates as ChairHolo.CENTRE; change both together.
        float y = local.y * cos - local.z * sin, z = local.y * sin + local.z * cos;

        return new Vector3f(local.x, y, z).mul(SCALE).add(CENTRE);
    }

    /** One point of light, a square spanned by left and up; skipped when too dark to see. */
    static void spot(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vector3f at, float half, Vector3f left, Vector3f up, float r, float g, float b) {
        // Anything summing to 0.003 or less in colour emits no quad at all.
        if (r + g + b <= 0.003f)
            return;

        GalaxyHologram.quad(consumer, matrix, normal, at, new Vector3f(left).mul(half), new Vector3f(up).mul(half), r, g, b);
    }

    private static float smooth(double t) {
        return (float) BridgeShow.smooth(t);
    }

}
