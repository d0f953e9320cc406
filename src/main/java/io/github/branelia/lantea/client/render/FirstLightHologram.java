package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.FirstLightShow;

import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The first-light hologram ({@link FirstLightShow} holds the staging): a sphere
 * of thirty-six thousand points carrying a synthetic sky map, which flies out of
 * the crystal, turns, unwraps onto a flat map and zooms in on a cold spot.
 *
 * <p>Every point's direction, map position and colour is computed once in the
 * background, so the per-frame work is rotation and projection only.
 *
 * <p>As the zoom opens, a separate cloud of 26 000 sub-pixel points around the
 * cold spot fades in, sampling the same broad field plus a finer one, and five
 * gold reference rings are traced around the spot.
 */
final class FirstLightHologram {
    private static final Vector3f CENTRE = ChairHolo.CENTRE;
    private static final float RADIUS = 1.0f;

    private static final float MAP_SCALE = 0.46f;
    private static final float BRIGHT = 0.62f;

    private static final float[] PALE = {0.55f, 0.72f, 1.0f};
    private static final float[] GOLD = {1.0f, 0.85f, 0.55f};

    /** Coarse sky points. */
    private static final int POINTS = 36_000;
    /** Sub-pixel cloud for the close shots (see class docs). */
    private static final int FINE_POINTS = 26_000;

    /** Samples per reference ring. */
    private static final int RING_SAMPLES = 360;

    /**
     * Built once on a background thread when the class loads. Until it finishes, render draws
     * nothing, so the first frames of a show may be empty.
     */
    private static final CompletableFuture<Sky> SKY = CompletableFuture.supplyAsync(Sky::build);

    private FirstLightHologram() {
    }

    /** Every direction's numbers, computed once. */
    private static final class Sky {
        /** Unit directions of the coarse cloud, with their longitude (radians). */
        final float[] x = new float[POINTS], y = new float[POINTS], z = new float[POINTS], longitude = new float[POINTS];
        /** The coarse cloud's positions on the Mollweide map. */
        final float[] mapX = new float[POINTS], mapY = new float[POINTS];
        /** Each coarse point's colour. */
        final float[] colour = new float[POINTS * 3];
        /** Each coarse point's delay before it flies out of the crystal. */
        final float[] delay = new float[POINTS];
        /** Each coarse point's jittered start offset around the crystal. */
        final float[] from = new float[POINTS * 3];
        /** Whether a coarse point lies within 0.36 radians of the cold spot. */
        final boolean[] nearSpot = new boolean[POINTS];
        /** The fine cloud: map positions, colours, and how strongly each point sits on a ring. */
        final float[] fineX = new float[FINE_POINTS], fineY = new float[FINE_POINTS], fineColour = new float[FINE_POINTS * 3], onRing = new float[FINE_POINTS];
        /** The reference rings around the cold spot, as map positions. */
        final float[][] ringX = new float[5][RING_SAMPLES + 1], ringY = new float[5][RING_SAMPLES + 1];
        /** Where the cold spot sits on the map. */
        float spotX, spotY;
        /** The cold spot's direction and the frame the fine cloud and rings are placed around it in. */
        private final double[] spot = sphere(1.75, -0.62);
        private double[] across, along;

        static Sky build() {
            var sky = new Sky();
            sky.fill();
            return sky;
        }

        private void fill() {
            // The fixed seed makes the same sky on every run. The sky also depends on the order of
            // the draws below: coarse waves, fine waves, then per point theta, delay and offsets,
            // then fine places. Reordering any of them changes the map.
            var random = new Random(24301L);
            var coarse = waves(random, 360, 2.0, 52.0, false);
            var fine = waves(random, 240, 45.0, 160.0, true);
            var spots = FirstLightShow.mollweide(1.75, -0.62);
            spotX = (float) spots[0];
            spotY = (float) spots[1];
            // A frame around the spot's direction, for the fine cloud and the rings.
            var seed = Math.abs(spot[1]) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
            across = normalise(cross(seed, spot));
            // spot and across are unit and perpendicular, so along is already unit. No normalising
            // is needed.
            along = cross(spot, across);

            var raw = new double[POINTS];
            double squared = 0;
            // The golden angle, π(3 − √5) ≈ 2.400 radians.
            double golden = Math.PI * (3 - Math.sqrt(5));
            for (int i = 0; i < POINTS; i++) {
                // Golden-angle (Fibonacci) spiral: an even spread, with a jittered angle so
                // neighbours in index don't march in a line across the sphere.
                double polar = 1 - 2 * (i + 0.5) / POINTS;
                // Polar heights are evenly spaced in y, which gives equal-area bands. ring is the
                // radius of that latitude circle.
                double ring = Math.sqrt(1 - polar * polar);
                double theta = golden * i + random.nextDouble() * 0.02;
                double px = ring * Math.sin(theta);
                double py = polar;
                double pz = ring * Math.cos(theta);
                x[i] = (float) px;
                y[i] = (float) py;
                z[i] = (float) pz;
                // Longitude is atan2(x, z), the same convention sphere() uses for the spot, so the
                // map and the spot agree.
                double lon = Math.atan2(px, pz);
                longitude[i] = (float) lon;

                var map = FirstLightShow.mollweide(lon, Math.asin(py));
                mapX[i] = (float) map[0];
                mapY[i] = (float) map[1];
                delay[i] = random.nextFloat() * 2.4f;
                // The flight starts from a small jittered cloud around the crystal.
                from[i * 3] = (random.nextFloat() - 0.5f) * 0.08f;
                from[i * 3 + 1] = (random.nextFloat() - 0.5f) * 0.08f;
                from[i * 3 + 2] = (random.nextFloat() - 0.5f) * 0.08f;

                raw[i] = sum(coarse, px, py, pz);
                squared += raw[i] * raw[i];
                nearSpot[i] = angle(px, py, pz) < 0.36;
            }
            // Normalise by the RMS and dig in the cold spot.
            double rms = Math.sqrt(squared / POINTS);
            for (int i = 0; i < POINTS; i++) {
                double value = raw[i] / rms + coldSpot(angle(x[i], y[i], z[i]));
                put(colour, i, FirstLightShow.colour(value));
            }

            // The fine cloud: points scattered within 0.36 radians of the cold spot, sampling
            // the broad field plus a finer one, with concentric rings around the spot.
            var places = new double[FINE_POINTS][];
            var fineRaw = new double[FINE_POINTS];
            double fineSquared = 0;
            for (int i = 0; i < FINE_POINTS; i++) {
                // The square root of a uniform draw spreads points evenly by area over the
                // 0.36-radian cap. The cap matches nearSpot, so the fine cloud covers exactly the
                // coarse points it replaces.
                places[i] = around(0.36 * Math.sqrt(random.nextDouble()), random.nextDouble() * Math.PI * 2);
                fineRaw[i] = sum(fine, places[i][0], places[i][1], places[i][2]);
                fineSquared += fineRaw[i] * fineRaw[i];
            }
            double fineRms = Math.sqrt(fineSquared / FINE_POINTS);
            for (int i = 0; i < FINE_POINTS; i++) {
                var p = places[i];
                double fromSpot = angle(p[0], p[1], p[2]);
                double envelope = Math.exp(-Math.pow(fromSpot / 0.16, 2));
                // The period of 0.026 radians puts crests at the reference-ring radii, (n + 1) ×
                // 0.026. Within 0.012 of the centre the ripple is zeroed, so cos = 1 at the spot
                // itself adds no bright dot.
                double ring = fromSpot > 0.012 ? Math.cos(fromSpot * 2 * Math.PI / 0.026) : 0;
                // The broad field is divided by the coarse RMS, so its colours line up with the
                // coarse points. The fine field adds at 0.42 of its own RMS.
                double value = sum(coarse, p[0], p[1], p[2]) / rms + 0.42 * fineRaw[i] / fineRms
                        + coldSpot(fromSpot) + 0.38 * ring * envelope;
                var map = FirstLightShow.mollweide(Math.atan2(p[0], p[2]), Math.asin(p[1]));
                fineX[i] = (float) map[0];
                fineY[i] = (float) map[1];
                put(fineColour, i, FirstLightShow.colour(value));
                // ring > 0.8 holds within about ±0.0027 radians of a crest (0.6435 / 2π × 0.026).
                onRing[i] = ring > 0.8 ? (float) envelope : 0;
            }

            // The reference rings, 0.026 radians apart around the spot.
            for (int n = 0; n < 5; n++) {
                // The bound is <= so that 361 samples are taken. The last equals the first, which
                // closes the ring.
                for (int j = 0; j <= RING_SAMPLES; j++) {
                    var p = around((n + 1) * 0.026, j / (double) RING_SAMPLES * Math.PI * 2);
                    var map = FirstLightShow.mollweide(Math.atan2(p[0], p[2]), Math.asin(p[1]));
                    ringX[n][j] = (float) map[0];
                    ringY[n][j] = (float) map[1];
                }
            }
        }

        /**
         * Random plane waves: five numbers each, the wave vector (a random direction
         * times a log-uniform wavenumber), the phase, and the strength. The fine field
         * falls off with wavenumber; the broad one peaks around a few wavenumbers.
         */
        private static double[] waves(Random random, int count, double shortest, double longest, boolean fine) {
            var waves = new double[count * 5];
            for (int i = 0; i < count; i++) {
                // Log-uniform: for 2 to 52, the wavenumber is equally likely in each factor of the
                // range, so 2–4 is as likely as 26–52.
                double wavenumber = shortest * Math.pow(longest / shortest, random.nextDouble());
                double polar = random.nextDouble() * 2 - 1;
                double azimuth = random.nextDouble() * Math.PI * 2;
                double horizontal = Math.sqrt(1 - polar * polar);
                waves[i * 5] = horizontal * Math.cos(azimuth) * wavenumber;
                waves[i * 5 + 1] = polar * wavenumber;
                waves[i * 5 + 2] = horizontal * Math.sin(azimuth) * wavenumber;
                waves[i * 5 + 3] = random.nextDouble() * Math.PI * 2;
                // For fine waves, 45 → 1 and 160 → (45/160)^0.7 ≈ 0.41.
                double strength = fine ? Math.pow(shortest / wavenumber, 0.7)
                        : peak(wavenumber, 11.0, 0.9) + 0.4 * peak(wavenumber, 26.0, 0.5) + 0.3 * peak(wavenumber, 4.0, 0.8);
                // A random factor of 0.6 to 1.4 on each strength.
                waves[i * 5 + 4] = strength * (0.6 + 0.8 * random.nextDouble());
            }
            return waves;
        }

        /** A log-normal bump in wavenumber around {@code center}. */
        private static double peak(double wavenumber, double center, double width) {
            var offset = Math.log(wavenumber / center);
            // Equal to 1 at the centre. For width 0.9, a wavenumber e times the centre gives
            // exp(-1/0.9) ≈ 0.33.
            return Math.exp(-offset * offset / width);
        }

        /** Sum of signed waves at a point — see {@link #waves}. */
        private static double sum(double[] waves, double x, double y, double z) {
            double total = 0;
            for (int j = 0; j < waves.length; j += 5) {
                total += waves[j + 4] * Math.cos(waves[j] * x + waves[j + 1] * y + waves[j + 2] * z + waves[j + 3]);
            }
            return total;
        }

        /** A Gaussian dip of depth 2.3 and width 0.1 radians around the spot. */
        private static double coldSpot(double angle) {
            // At 0.1 radians the dip is -2.3/e ≈ -0.85.
            return -2.3 * Math.exp(-Math.pow(angle / 0.1, 2));
        }

        /** Angle between the spot's direction and a direction, in radians. */
        private double angle(double px, double py, double pz) {
            // Clamped because rounding can push the dot product just past ±1, where acos returns
            // NaN.
            return Math.acos(Math.max(-1.0, Math.min(1.0, spot[0] * px + spot[1] * py + spot[2] * pz)));
        }

        /** A point {@code radius} radians from the spot's direction, at {@code angle}. */
        private double[] around(double radius, double angle) {
            double cosR = Math.cos(radius), sinR = Math.sin(radius);
            var point = new double[3];
            for (int k = 0; k < 3; k++) {
                point[k] = spot[k] * cosR + sinR * (across[k] * Math.cos(angle) + along[k] * Math.sin(angle));
            }
            return point;
        }

        private static double[] sphere(double longitude, double latitude) {
            double cosLatitude = Math.cos(latitude);
            return new double[]{cosLatitude * Math.sin(longitude), Math.sin(latitude), cosLatitude * Math.cos(longitude)};
        }

        private static double[] cross(double[] a, double[] b) {
            return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
        }

        private static double[] normalise(double[] v) {
            var length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            return new double[]{v[0] / length, v[1] / length, v[2] / length};
        }

        private static void put(float[] into, int i, float[] rgb) {
            into[i * 3] = rgb[0];
            into[i * 3 + 1] = rgb[1];
            into[i * 3 + 2] = rgb[2];
        }
    }

    static void render(ChairHolograms.Frame frame) {
        double seconds = frame.seconds();
        var sky = SKY.getNow(null);
        // The show runs from 0 to 38 seconds. Outside that, or before the sky is built, nothing is
        // drawn.
        if (sky == null || seconds < 0 || seconds > 38) {
            return;
        }
        var pose = frame.pose();
        var buffers = frame.buffers();
        float clock = frame.clock();

        var matrix = ChairHolo.matrix(pose);
        var normal = ChairHolo.normal(pose);
        var left = frame.left();
        var up = frame.up();

        // Fade out at the end of the show; blend from pale blue to the map's colours early on.
        float vanish = 1 - smooth((seconds - 36.6) / 1.2);
        float bloom = smooth((seconds - 3.5) / 3.0);
        double yaw = FirstLightShow.yaw(seconds), tilt = FirstLightShow.tilt(seconds);
        float cosYaw = (float) Math.cos(yaw), sinYaw = (float) Math.sin(yaw);
        float cosTilt = (float) Math.cos(tilt), sinTilt = (float) Math.sin(tilt);

        // The zoom, and the camera moving towards the spot on the map.
        float zoom = (float) FirstLightShow.zoom(seconds);
        float approach = (float) FirstLightShow.towardsSpot(seconds);
        float cameraX = sky.spotX * approach;
        float cameraY = sky.spotY * approach;
        float scale = MAP_SCALE * zoom;
        // The argument is 0 at zoom 2.4 and 1 at zoom 4.6.
        float detail = smooth((zoom - 2.4) / 2.2);
        // The coarse points near the spot give way to the fine cloud.
        float nearSpotFade = 1 - 0.95f * detail;

        // Points facing the viewer are brighter.
        var toFront = new Vector3f(frame.eye()).sub(CENTRE).normalize();

        var crystal = ChairHolo.CRYSTAL;

        var light = ChairHolo.lights(buffers);
        ChairHolo.farStars(light, pose, frame.clock(), 0.35f * vanish, left, up);
        // Coarse points grow with the square root of the zoom.
        float coarseSize = 0.0065f * (float) Math.sqrt(zoom);
        var coarseLeft = new Vector3f(left).mul(coarseSize);
        var coarseUp = new Vector3f(up).mul(coarseSize);
        var starAt = new Vector3f();
        // After 4 seconds every point is taken as arrived, and reach is not computed.
        boolean flying = seconds < 4;
        for (int i = 0; i < POINTS; i++) {
            float reach = flying ? ChairHolo.reach(seconds, sky.delay[i], 1.4) : 1;
            if (reach <= 0) {
                continue;
            }
            float ex = sky.x[i], ey = sky.y[i], ez = sky.z[i];
            // Yaw turns about the vertical axis first, then tilt about x. Swapping the order
            // changes the motion.
            float wx = ex * cosYaw + ez * sinYaw;
            float wz = -ex * sinYaw + ez * cosYaw;
            float wy = ey * cosTilt - wz * sinTilt;
            wz = ey * sinTilt + wz * cosTilt;
            float facing = wx * toFront.x + wy * toFront.y + wz * toFront.z;
            // Maps facing from -1..1 to brightness 0.3 at the back and 1.0 at the front.
            float facingScale = 0.3f + 0.7f * (facing + 1) / 2;

            starAt.set(CENTRE.x + wx * RADIUS, CENTRE.y + wy * RADIUS, CENTRE.z + wz * RADIUS);
            if (reach != 1) {
                float sx = crystal.x + sky.from[i * 3];
                float sy = crystal.y + sky.from[i * 3 + 1];
                float sz = crystal.z + sky.from[i * 3 + 2];
                starAt.set(sx + (starAt.x - sx) * reach, sy + (starAt.y - sy) * reach, sz + (starAt.z - sz) * reach);
                // Points still in flight also dim with reach, capped at full.
                facingScale *= Math.min(1, reach);
            }

            // Unwrapping: the point slides from the sphere onto its place on the flat map,
            // clipped to the zoom window.
            float unwrapped = (float) FirstLightShow.unwrap(seconds, sky.longitude[i]);
            // Clipping to the zoom window only starts once unwrapping has begun. Until then the
            // whole sphere shows.
            if (unwrapped > 0) {
                float mx = sky.mapX[i] - cameraX, my = sky.mapY[i] - cameraY;
                float thin = window(mx, my, zoom);
                if (thin <= 0) {
                    continue;
                }
                starAt.lerp(new Vector3f(CENTRE.x + mx * scale, CENTRE.y + my * scale, CENTRE.z), unwrapped);
                // As unwrapped reaches 1 the back-facing dimming lifts, since nothing faces away on
                // the flat map.
                facingScale = (facingScale + (1 - facingScale) * unwrapped) * thin;
            }
            if (sky.nearSpot[i]) {
                facingScale *= nearSpotFade;
            }
            facingScale *= BRIGHT * vanish;

            float r = PALE[0] + (sky.colour[i * 3] - PALE[0]) * bloom;
            float g = PALE[1] + (sky.colour[i * 3 + 1] - PALE[1]) * bloom;
            float b = PALE[2] + (sky.colour[i * 3 + 2] - PALE[2]) * bloom;
            // Quads too faint to see are skipped.
            if ((r + g + b) * facingScale > 0.003f) {
                GalaxyHologram.quad(light, matrix, normal, starAt, coarseLeft, coarseUp, r * facingScale, g * facingScale, b * facingScale);
            }
        }

        // The close-up: the fine cloud fading in with the zoom.
        if (detail > 0) {
            fine(sky, light, matrix, normal, seconds, clock, left, up, zoom, scale, cameraX, cameraY, detail * vanish);
        }

        // A soft gold glow over the spot once it has been found.
        float doorFade = smooth((seconds - 25.3) / 2) * detail * vanish;
        if (doorFade > 0) {
            var glow = ChairHolo.haze(buffers);
            var spotAt = new Vector3f(CENTRE.x + (sky.spotX - cameraX) * scale, CENTRE.y + (sky.spotY - cameraY) * scale, CENTRE.z);
            float brightness = 0.06f * doorFade;
            ChairHolo.spot(glow, pose, spotAt, 0.45f, left, up, brightness * GOLD[0], brightness * GOLD[1], brightness * GOLD[2]);
        }

        ShowText.caption(pose, buffers, frame.facing(), FirstLightShow.CAPTIONS, seconds,
                new Vector3f(up).mul(-0.82f).add(CENTRE), up, 0.0045f, true, 0xCFE6FF);
    }

    private static void fine(Sky sky, VertexConsumer light, Matrix4f matrix, Matrix3f normal, double seconds,
                             float clock, Vector3f left, Vector3f up, float zoom, float scale, float cameraX, float cameraY, float fade) {
        // Fine points grow linearly with zoom, faster than the coarse points' square root. This
        // keeps them small on screen as the map enlarges.
        float size = 0.0011f * zoom;
        var fineSize = new Vector3f(left).mul(size);
        var fineUp = new Vector3f(up).mul(size);
        var twinkle = new Vector3f(fineSize).mul(1.3f);
        var twinkleUp = new Vector3f(fineUp).mul(1.3f);
        var starAt = new Vector3f();
        // The ring points light up gold, pulsing gently.
        float lit = smooth((seconds - 25.3) / 2.4) * fade * (0.8f + 0.2f * (float) Math.sin(clock * 3));
        for (int i = 0; i < FINE_POINTS; i++) {
            float mx = sky.fineX[i] - cameraX, my = sky.fineY[i] - cameraY;
            float thin = window(mx, my, zoom);
            if (thin <= 0) {
                continue;
            }
            starAt.set(CENTRE.x + mx * scale, CENTRE.y + my * scale, CENTRE.z);
            float bright = 0.68200004f * fade * thin;
            quadFine(light, matrix, normal, starAt, fineSize, fineUp, sky.fineColour[i * 3] * bright, sky.fineColour[i * 3 + 1] * bright, sky.fineColour[i * 3 + 2] * bright);
            // Only points close to a crest twinkle. The 1.3× quad is drawn over the point's own
            // one.
            if (lit > 0 && sky.onRing[i] > 0.12f) {
                float twinkleBright = lit * sky.onRing[i] * 0.75f * thin;
                quadFine(light, matrix, normal, starAt, twinkle, twinkleUp, GOLD[0] * twinkleBright, GOLD[1] * twinkleBright, GOLD[2] * twinkleBright);
            }
        }

        // The reference rings, traced one after another.
        float draw = (float) Math.max(0, Math.min(1, (seconds - 26.6) / 3.2));
        if (draw <= 0) {
            return;
        }
        var ringSize = new Vector3f(left).mul(0.004f);
        var ringUp = new Vector3f(up).mul(0.004f);
        for (int n = 0; n < 5; n++) {
            // Each ring starts 0.16 later in smooth's argument than the one inside it. Scaling by
            // 1.7 lets the outer rings finish inside the same span.
            float arc = smooth(draw * 1.7 - n * 0.16);
            float ringBright = 0.55f * fade * (1 - n * 0.12f);
            // When arc is 1 the loop reaches index RING_SAMPLES, the closing sample.
            int reached = Math.round(arc * RING_SAMPLES);
            for (int s = 0; s <= reached; s++) {
                float mx = sky.ringX[n][s] - cameraX, my = sky.ringY[n][s] - cameraY;
                float thin = window(mx, my, zoom);
                if (thin <= 0) {
                    continue;
                }
                starAt.set(CENTRE.x + mx * scale, CENTRE.y + my * scale, CENTRE.z);
                float bright = ringBright * thin;
                quadFine(light, matrix, normal, starAt, ringSize, ringUp, GOLD[0] * bright, GOLD[1] * bright, GOLD[2] * bright);
            }
        }
    }

    private static void quadFine(VertexConsumer light, Matrix4f matrix, Matrix3f normal, Vector3f at, Vector3f a, Vector3f b,
                                 float r, float g, float bl) {
        GalaxyHologram.quad(light, matrix, normal, at, a, b, r, g, bl);
    }

    /**
     * At full view everything shows; once zoomed in, an elliptical window whose
     * edge is feathered over its outer eighth.
     */
    private static float window(float dx, float dy, float zoom) {
        // Offsets are scaled by zoom, so the window covers a smaller part of the map the further
        // the view zooms in.
        float u = (float) (dx * zoom / FirstLightShow.HALF_WIDTH), v = (float) (dy * zoom / FirstLightShow.HALF_HEIGHT);
        float radius2 = u * u + v * v;
        if (radius2 >= 1) {
            // Zoom at or near 1 is the full view, so nothing is clipped. The 1.001 allows for
            // float rounding.
            return zoom < 1.001f ? 1 : 0;
        }
        // The feather runs from radius² 0.875 (value 1) to 1 (value 0).
        return zoom < 1.001f ? 1 : Math.min(1, (1 - radius2) * 8);
    }

    /** {@link FirstLightShow#smooth} as a float. */
    private static float smooth(double t) {
        return (float) FirstLightShow.smooth(t);
    }
}
