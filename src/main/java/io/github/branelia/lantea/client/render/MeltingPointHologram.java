package io.github.branelia.lantea.client.render;

import static io.github.branelia.lantea.core.chair.MeltingPointShow.ALMOND_LONG;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.CAPTIONS;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.alongAlmond;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.alongBeam;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.bend;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.cooled;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.flowWeight;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.flowWeightPeak;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.held;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.inPlane;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.melt;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.participates;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.reach;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.released;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.smooth;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.spectatorsLeft;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.sprayLeft;
import static io.github.branelia.lantea.core.chair.MeltingPointShow.turn;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.MeltingPointShow;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;

/**
 * The melting-point hologram: two nuclei crossing along the beam, the nucleons that meet melting
 * into an almond-shaped drop, then the spray of tracks and the jets that follow, driven by the
 * timing in {@linkplain MeltingPointShow}.
 *
 * <p>Every position is placed about {@code ChairHolo.CENTRE}.
 */
final class MeltingPointHologram {
    private MeltingPointHologram() {
        // static only
    }

    private static final Vector3f CENTRE = ChairHolo.CENTRE;
    private static final float SCALE = 0.42F;

    private static final float THIN = 0.055F;
    private static final int SPRAY = 1_400;
    private static final int JET_FRAGMENTS = 18;
    private static final int DROP_POINTS = 280;

    private static final double JET_ANGLE = 1.05;

    private static final float[] HOT = {0.84F, 0.94F, 1.0F};
    private static final float[] COOL = {1.0F, 0.72F, 0.42F};

    private static final float TEXT_SCALE = 0.0045F;

    /**
     * Built once when the class loads and then only read, so every frame and every chair draws the
     * same matter.
     */
    private static final Matter MATTER = new Matter();

    static void render(ChairHolograms.Frame frame) {
        double t = frame.seconds();
        // The show runs from 0 to 58 s, and nothing is drawn outside that window. The 55.5 s fade
        // below has its argument reach 1 at 57.5 s, before this cutoff.
        if (t < 0.0 || t > 58.0) {
            return;
        }
        PoseStack pose = frame.pose();
        MultiBufferSource buffers = frame.buffers();
        Vector3f left = frame.left();
        Vector3f up = frame.up();
        View view = new View(t);
        Matter m = MATTER;
        // These are scratch vectors reused for every point to avoid allocating per spot. `was`
        // carries a track's previous point into the next streak.
        var at = new Vector3f();
        var was = new Vector3f();

        float vanish = 1.0F - (float) smooth((t - 55.5) / 2.0);

        float cooled = (float) cooled(t);
        float[] colour = mix(HOT, COOL, cooled);

        var lights = ChairHolo.lights(buffers);
        ChairHolo.farStars(lights, pose, frame.clock(), 0.5F * vanish, left, up);

        // The two nuclei along the beam; once they have crossed, only the nucleons that took no
        // part are drawn.
        float along = (float) alongBeam(t);
        // The crossing at 5.5 s is repeated in the drop and flash tests below. Keep all three in
        // step.
        boolean crossed = t >= 5.5;
        float showing = crossed ? (float) spectatorsLeft(t) * 0.8F * vanish : 0.85F * vanish;
        if (showing > 0.01F) {
            // The second nucleus is drawn at the negated beam position, so the two move toward
            // each other and then apart.
            nucleus(lights, pose, view, at, left, up, m.first, crossed ? m.firstMet : null, along, showing);
            nucleus(lights, pose, view, at, left, up, m.second, crossed ? m.secondMet : null, -along, showing);
        }

        // The quarks of the nucleons that met, shimmering in place while the matter melts.
        float melt = (float) melt(t) * vanish;
        if (melt > 0.01F) {
            float shake = frame.clock() * 2.4F;
            // Quarks are stored four floats each (across, deep, phase, speed), so the count is
            // length / 4.
            for (int i = 0; i < m.quarks.length / 4; i++) {
                float across = m.quarks[i * 4] + 0.05F * (float) Math.sin(shake * m.quarks[i * 4 + 3] + m.quarks[i * 4 + 2]);
                float deep = m.quarks[i * 4 + 1]
                        + 0.05F * (float) Math.cos(shake * m.quarks[i * 4 + 3] * 1.1F + m.quarks[i * 4 + 2] * 2.0F);
                // The beam coordinate only wobbles by ±0.04, which keeps the quarks close to the
                // plane where the nuclei met.
                view.place(at, 0.04F * Math.sin(shake + m.quarks[i * 4 + 2]), across, deep);
                ChairHolo.spot(lights, pose, at, 0.006F, left, up, 0.62F * melt, 0.74F * melt, 0.8F * melt);
            }
        }

        // The spray of tracks, tinted by how far the matter has cooled.
        float spraying = (float) sprayLeft(t) * 0.55F * vanish;
        if (spraying > 0.01F) {
            for (Track track : m.spray) {
                track(lights, pose, view, at, was, left, up, track, t, colour, spraying);
            }
        }
        // The jets from 26 s on: a bright one and a faint one opposite it.
        if (t >= 26.0) {
            // The jets rise over the first second after 26 s and fade as (t - 44) / 3 runs to 1 at
            // 47 s. The glow below uses the same expression and must stay equal to it so both fade
            // together.
            float struck = (float) smooth(t - 26.0) * (1.0F - (float) smooth((t - 44.0) / 3.0)) * vanish;
            for (Track track : m.jets) {
                track(lights, pose, view, at, was, left, up, track, t, track.faint() ? colour : HOT,
                        struck * (track.faint() ? 0.16F : 0.85F));
            }
        }

        var mists = ChairHolo.haze(buffers);

        // The drop of melted matter.
        if (t >= 5.5) {
            drop(mists, pose, view, at, left, up, m, t, colour, vanish);
        }

        // A short flash at the moment of crossing.
        if (t >= 5.5 && t < 6.0) {
            // Falls linearly from 1 at 5.5 s to 0 at 6.0 s. The spot shrinks from size 0.62 to
            // 0.12 over that time.
            float burst = 1.0F - (float) ((t - 5.5) / 0.5);
            view.place(at, 0.0, 0.0, 0.0);
            ChairHolo.spot(mists, pose, at, 0.5F * burst + 0.12F, left, up, burst, burst, burst);
        }

        // A dim glow on the side of the faint jet, fading with the jets.
        if (t >= 26.0) {
            float swallowed = (float) smooth(t - 26.0) * (1.0F - (float) smooth((t - 44.0) / 3.0)) * vanish;
            // This is the faint jets' axis, the same angle they are built with, at radius 0.45.
            double away = Math.PI + JET_ANGLE;
            view.place(at, 0.0, 0.45 * Math.sin(away), 0.45 * Math.cos(away));
            ChairHolo.spot(mists, pose, at, 0.16F, left, up, 0.38F * swallowed, 0.2F * swallowed, 0.09F * swallowed);
        }

        // The caption sits 1.3 to the side opposite `left` and 0.35 up from the centre.
        ShowText.caption(pose, buffers, frame.facing(), CAPTIONS, t,
                new Vector3f(left).mul(-1.3F).add(new Vector3f(up).mul(0.35F)).add(CENTRE), up, TEXT_SCALE, false,
                0xD8ECFF);
    }

    /** One nucleus, squashed thin along the beam; with marks given, only its unmarked nucleons are drawn. */
    private static void nucleus(VertexConsumer into, PoseStack pose, View view, Vector3f at, Vector3f left, Vector3f up,
            float[] nucleons, boolean[] met, float along, float shown) {
        // Nucleons are (x, y, z) triples and `met` has one mark per nucleon, so the arrays must
        // stay 3:1 (624 floats, 208 marks).
        for (int i = 0; i < nucleons.length / 3; i++) {
            if (met != null && met[i]) {
                continue;
            }
            // Only x is multiplied by THIN, so a unit ball becomes a disc 0.11 thick along the
            // beam.
            view.place(at, along + nucleons[i * 3] * THIN, nucleons[i * 3 + 1], nucleons[i * 3 + 2]);
            ChairHolo.spot(into, pose, at, 0.007F, left, up, 0.68F * shown, 0.82F * shown, 0.95F * shown);
        }
    }

    /**
     * The drop: its glowing points scaled to the drop's current size, pulsing gently, fading as it
     * is released.
     */
    private static void drop(VertexConsumer into, PoseStack pose, View view, Vector3f at, Vector3f left, Vector3f up,
            Matter m, double t, float[] colour, float vanish) {
        float across = (float) inPlane(t);
        float deep = (float) alongAlmond(t);
        float pulse = 1.0F + 0.05F * (float) Math.sin(t * 3.2);

        // Rises over 0.8 s after the crossing, drops to half as (t - 17) / 10 reaches 1 at 27 s,
        // and is removed entirely by `released`. `held` can add up to 0.35 more until release.
        float strength = (float) smooth((t - 5.5) / 0.8) * (1.0F - 0.5F * (float) smooth((t - 17.0) / 10.0))
                * (1.0F - (float) released(t)) * vanish;
        strength += 0.35F * (float) held(t) * (1.0F - (float) released(t)) * vanish;
        if (strength <= 0.01F) {
            return;
        }
        float glow = 0.1F * strength;
        for (int i = 0; i < DROP_POINTS; i++) {
            // The stored fractions are multiplied by the drop's current size. Across uses inPlane
            // and deep uses alongAlmond, while the random depth is scaled by the across size.
            view.place(at, m.drop[i * 4 + 2] * across * pulse, m.drop[i * 4] * across * pulse,
                    m.drop[i * 4 + 1] * deep * pulse);
            float own = 0.75F + 0.25F * (float) Math.sin(t * 2.1 + m.drop[i * 4 + 3]);
            ChairHolo.spot(into, pose, at, 0.085F, left, up, colour[0] * glow * own, colour[1] * glow * own,
                    colour[2] * glow * own);
        }
    }

    /** One track: a short tail of streaks behind its head, fading toward the back. */
    private static void track(VertexConsumer into, PoseStack pose, View view, Vector3f at, Vector3f was, Vector3f left,
            Vector3f up, Track track, double t, float[] colour, float shown) {
        // Nothing is drawn until the head has moved past its starting radius, or while the track
        // is hidden.
        double head = reach(t, track.born(), track.speed(), track.from());
        if (head <= track.from() || shown <= 0.01F) {
            return;
        }
        boolean started = false;
        // Four points 0.09 apart give three streaks at 0.78, 0.56 and 0.34 of `shown`. The first
        // point only seeds `was`.
        for (int step = 0; step < 4; step++) {
            double radius = head - step * 0.09;
            if (radius < track.from()) {
                break;
            }
            double angle = track.angle() + bend(radius, track.charge());
            view.place(at, track.along() * radius * 0.5, radius * Math.sin(angle), radius * Math.cos(angle));
            if (started) {
                float fade = shown * (1.0F - step * 0.22F);
                ChairHolo.streak(into, pose, was, at, 0.006F, left, up, colour[0] * fade, colour[1] * fade,
                        colour[2] * fade);
            }
            was.set(at);
            started = true;
        }
    }

    /**
     * A linear blend: 0 gives `from`, 1 gives `to`. It returns a new array on each call.
     */
    private static float[] mix(float[] from, float[] to, float toward) {
        return new float[]{from[0] + (to[0] - from[0]) * toward, from[1] + (to[1] - from[1]) * toward,
                from[2] + (to[2] - from[2]) * toward};
    }

    /** Everything the hologram draws, generated once from a fixed seed. */
    private static final class Matter {
        /** Three quarks around each nucleon that met: (across, deep, phase, speed). */
        final float[] quarks;
        /** 208 nucleons per nucleus, as (x, y, z) triples. */
        final float[] first = new float[624], second = new float[624];
        /** Which nucleons of each nucleus meet the other one. */
        final boolean[] firstMet = new boolean[208], secondMet = new boolean[208];

        /** The drop's points: (across fraction, along fraction, depth, phase). */
        final float[] drop = new float[DROP_POINTS * 4];

        /** The spray tracks, their directions weighted by the flow weight. */
        final Track[] spray = new Track[SPRAY];

        /** The jets in pairs: a bright track and a faint one going the opposite way. */
        final Track[] jets = new Track[JET_FRAGMENTS * 2];

        /** A fixed seed, so the matter looks the same every time. */
        private final Random random = new Random(3_932_445);

        /**
         * Everything below comes from one seeded Random, so changing the count or order of any
         * draw changes all the matter drawn after it.
         */
        Matter() {
            // The nuclei sit at ±0.425. This must match `inAlmond` and the 0.575 divisor below.
            double half = 0.425;
            List<float[]> met = new ArrayList<>();
            // Each nucleus is tested against the other's centre. Both append to the same `met`
            // list, so the quarks cover both nuclei.
            fill(first, firstMet, half, -half, met);
            fill(second, secondMet, -half, half, met);

            // Three quarks scattered about every nucleon that met.
            quarks = new float[met.size() * 3 * 4];
            for (int i = 0; i < met.size(); i++) {
                float[] where = met.get(i);
                for (int q = 0; q < 3; q++) {
                    int k = (i * 3 + q) * 4;
                    quarks[k] = where[0] + (float) random.nextGaussian() * 0.07F;
                    quarks[k + 1] = where[1] + (float) random.nextGaussian() * 0.07F;
                    quarks[k + 2] = random.nextFloat() * 6.28F; // phase
                    quarks[k + 3] = 0.6F + random.nextFloat();  // speed
                }
            }

            for (int i = 0; i < DROP_POINTS; i++) {
                float[] where = inAlmond();
                // Dividing by 1 - 0.425 = 0.575, the overlap's half-width across for unit nuclei,
                // and by the almond's length stores fractions of about -1..1. For example, y = 0.2
                // is stored as about 0.35.
                drop[i * 4] = (float) (where[0] / 0.575);
                drop[i * 4 + 1] = (float) (where[1] / ALMOND_LONG);
                drop[i * 4 + 2] = (float) random.nextGaussian() * 0.3F;
                drop[i * 4 + 3] = random.nextFloat() * 6.28F;
            }

            for (int i = 0; i < SPRAY; i++) {
                // Speed is 0.46–0.90 and the start radius is 0–0.3, where the square root spreads
                // starts evenly over the disc. Beam drift is ±0.55, birth is at 17–21.5 s, and the
                // charge is ±1.
                spray[i] = new Track(direction(), 0.46F + 0.44F * random.nextFloat(),
                        0.3F * (float) Math.sqrt(random.nextDouble()), (random.nextFloat() - 0.5F) * 1.1F,
                        17.0F + random.nextFloat() * 4.5F, random.nextBoolean() ? 1 : -1, false);
            }

            // The jets: a fan of paths each, just off the jet's axis.
            for (int i = 0; i < JET_FRAGMENTS; i++) {
                // A spread of ±0.13 rad about the axis and a beam drift of ±0.25.
                float spread = (random.nextFloat() - 0.5F) * 0.26F;
                float along = (random.nextFloat() - 0.5F) * 0.5F;
                // Even indices are bright jets (speed 1.5–2.0) and odd ones faint (0.5–0.8). Each
                // pair shares spread and drift so the faint one mirrors the bright one, and both
                // are born at 26 s to match the render test.
                jets[i * 2] = new Track((float) JET_ANGLE + spread, 1.5F + 0.5F * random.nextFloat(), 0.2F,
                        along, 26.0F, random.nextBoolean() ? 1 : -1, false);
                jets[2 * i + 1] = new Track((float) (Math.PI + JET_ANGLE) + spread, 0.5F + 0.3F * random.nextFloat(),
                        0.2F, along, 26.0F, random.nextBoolean() ? 1 : -1, true);
            }
        }

        private void fill(float[] into, boolean[] marks, double centre, double other, List<float[]> met) {
            for (int i = 0; i < 208; i++) {
                float[] at = inBall();
                double y = centre + at[1];
                into[i * 3] = at[0];
                into[i * 3 + 1] = (float) y;
                into[i * 3 + 2] = at[2];
                marks[i] = participates(y, at[2], other);
                if (marks[i]) {
                    met.add(new float[]{(float) y, at[2]});
                }
            }
        }

        private float[] inBall() {
            while (true) {
                // Rejection from the cube keeps points even within the unit ball. About 52% of
                // draws (π/6) are accepted.
                float x = random.nextFloat() * 2.0F - 1.0F;
                float y = random.nextFloat() * 2.0F - 1.0F;
                float z = random.nextFloat() * 2.0F - 1.0F;
                if (x * x + y * y + z * z <= 1.0F) {
                    return new float[]{x, y, z};
                }
            }
        }

        /** A point in the overlap of both nuclei. */
        private float[] inAlmond() {
            double half = 0.425;
            while (true) {
                float y = random.nextFloat() * 2.0F - 1.0F;
                float z = random.nextFloat() * 2.0F - 1.0F;
                // Only points inside both nuclei are kept.
                if (participates(y, z, half) && participates(y, z, -half)) {
                    return new float[]{y, z};
                }
            }
        }

        /** A track direction, drawn by rejection against the flow weight. */
        private float direction() {
            while (true) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // An angle is kept with probability flowWeight / peak. The peak must be at least
                // the largest weight, or the strongest directions are under-drawn.
                if (random.nextDouble() * flowWeightPeak() <= flowWeight(angle)) {
                    return (float) angle;
                }
            }
        }
    }

    /**
     * One track: its direction, speed, starting radius, drift along the beam, birth time, the
     * charge it bends by, and whether it is drawn faint.
     */
    private record Track(float angle, float speed, float from, float along, float born, int charge, boolean faint) {
    }

    /** The hologram turning about the vertical by {@linkplain MeltingPointShow#turn turn} quarter turns. */
    private static final class View {
        private final float cos, sin;

        View(double t) {
            // One unit of `turn` is a quarter turn: turn 1 gives a yaw of π/2.
            double yaw = Math.PI * turn(t) / 2.0;
            cos = (float) Math.cos(yaw);
            sin = (float) Math.sin(yaw);
        }

        /** (along, across, deep) in the hologram's own units, rotated and placed about the centre. */
        Vector3f place(Vector3f into, double along, double across, double deep) {
            // Rotates beam and depth about the vertical, uses `across` as height, and scales by
            // 0.42.
            return into.set(CENTRE.x() + SCALE * (float) (along * cos + deep * sin),
                    CENTRE.y() + SCALE * (float) across, CENTRE.z() + SCALE * (float) (-along * sin + deep * cos));
        }
    }
}
