/*
 * Draws a timed light show for show times 0 to 66 seconds, as glowing points and floating text
 * placed in a plane that faces the viewer and passes through the binary. Each layer is weighted by
 * a fade built from smooth() of a shifted, scaled time. The wave layers move their points by the
 * plus and cross strain from GravitationalWaveShow, read at the moment the wave left the binary: t
 * minus distance over SPEED. The point sets SHEET and ROOM are built once, when the class loads.
 * render() collects the hole centres while drawing the holes, then draws haze over them, then
 * labels and captions, so the haze pass must stay after the holes.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.GravitationalWaveShow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the gravitational-wave show around the chair: a sheet rippling outward
 * from the binary, the room stretched by the passing wave, a test ring, the
 * orbiting holes, the strain trace and the closing lattice, with their labels.
 */
final class GravitationalWaveHologram {
    private GravitationalWaveHologram() {
    }

    private static final Vector3f VIEW = new Vector3f(0.0F, 2.1F, 0.1F);
    private static final Vector3f BINARY = new Vector3f(0.0F, 4.6F, -2.4F);
    /**
     * Unit vector from the binary towards the viewer. VIEW minus BINARY is (0, -2.5, 2.5), so this
     * is about (0, -0.707, 0.707). These statics read each other as they are initialised in order,
     * so TOWARDS must stay above RISE and RING.
     */
    private static final Vector3f TOWARDS = new Vector3f(VIEW).sub(BINARY).normalize();
    private static final Vector3f ACROSS = new Vector3f(1.0F, 0.0F, 0.0F);
    /**
     * Perpendicular to both TOWARDS and ACROSS, about (0, 0.707, 0.707): up and towards the
     * viewer. ACROSS and RISE span the display plane that plane() uses. Both are shared and are
     * only copied before any mul or add, never changed in place.
     */
    private static final Vector3f RISE = new Vector3f(TOWARDS).cross(ACROSS).normalize();

    /**
     * Wave speed in blocks per second, used for the travel delay. A sheet point 3 blocks out shows
     * the strain sent 1 second earlier.
     */
    private static final float SPEED = 3.0F;
    private static final float SHEET_RADIUS = 4.0F;
    private static final float RING_RADIUS = 1.0F;

    /** The ring sits on the line from the binary to the viewer, 1.5 blocks short of the viewer. */
    private static final Vector3f RING = new Vector3f(TOWARDS)
            .mul(VIEW.distance(BINARY) - 1.5F)
            .add(BINARY);
    /**
     * Extra gain on the ring's displacement only, so the ring deforms more visibly than the sheet.
     */
    private static final float RING_STRETCH = 1.6F;
    private static final float TEXT = 0.008F;

    private static final float[][] SHEET = sheet();
    private static final float[][] ROOM = room();

    /**
     * Samples a disc of radius SHEET_RADIUS on a 0.28 grid in plane coordinates. It leaves out a
     * hole of radius 0.45 around the binary, where the holes are drawn. The steps accumulate in
     * float, so the last row and column may fall just short of 4.
     */
    private static float[][] sheet() {
        var points = new ArrayList<float[]>();
        for (float u = -SHEET_RADIUS; u <= SHEET_RADIUS; u += 0.28F) {
            for (float v = -SHEET_RADIUS; v <= SHEET_RADIUS; v += 0.28F) {
                if (Math.hypot(u, v) <= SHEET_RADIUS && Math.hypot(u, v) > RING_RADIUS * 0.45F) {
                    points.add(new float[] { u, v });
                }
            }
        }
        return points.toArray(new float[0][]);
    }

    /** A grid of points filling the room, one per block. */
    private static float[][] room() {
        var points = new ArrayList<float[]>();
        // 9 x-values, 6 heights and 9 depths give 486 points, each raised half a block to sit
        // mid-block.
        for (int x = -4; x <= 4; x++) {
            for (int y = 0; y <= 5; y++) {
                for (int z = -5; z <= 3; z++) {
                    points.add(new float[] { x, y + 0.5F, z });
                }
            }
        }
        return points.toArray(new float[0][]);
    }

    /**
     * Draws nothing outside 0 to 66 seconds. Inside that span, every layer except the sheet skips
     * its loop when its fade is not positive.
     */
    static void render(ChairHolograms.Frame frame) {
        double t = frame.seconds();
        if (t < 0.0 || t > 66.0) {
            return;
        }

        PoseStack pose = frame.pose();
        MultiBufferSource buffers = frame.buffers();
        Vector3f left = frame.left();
        Vector3f up = frame.up();
        Vector3f eye = frame.eye();

        float vanish = 1.0F - smooth((t - 64.8) / 1.2);
        // lattice rises from 51.5 seconds and is subtracted through (1 - lattice) from strain, the
        // sheet, the ring and the formula, so those layers give way as the lattice arrives.
        float lattice = smooth((t - 51.5) / 2.0);
        float strain = smooth((t - 14.0) / 3.5) * (1.0F - lattice);
        float sheetIn = smooth((t - 1.0) / 3.0) * (1.0F - lattice) * vanish;
        boolean merged = GravitationalWaveShow.merged(t);
        float phase = (float) GravitationalWaveShow.phase(t);
        var light = ChairHolo.lights(buffers);

        // The sheet, displaced by the wave as it travels outward. Past the merger
        // the crests die away and the sheet keeps ringing.
        float shine = smooth((t - 8.0) / 4.0);
        for (var s : SHEET) {
            float r = (float) Math.hypot(s[0], s[1]);
            // Retarded time: the moment the wave now at radius r left the binary.
            double sent = t - r / SPEED;
            float plus = (float) GravitationalWaveShow.plus(sent) * strain;
            float cross = (float) GravitationalWaveShow.cross(sent) * strain;
            float angle = (float) Math.atan2(s[1], s[0]);
            // Two bright arms that lie along twice the orbit phase, the same phase that turns the
            // holes. Clamping at zero and then raising to the 8th power keeps only narrow bands
            // near each crest.
            float crest = (float) Math.pow(Math.max(0.0, Math.cos(2.0 * GravitationalWaveShow.phase(sent) - 2.0 * angle)), 8.0);
            if (GravitationalWaveShow.merged(sent)) {
                // After the merger the arm pattern decays, falling to e^-1 (about 0.37) 1.5
                // seconds past MERGER. Twice the raw strain amplitude is added, so the sheet keeps
                // glowing with the ringdown.
                float damping = (float) Math.exp(-(sent - GravitationalWaveShow.MERGER) / 1.5);
                crest = crest * damping
                        + (float) Math.hypot(GravitationalWaveShow.plus(sent), GravitationalWaveShow.cross(sent)) * 2.0F;
            }
            // Applies half the strain matrix [[plus, cross], [cross, -plus]] to (u, v). With plus
            // 0.2 and cross 0, the point (1, 0) moves to (1.1, 0) and (0, 1) moves to (0, 0.9):
            // stretched one way, squeezed the other.
            float du = 0.5F * (plus * s[0] + cross * s[1]);
            float dv = 0.5F * (cross * s[0] - plus * s[1]);
            var at = plane(BINARY, s[0] + du, s[1] + dv);
            float glow = sheetIn * (0.14F + 0.50F * crest * shine);
            ChairHolo.spot(light, pose, at, 0.012F, left, up, 0.47F * glow, 0.75F * glow, glow);
        }

        // The room: each point is stretched about the ring by the wave reaching it,
        // leaving out the points right at the viewer.
        float roomIn = strain * vanish;
        if (roomIn > 0.0F) {
            for (var p : ROOM) {
                var at = new Vector3f(p[0], p[1], p[2]);
                // Points within 0.7 of the eye are skipped, so no spot lands on the viewer.
                if (at.distance(eye) < 0.7F) {
                    continue;
                }
                double sent = t - at.distance(BINARY) / SPEED;
                float plus = (float) GravitationalWaveShow.plus(sent);
                float cross = (float) GravitationalWaveShow.cross(sent);
                // Room points are projected onto the display plane around RING, so the stretch is
                // centred on the ring and grows with distance from it. Unlike the sheet, the room
                // uses the raw strain; only its brightness is scaled by roomIn.
                var from = new Vector3f(at).sub(RING);
                float u = from.dot(ACROSS);
                float v = from.dot(RISE);
                at.add(new Vector3f(ACROSS).mul(0.5F * (plus * u + cross * v)));
                at.add(new Vector3f(RISE).mul(0.5F * (cross * u - plus * v)));
                // Brightness follows the strain amplitude, capped at 0.3. An amplitude of 0.15
                // gives swing 0.5, and glow becomes roomIn × (0.08 + 0.45 × 0.25), about 0.19
                // roomIn.
                float swing = Math.min(1.0F, (float) Math.hypot(plus, cross) / 0.3F);
                float glow = roomIn * (0.08F + 0.45F * swing * swing);
                ChairHolo.spot(light, pose, at, 0.012F, left, up, 0.47F * glow, 0.75F * glow, glow);
            }
        }

        // The ring: its stretched points drawn beside their rest positions.
        float ringIn = smooth((t - 14.0) / 1.5) * (1.0F - lattice) * vanish;
        if (ringIn > 0.0F) {
            // The ring sits about 2.04 blocks from the binary, so it shows strain sent roughly
            // 0.68 seconds earlier. The trace uses this same delay.
            double sent = t - RING.distance(BINARY) / SPEED;
            float plus = (float) GravitationalWaveShow.plus(sent) * strain * RING_STRETCH;
            float cross = (float) GravitationalWaveShow.cross(sent) * strain * RING_STRETCH;
            for (int i = 0; i < 32; i++) {
                double a = i / 32.0 * Math.PI * 2.0;
                float u = RING_RADIUS * (float) Math.cos(a);
                float v = RING_RADIUS * (float) Math.sin(a);
                float du = 0.5F * (plus * u + cross * v);
                float dv = 0.5F * (cross * u - plus * v);
                var at = plane(RING, u + du, v + dv);
                ChairHolo.spot(light, pose, at, 0.020F, left, up, 0.80F * ringIn, 0.92F * ringIn, ringIn);
                // Rest positions are drawn smaller and dimmer, so the displacement can be read
                // against them.
                var rest = plane(RING, u, v);
                ChairHolo.spot(light, pose, rest, 0.008F, left, up, 0.15F * ringIn, 0.18F * ringIn, 0.20F * ringIn);
            }
        }

        // The shape: an outline around both holes, sized by their separation and
        // turning with the orbit.
        float shape = smooth((t - 7.5) / 1.5)
                * (1.0F - smooth((t - 13.5) / 1.5));
        if (shape > 0.0F) {
            float separation = (float) GravitationalWaveShow.separation(t);
            for (int i = 0; i < 64; i++) {
                double a = i / 64.0 * Math.PI * 2.0;
                // An ellipse whose long half-axis is 0.9 of the separation plus 0.35 and whose
                // short half-axis is 0.24. It is rotated by the orbit phase, so it turns with the
                // holes.
                float along = (float) Math.cos(a) * (separation * 0.9F + 0.35F);
                float aside = (float) Math.sin(a) * 0.24F;
                float u = along * (float) Math.cos(phase) - aside * (float) Math.sin(phase);
                float v = along * (float) Math.sin(phase) + aside * (float) Math.cos(phase);
                ChairHolo.spot(light, pose, plane(BINARY, u, v), 0.010F, left, up, shape, 0.78F * shape, 0.47F * shape);
            }
        }

        // The two polarisations, each a breathing circle; the cross one is turned by 45 degrees.
        float apart = smooth((t - 21.0) / 1.5)
                * (1.0F - smooth((t - 27.5) / 1.5));
        if (apart > 0.0F) {
            // h swings between -0.35 and 0.35, so the half-axes, 0.45 × (1 ± h/2), run between
            // about 0.37 and 0.53.
            float h = 0.35F * (float) Math.cos(2.199114857512855 * t);
            for (int side = 0; side < 2; side++) {
                var centre = plane(new Vector3f(TOWARDS).mul(0.6F).add(BINARY), side == 0 ? -2.3F : 2.3F, 0.0F);
                float turn = side == 0 ? 0.0F : (float) (Math.PI / 4.0);
                for (int i = 0; i < 24; i++) {
                    // The second circle's sample angles are offset by -turn and the whole shape is
                    // then rotated by turn. Its points start at the same place on the circle,
                    // while its stretch axes lie at 45 degrees.
                    double a = i / 24.0 * Math.PI * 2.0 - turn;
                    float x = (float) Math.cos(a) * 0.45F * (1.0F + h / 2.0F);
                    float y = (float) Math.sin(a) * 0.45F * (1.0F - h / 2.0F);
                    float u = x * (float) Math.cos(turn) - y * (float) Math.sin(turn);
                    float v = x * (float) Math.sin(turn) + y * (float) Math.cos(turn);
                    ChairHolo.spot(light, pose, plane(centre, u, v), 0.012F, left, up, 0.80F * apart, 0.92F * apart, apart);
                }
            }
        }

        // The holes: two photon rings orbiting their common centre until the
        // merger, then a single ringing one.
        float holes = smooth(t / 1.5) * (1.0F - smooth((t - 50.5) / 1.5)) * vanish;
        var glows = new ArrayList<Vector3f>();
        if (holes > 0.0F) {
            if (!merged) {
                float separation = (float) GravitationalWaveShow.separation(t);
                // The hole of 36 masses sits 29/65 of the separation from the centre, and the hole
                // of 29 masses sits 36/65 on the opposite side. This keeps their common centre of
                // mass at BINARY.
                int total = 65;
                photonRing(light, pose, orbiting(phase, separation * 29.0F / total),
                        radius(36), 0.0F, 0.0F, holes, left, up, glows);
                photonRing(light, pose,
                        orbiting(phase + (float) Math.PI, separation * 36.0F / total),
                        radius(29), 0.0F, 0.0F, holes, left, up, glows);
            } else {
                // After the merger, a single ring of radius(62) wobbles by a quarter of the
                // ringing depth times the cosine of ringPhase. Its axes turn by half of ringPhase
                // on top of the orbit phase.
                double depth = GravitationalWaveShow.ringing(t);
                float ring = (float) (depth * Math.cos(GravitationalWaveShow.ringPhase(t)));
                photonRing(light, pose, BINARY, radius(62),
                        0.25F * ring, phase + (float) GravitationalWaveShow.ringPhase(t) / 2.0F,
                        holes, left, up, glows);
            }
        }

        // The trace: the last eight seconds of the plus strain as it reaches the ring.
        float trace = smooth((t - 28.0 - 1.0) / 1.0)
                * (1.0F - smooth((t - 51.0) / 1.5)) * vanish;
        if (trace > 0.0F) {
            // Offset 0.4 towards the viewer and 1.3 down the plane from the binary.
            var base = new Vector3f(TOWARDS).mul(0.4F).add(plane(BINARY, 0.0F, -1.3F));
            double delay = RING.distance(BINARY) / SPEED;
            for (int i = 0; i <= 160; i++) {
                float s = i / 160.0F;
                // Sample i shows the strain from 8 × (1 - i/160) seconds before now, less the ring
                // delay. The left end is 8 seconds old; the right end is the strain reaching the
                // ring now.
                double sent = t - 8.0 * (1.0 - s) - delay;
                float h = (float) GravitationalWaveShow.plus(sent);
                ChairHolo.spot(light, pose, plane(base, -1.8F + 3.6F * s, 0.7F * h), 0.009F, left, up,
                        0.82F * trace, 0.94F * trace, trace);
                ChairHolo.spot(light, pose, plane(base, -1.8F + 3.6F * s, 0.0F), 0.005F, left, up,
                        0.15F * trace, 0.25F * trace, 0.35F * trace);
            }
        }

        // The lattice: a fixed grid and its strained copy, joined by threads that
        // brighten as the points move apart.
        if (lattice > 0.0F) {
            float fade = lattice * vanish;
            // The lattice uses its own sine pair, amplitude 0.12 with a 2-second period,
            // independent of GravitationalWaveShow.
            float plus = 0.12F * (float) Math.cos(Math.PI * t);
            float cross = 0.12F * (float) Math.sin(Math.PI * t);
            var centre = new Vector3f(TOWARDS).mul(0.8F).add(BINARY);
            for (int i = -6; i <= 6; i++) {
                for (int j = -4; j <= 4; j++) {
                    float u = i * 0.28F;
                    float v = j * 0.28F;
                    var fixed = plane(centre, u, v);
                    var moved = plane(centre, u + 0.5F * (plus * u + cross * v),
                            v + 0.5F * (cross * u - plus * v));
                    ChairHolo.spot(light, pose, fixed, 0.016F, left, up, 0.75F * fade, 0.5F * fade, fade);
                    ChairHolo.spot(light, pose, moved, 0.012F, left, up, 0.55F * fade, 0.85F * fade, fade);
                    float gap = fixed.distance(moved);
                    // Thread brightness grows with the gap and reaches full at 0.05 blocks. Four
                    // points at fifths of the way join the fixed and moved copies.
                    float thread = Math.min(1.0F, gap / 0.05F) * fade;
                    for (int k = 1; k < 5; k++) {
                        ChairHolo.spot(light, pose, new Vector3f(fixed).lerp(moved, k / 5.0F), 0.005F, left, up,
                                thread, 0.78F * thread, 0.43F * thread);
                    }
                }
            }
        }

        // Only photonRing fills glows, so haze is drawn only while the holes are shown, and always
        // after every light spot.
        var haze = ChairHolo.haze(buffers);
        for (var at : glows) {
            ChairHolo.spot(haze, pose, at, 0.55F, left, up, 0.16F * holes, 0.10F * holes, 0.05F * holes);
        }

        labels(pose, buffers, frame.facing(), t, merged, strain, lattice, vanish);

        // Captions below the binary.
        ShowText.caption(pose, buffers, frame.facing(), GravitationalWaveShow.CAPTIONS, t,
                new Vector3f(TOWARDS).mul(0.4F).add(plane(BINARY, 0.0F, -1.75F)), RISE, TEXT, true,
                0xCFE6FF);
    }

    private static void labels(PoseStack pose, MultiBufferSource buffers, Quaternionf facing,
                               double t, boolean merged, float strain, float lattice, float vanish) {
        // Anchors for the upper left and upper right text blocks, pulled 0.4 towards the viewer.
        var topLeft = new Vector3f(TOWARDS).mul(0.4F).add(plane(BINARY, -2.4F, 1.5F));
        var topRight = new Vector3f(TOWARDS).mul(0.4F).add(plane(BINARY, 1.5F, 1.5F));

        // The strain formula, shown until the lattice takes over.
        float formula = smooth((t - 18.0) / 1.5) * (1.0F - lattice) * vanish;
        // Text whose fade is at or below 0.05 is skipped rather than drawn nearly transparent.
        if (formula > 0.05F) {
            ChairHolo.text(pose, buffers, facing, topLeft, text("formula"),
                    ShowText.colour(formula * 0.90F, 0xCFE6FF), 0.0104F, false);
            ChairHolo.text(pose, buffers, facing, new Vector3f(RISE).mul(-0.14F).add(topLeft), text("magnified"),
                    ShowText.colour(formula * 0.60F, 0xCFE6FF), 0.0072000003F, false);
        }

        // The readout: orbit and wave figures before the merger, ringdown figures after.
        float readout = smooth((t - 28.0) / 1.0)
                * (1.0F - smooth((t - 50.0) / 1.5)) * vanish;
        if (readout > 0.05F) {
            String[] lines;
            // After the merger the figures are fixed values. Before it, orbitMillis and frequency
            // are read at t and rounded to whole numbers.
            if (merged) {
                lines = new String[] { text("ringdown", Integer.valueOf(250)),
                        text("slowed", Integer.valueOf(300)), text("radiated", Integer.valueOf(3)) };
            } else {
                lines = new String[] {
                        text("orbit", Long.valueOf(Math.round(GravitationalWaveShow.orbitMillis(t)))),
                        text("wave", Long.valueOf(Math.round(GravitationalWaveShow.frequency(t)))),
                        text("slowed", Integer.valueOf(90)) };
            }
            for (int i = 0; i < lines.length; i++) {
                // Each line is placed a further 0.13 down along RISE from topRight.
                ChairHolo.text(pose, buffers, facing, new Vector3f(RISE).mul(-0.13F * i).add(topRight),
                        lines[i], ShowText.colour(readout * 0.85F, 0xCFE6FF), TEXT, false);
            }
        }

        // Label over the mass shape.
        float shape = smooth((t - 8.5) / 1.0)
                * (1.0F - smooth((t - 13.5) / 1.5));
        if (shape > 0.05F) {
            ChairHolo.text(pose, buffers, facing, plane(BINARY, 0.0F, 0.75F), text("mass_shape"),
                    ShowText.colour(shape * 0.85F, 0xFFD6A0), TEXT, true);
        }

        // The two polarisations.
        float apart = smooth((t - 21.0) / 1.5)
                * (1.0F - smooth((t - 27.5) / 1.5));
        if (apart > 0.05F) {
            for (int side = 0; side < 2; side++) {
                var at = plane(new Vector3f(TOWARDS).mul(0.6F).add(BINARY), side == 0 ? -2.3F : 2.3F, -0.7F);
                ChairHolo.text(pose, buffers, facing, at, side == 0 ? "+" : "×",
                        ShowText.colour(apart, 0xCFE6FF), 0.012800001F, true);
            }
        }

        // Labels for the lattice.
        if (lattice > 0.05F) {
            // Inside the lattice phase, the two space names appear from 55 seconds and the real
            // strain label from 57.
            float named = smooth((t - 55.0) / 1.0) * vanish;
            if (named > 0.05F) {
                ChairHolo.text(pose, buffers, facing, topLeft, text("subspace"),
                        ShowText.colour(named * 0.90F, 0xD2A0FF), TEXT, false);
                ChairHolo.text(pose, buffers, facing, new Vector3f(RISE).mul(-0.13F).add(topLeft),
                        text("normal_space"), ShowText.colour(named * 0.90F, 0x96D7FF), TEXT, false);
            }
            float real = smooth((t - 57.0) / 1.0) * vanish;
            if (real > 0.05F) {
                ChairHolo.text(pose, buffers, facing, topRight, text("real_strain"),
                        ShowText.colour(real * 0.90F, 0xFFD796), TEXT, false);
            }
        }
    }

    /** A ring of points around a hole, optionally wobbling; its centre is kept for the haze. */
    private static void photonRing(VertexConsumer light, PoseStack pose, Vector3f centre, float radius,
                                   float wobble, float turn, float fade, Vector3f left, Vector3f up,
                                   List<Vector3f> glows) {
        // Places 56 points on an ellipse with half-axes radius × (1 ± wobble), rotated by turn; a
        // wobble of zero gives a circle. The centre is then added to glows for the haze pass in
        // render.
        for (int i = 0; i < 56; i++) {
            double a = i / 56.0 * Math.PI * 2.0;
            float x = radius * (float) Math.cos(a) * (1.0F + wobble);
            float y = radius * (float) Math.sin(a) * (1.0F - wobble);
            float u = x * (float) Math.cos(turn) - y * (float) Math.sin(turn);
            float v = x * (float) Math.sin(turn) + y * (float) Math.cos(turn);
            ChairHolo.spot(light, pose, plane(centre, u, v), 0.014F, left, up, fade, 0.88F * fade, 0.72F * fade);
        }
        glows.add(centre);
    }

    /**
     * The point at the given distance and angle from BINARY, in the display plane.
     */
    private static Vector3f orbiting(float angle, float distance) {
        return plane(BINARY, distance * (float) Math.cos(angle), distance * (float) Math.sin(angle));
    }

    /** Ring radius in blocks for a hole of the given number of solar masses. */
    private static float radius(int suns) {
        // A hole of 36 masses gets (4 + 6) / 60, about 0.17 blocks. 29 masses give about 0.15 and
        // 62 about 0.24.
        return (4.0F + suns / 6.0F) / 60.0F;
    }

    /**
     * Returns a new vector origin + u × ACROSS + v × RISE, leaving origin and the shared axes
     * unchanged.
     */
    private static Vector3f plane(Vector3f origin, float u, float v) {
        return new Vector3f(ACROSS).mul(u).add(new Vector3f(RISE).mul(v)).add(origin);
    }

    /**
     * Prefixes the key with lantea.gravitational_waves. and resolves it, with the given arguments,
     * to a string in the current language.
     */
    private static String text(String key, Object... args) {
        return Component.translatable("lantea.gravitational_waves." + key, args).getString();
    }

    private static float smooth(double t) {
        return (float) GravitationalWaveShow.smooth(t);
    }
}
