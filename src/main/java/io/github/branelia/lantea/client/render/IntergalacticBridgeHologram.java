package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.IntergalacticBridgeShow;
import io.github.branelia.lantea.core.chair.StarMapTiming;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The intergalactic bridge hologram: the Milky Way, a tunnel from a gate on it to the Pegasus galaxy
 * far behind, and the dive through the gate into that galaxy. Timing comes from
 * {@link IntergalacticBridgeShow}.
 */
final class IntergalacticBridgeHologram {
    private IntergalacticBridgeHologram() {
    }

    private static final Vector3f CENTRE = ChairHolo.CENTRE;
    private static final Vector3f SEAT_EYE = new Vector3f(0.0f, 2.45f, 0.75f);

    /** The 3×1.6875 display sheet. */
    private static final float WIDTH = 3.0f;
    private static final float HEIGHT = 1.6875f; // exactly 16:9
    /**
     * PX is WIDTH/680. Other dot sizes in this file are multiples of it, for example 0.0022058825
     * = 0.5·PX.
     */
    private static final float PX = 0.004411765f;   // base dot size
    private static final float SMALLEST = 0.25f * PX; // a star never gets smaller
    private static final float GROW = 2.85f;

    /** Disc radii in world units. */
    private static final float MILKY_WAY_RADIUS = 0.75f;
    private static final float PEGASUS_RADIUS = 2.6f;
    /** Radius of the far mouth in world units. */
    private static final float FAR_MOUTH = 0.85f;

    /** The gate on the Milky Way, the far mouth deep behind it, and the offset that bends the
     *  tunnel between them. */
    private static final double[] GATE = {-0.4, -0.22, 0.0};
    private static final double[] PEGASUS_FAR = {1.25, 0.55, -24.0};
    private static final double[] TUNNEL_PULL = {0.15, 0.85, 0.0};

    /** Disc axes per galaxy: U and V span the disc, N is its normal; each disc has its own tilt. */
    private static final float[] UM = {1, 0, 0}, VM = tilted(35)[0], NM = tilted(35)[1];
    private static final float[] UP = {1, 0, 0}, VP = tilted(55)[0], NP = tilted(55)[1];

    /** Both disc star sets are generated once. */
    private static final float[][] MILKY_WAY = milkyWay();
    private static final float[][] PEGASUS = pegasus();

    /** Markers, in disc-local coordinates. */
    private static final float[] SUN = armPoint(0.62f, 1.8207964f, 21);
    private static final float[] LANTEA = armPoint(0.55f, 0.40f, 28);

    private static final int RINGS = 96, RING_POINTS = 32;

    /**
     * Projects world points to display units and draws them as dots, applying the dive zoom around
     * the near mouth. Holds the per-frame state the projection needs.
     */
    private static final class Pen {
        final VertexConsumer light;
        final Matrix4f matrix;
        final Matrix3f normal;
        final Vector3f left, up, eye, right, sheetUp;
        /**
         * These scratch vectors are overwritten on every dot() call.
         */
        final Vector3f at = new Vector3f(), leftOffset = new Vector3f(), upOffset = new Vector3f();

        float camX, camY, camD, camK;        // display units, camera
        float mouthX, mouthY, ring;          // near mouth and its rim (un-zoomed)
        float farX, farY, farRing;           // far mouth
        float zoom = 1, diveX, diveY, nearR; // dive transform and its zoomed radii
        float farDX, farDY, farR;            // far mouth after the dive
        float sx, sy, boost;                 // last projected position and rim boost

        Pen(ChairHolograms.Frame frame) {
            PoseStack poseStack = frame.pose();
            this.light = ChairHolo.lights(frame.buffers());
            this.matrix = ChairHolo.matrix(poseStack);
            this.normal = ChairHolo.normal(poseStack);
            this.left = frame.left();
            this.up = frame.up();
            this.eye = new Vector3f(frame.rider() ? frame.eye() : SEAT_EYE);
            Vector3f out = new Vector3f(eye).sub(CENTRE).normalize();
            // This removes the component of world up that lies along out, giving an up direction
            // in the sheet plane that faces the eye. right then completes the frame.
            this.sheetUp = new Vector3f(0, 1, 0).sub(new Vector3f(out).mul(out.y)).normalize();
            this.right = new Vector3f(sheetUp).cross(out).normalize();
        }

        /** Perspective-projects world `(x, y, z)` into `sx/sy`; returns the scale, or −1 if too close. */
        float project(double x, double y, double z) {
            double depth = camD - z;
            // Points within 0.08 of the camera plane, or behind it, return −1. Callers treat q ≤ 0
            // as not drawn.
            if (depth < 0.08) return -1.0f;
            // A point at z = 0 has scale 1. PEGASUS_FAR at z = −24 with camD 3.0 gives 3/27 ≈
            // 0.111.
            float s = (float) (camD / depth);
            sx = (float) (x - camX) * s * camK;
            sy = (float) (y - camY) * s * camK;
            return s;
        }

        /** Lenses the last projected point around the near and far mouth rims and brightens points
         *  that land close to either rim. */
        void bend() {
            boost = 1;
            if (ring > 1.0e-4f) {
                float n = bendRound(mouthX, mouthY, ring);
                // Brightening is largest at the centre: n = 0 gives 1 + 1.35·2.2 ≈ 3.97, and a
                // point on the rim (n = 1) gives 1.77.
                if (n < 1.35f) boost *= 1 + (1.35f - n) * 2.2f;
            }
            // This threshold is 0.3·PX, so a far mouth smaller than a third of a dot does not
            // lens.
            if (farRing > 0.0013235295f) {
                float n = bendRound(farX, farY, farRing);
                if (n < 1.4f) boost *= 1 + (1.4f - n) * 1.6f;
            }
        }

        /** Lenses the last projected point about the given rim centre; returns the bent radius in
         *  rim radii. */
        private float bendRound(float cx, float cy, float th) {
            float dx = sx - cx, dy = sy - cy;
            // The radius is floored so a point exactly on the rim centre does not divide by zero.
            float r = Math.max(1.0e-5f, (float) Math.sqrt(dx * dx + dy * dy));
            float bent = (float) IntergalacticBridgeShow.lens(r, th);
            sx = cx + dx * bent / r;
            sy = cy + dy * bent / r;
            return bent / th;
        }

        float divedX(float x) {
            return diveX + (x - mouthX) * zoom;
        }

        float divedY(float y) {
            return diveY + (y - mouthY) * zoom;
        }

        /** A camera-facing quad at display position `(x, y)`, pushed out along the eye ray by
         *  `depth`; fades towards the sheet's edge. */
        void dot(float x, float y, float depth, float half, float r, float g, float bl) {
            if (r + g + bl <= 0.003f) return;
            float ax = x / (WIDTH / 2.0f), ay = y / (HEIGHT / 2.0f);
            // The distance is normalised to the half-width and half-height, so the fade follows an
            // ellipse matching the 16:9 sheet. It starts at 0.85 and ramps over 0.32.
            float w = 1.0f - smooth((Math.sqrt(ax * ax + ay * ay) - 0.85) / 0.32);
            if (w <= 0.0f) return;
            float h = half * depth * GROW;
            // The sheet point is moved along the ray from the eye by the factor depth. The quad
            // half-size is also multiplied by depth, so its size as seen from the eye does not
            // change with depth.
            at.set(CENTRE).add(right.x * x + sheetUp.x * y, right.y * x + sheetUp.y * y,
                            right.z * x + sheetUp.z * y)
                    .sub(eye).mul(depth).add(eye);
            GalaxyHologram.quad(light, matrix, normal, at, leftOffset.set(left).mul(h),
                    upOffset.set(up).mul(h), r * w, g * w, bl * w);
        }

        /** A projected point as a dot: bent points are lensed by both mouths, unbent points that
         *  fall inside either mouth are skipped; the rest ride through the dive transform. */
        void seen(float q, boolean bent, float size, float r, float g, float bl) {
            if (q <= 0.0f || (r <= 0.0f && g <= 0.0f && bl <= 0.0f)) return;
            float k = 1;
            if (bent) {
                bend();
                k = boost;
            } else if (inside(divedX(sx), divedY(sy), diveX, diveY, nearR)
                    || inside(divedX(sx), divedY(sy), farDX, farDY, farR)) {
                return;
            }
            float half = size * PX
                    * Math.max(0.35f, Math.min(2.6f, (float) Math.pow(q * Math.sqrt(zoom), 0.6)));
            float depth = Math.max(0.85f, Math.min(1.9f, (float) Math.pow(q, -0.35)));
            // With size 0.5 and the lowest factor 0.35, half is 0.175·PX, below SMALLEST
            // (0.25·PX). The dot stays at 0.25·PX and its colour is scaled by 0.7.
            if (half < SMALLEST) { // the smallest star goes down FADING, never shrinking further
                k *= half / SMALLEST;
                half = SMALLEST;
            }
            dot(divedX(sx), divedY(sy), depth, half, r * k, g * k, bl * k);
        }

        static boolean inside(float x, float y, float cx, float cy, float rr) {
            float dx = x - cx, dy = y - cy;
            // A zero radius (closed mouth) hides nothing. The 1.04 factor on the squared radius
            // widens the test to about 1.02 rims.
            return rr > 0.0f && dx * dx + dy * dy < rr * rr * 1.04f;
        }

        /** A ring of 28 dots around a marker. */
        void mark(float x, float y, float depth, float rr, float a) {
            for (int i = 0; i < 28; i++) {
                double t = (double) i / 28 * Math.PI * 2.0;
                dot(x + (float) Math.cos(t) * rr, y + (float) Math.sin(t) * rr, depth,
                        0.0030882354f, a * 0.85f, a * 0.9f, a);
            }
        }

        /** A ring of small dots tracing a mouth rim; denser for larger rims. */
        void rim(float x, float y, float depth, float rr, float a) {
            // At least 64 dots are used, otherwise two per PX of radius: the full near rim, 0.27,
            // gets 122.
            int n = Math.max(64, Math.round(rr / PX * 2.0f));
            for (int i = 0; i < n; i++) {
                double t = (double) i / n * Math.PI * 2.0;
                dot(x + (float) Math.cos(t) * rr,
                        y + (float) Math.sin(t) * rr,
                        depth, 0.0022058825f, a * 0.6f, a * 0.78f, a);
            }
        }
    }

    /** A point on the tube's centre line at parameter k (the quadratic Bézier through
     *  GATE → PULL → PEGASUS_FAR), with an orthonormal across/over pair perpendicular to its
     *  tangent. */
    private static final class Tunnel {
        final double[] at = new double[3], across = new double[3], over = new double[3];
        static final double[] PULL = {
                (GATE[0] + PEGASUS_FAR[0]) * 0.5 + TUNNEL_PULL[0],
                (GATE[1] + PEGASUS_FAR[1]) * 0.5 + TUNNEL_PULL[1],
                (GATE[2] + PEGASUS_FAR[2]) * 0.5 + TUNNEL_PULL[2],
        };

        void place(double k) {
            double u = 1 - k;
            for (int i = 0; i < 3; i++) {
                at[i] = GATE[i] * u * u + PULL[i] * 2.0 * k * u + PEGASUS_FAR[i] * k * k;
            }
            double dx = 2.0 * u * (PULL[0] - GATE[0]) + 2.0 * k * (PEGASUS_FAR[0] - PULL[0]);
            double dy = 2.0 * u * (PULL[1] - GATE[1]) + 2.0 * k * (PEGASUS_FAR[1] - PULL[1]);
            // With these constants the unnormalised z-derivative is 2u(−12) + 2k(−12) = −24 for
            // every k, so the tangent is never vertical and ax never reaches zero.
            double dz = 2.0 * u * (PULL[2] - GATE[2]) + 2.0 * k * (PEGASUS_FAR[2] - PULL[2]);
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= len;
            dy /= len;
            dz /= len;
            double ax = Math.sqrt(dz * dz + dx * dx);
            // across is the horizontal unit vector perpendicular to the tangent, and over is
            // tangent × across, so (across, over) frames each tube ring square to the centre line.
            across[0] = -dz / ax;
            across[1] = 0;
            across[2] = dx / ax;
            over[0] = dy * across[2] - dz * across[1];
            over[1] = dz * across[0] - dx * across[2];
            over[2] = dx * across[1] - dy * across[0];
        }
    }

    // ─── Render ──────────────────────────────────────────────────────────

    static void render(ChairHolograms.Frame frame) {
        double t = frame.seconds();
        // Nothing is drawn outside the 0–22 s window.
        if (t < 0.0 || t > 22.0) return;

        Pen pen = new Pen(frame);
        float back = (float) IntergalacticBridgeShow.back(t);
        float vanish = (float) IntergalacticBridgeShow.vanish(t);
        float open = (float) IntergalacticBridgeShow.open(t);
        float dive = (float) IntergalacticBridgeShow.dive(t);
        float tube = (float) IntergalacticBridgeShow.tunnel(t);
        float tubeShown = (float) IntergalacticBridgeShow.tunnelShown(t) * vanish;
        float farOpen = (float) IntergalacticBridgeShow.farOpen(t);

        // The spin eases towards 0.35 rad (Pegasus: −0.30 rad); at t = 5 the Milky Way has turned
        // 0.22 rad.
        float spinM = (float) (0.35 * (1 - Math.exp(-t / 5.0)));
        float spinP = (float) (-0.30 * (1 - Math.exp(-t / 6.0)));
        float cosM = (float) Math.cos(spinM), sinM = (float) Math.sin(spinM);
        float cosP = (float) Math.cos(spinP), sinP = (float) Math.sin(spinP);

        // Camera: starts centred on the Milky Way around the Sun and pulls back as `back` rises.
        float sunX = SUN[0] * cosM - SUN[1] * sinM, sunZ = SUN[0] * sinM + SUN[1] * cosM;
        double[] cM = new double[3];
        for (int i = 0; i < 3; i++) {
            // The disc centre is set back from GATE by the rotated Sun offset, so the Sun, which
            // has zero height, sits exactly on the gate once reach is 1.
            cM[i] = GATE[i] - (UM[i] * sunX + VM[i] * sunZ) * MILKY_WAY_RADIUS;
        }
        // back = 0 gives distance 2.2 and gain 1.5. back = 1 gives 3.0 and 0.9375, with the camera
        // at (0.10, −0.16).
        pen.camD = 2.2f + 0.80f * back;
        pen.camK = 3.0f / (2.0f + 1.2f * back);
        pen.camX = ((float) cM[0]) * (1 - back) + 0.10f * back;
        pen.camY = ((float) cM[1]) * (1 - back) - 0.16f * back;

        // Mouth positions and the dive transform for this frame.
        float gateQ = pen.project(GATE[0], GATE[1], GATE[2]);
        pen.mouthX = pen.sx;
        pen.mouthY = pen.sy;
        pen.ring = open * 0.16f * HEIGHT;
        pen.zoom = (float) IntergalacticBridgeShow.diveScale(t);
        // As dive goes from 0 to 1, the near mouth slides from its projected position to the sheet
        // centre (0, 0).
        pen.diveX = pen.mouthX * (1 - dive);
        pen.diveY = pen.mouthY * (1 - dive);
        float farQ = pen.project(PEGASUS_FAR[0], PEGASUS_FAR[1], PEGASUS_FAR[2]);
        pen.farX = pen.sx;
        pen.farY = pen.sy;
        // A far mouth behind the camera (farQ = −1) gets zero radius, which also disables its
        // lensing and culling.
        pen.farRing = farQ > 0.0f ? FAR_MOUTH * farQ * pen.camK * farOpen : 0.0f;
        pen.nearR = pen.ring * pen.zoom;
        pen.farDX = pen.divedX(pen.farX);
        pen.farDY = pen.divedY(pen.farY);
        pen.farR = pen.farRing * pen.zoom;
        float farDepth = farQ > 0.0f ? Math.max(0.85f, Math.min(1.9f, (float) Math.pow(farQ, -0.35))) : 1.9f;

        // ═══ The Milky Way, growing out from its centre ═══
        for (float[] s : (vanish > 0.0f ? MILKY_WAY : NONE)) {
            // Stars are delayed by radius^0.8, so the disc grows from the centre out. A star at r
            // = 1 waits 1.2 s and one at r = 0.5 about 0.69 s, plus up to 0.2 s of random delay.
            float reach = (float) StarMapTiming.overshoot((t - 0.10 - s[11] * 1.2 - s[8] * 0.20) / 1.0);
            if (reach <= 0.0f) continue;
            float x = s[0] * cosM - s[1] * sinM, z = s[0] * sinM + s[1] * cosM;
            float m = MILKY_WAY_RADIUS * reach;
            float q = pen.project(cM[0] + (UM[0] * x + VM[0] * z + NM[0] * s[2]) * m,
                    cM[1] + (UM[1] * x + VM[1] * z + NM[1] * s[2]) * m,
                    cM[2] + (UM[2] * x + VM[2] * z + NM[2] * s[2]) * m);
            // Brightness reaches full once reach is 2/3.
            float a = s[6] * Math.min(1, reach * 1.5f) * vanish;
            pen.seen(q, true, 0.55f, s[3] * a, s[4] * a, s[5] * a);
        }

        // ═══ The far Pegasus galaxy (every second star) ═══
        if (t > 4.6 && vanish > 0.0f) {
            float lx = LANTEA[0] * cosP - LANTEA[1] * sinP, lz = LANTEA[0] * sinP + LANTEA[1] * cosP;
            double[] cP = new double[3];
            for (int i = 0; i < 3; i++) {
                cP[i] = PEGASUS_FAR[i] - (UP[i] * lx + VP[i] * lz) * PEGASUS_RADIUS;
            }
            for (int i = 0; i < PEGASUS.length; i += 2) {
                float[] s = PEGASUS[i];
                float reach = (float) StarMapTiming.overshoot((t - 4.6 - s[11] * 0.9 - s[8] * 0.20) / 1.0);
                if (reach <= 0.0f) continue;
                float x = s[0] * cosP - s[1] * sinP, z = s[0] * sinP + s[1] * cosP;
                float m = PEGASUS_RADIUS * reach;
                float q = pen.project(cP[0] + (UP[0] * x + VP[0] * z + NP[0] * s[2]) * m,
                        cP[1] + (UP[1] * x + VP[1] * z + NP[1] * s[2]) * m,
                        cP[2] + (UP[2] * x + VP[2] * z + NP[2] * s[2]) * m);
                float a = s[6] * 1.3f * Math.min(1, reach * 1.5f) * vanish;
                pen.seen(q, true, 0.5f, s[3] * a, s[4] * a, s[5] * a);
            }
        }

        // Markers on the Sun and on Lantea.
        float markSun = smooth((t - 1.80) / 0.5) * vanish;
        float markLantea = smooth((t - 6.0) / 0.5) * vanish;
        float ringFade = 1 - smooth((t - 7.4) / 0.6);
        float echo = smooth((t - 11.4) / 0.5) * (1 - smooth((t - 14.4) / 0.6));
        // The Sun marker dims as the gate opens and is gone by open = 0.5.
        if (markSun > 0.0f && open < 0.5f) {
            float b = markSun * (1 - open * 2.0f);
            pen.dot(pen.diveX, pen.diveY, 1.0f, 0.009705883f, b, b, b);
            if (ringFade > 0.0f) pen.mark(pen.diveX, pen.diveY, 1.0f, 0.039705884f, 0.6f * b * ringFade);
        }
        // The Lantea marker is drawn only while the far mouth's radius stays under 4·PX, so it
        // gives way once that mouth opens.
        if (markLantea > 0.0f && pen.farR < 0.01764706f && farQ > 0.0f) {
            pen.dot(pen.farDX, pen.farDY, farDepth, 0.006176471f, markLantea, markLantea, markLantea);
            float f = Math.max(ringFade, echo);
            if (f > 0.0f) pen.mark(pen.farDX, pen.farDY, farDepth, 0.039705884f, 0.6f * markLantea * f);
        }

        // The tunnel: rings of dots along the tube from the gate ring's radius out to the far
        // mouth's, drawn only as far as it has grown.
        if (tube > 0.0f && tubeShown > 0.0f && gateQ > 0.0f) {
            Tunnel spine = new Tunnel();
            // This inverts the projection scale (gateQ·camK), so the tube's first ring is the same
            // size on screen as the gate ring. At full open, ring is 0.27; with gateQ 1 and camK
            // 1.5 that gives a world radius of 0.18.
            double nearR = pen.ring / (gateQ * pen.camK);  // the gate ring's world radius
            for (int i = 0; i < RINGS; i++) {
                double k = (i + 0.5) / RINGS;
                // Rings are sampled at their midpoints and stop at the grown length tube. At most
                // 96 × 32 = 3072 dots are drawn.
                if (k > tube) break;
                spine.place(k);
                // The tube radius runs from nearR + 0.03 at the gate to FAR_MOUTH + 0.03 = 0.88 at
                // the far end.
                double r = nearR * Math.pow(1 - k, 1.15) + FAR_MOUTH * Math.pow(k, 1.2) + 0.030;
                // The last 1/8 of the grown length fades in.
                float edge = (float) Math.min(1.0, (tube - k) * 8.0);
                // This gives bands between 0.62 and 0.82 that travel along the tube over time.
                float step = 0.62f + 0.20f * (float) Math.pow(Math.sin(k * 26 - t * 3.0), 2);
                float a = step * edge * tubeShown;
                float rs = (float) (0.50 + 0.25 * k), gs = (float) (0.72 - 0.22 * k);
                for (int j = 0; j < RING_POINTS; j++) {
                    double a0 = (double) j / RING_POINTS * Math.PI * 2.0 + k * 7.0;
                    double oc = Math.cos(a0) * r, os = Math.sin(a0) * r;
                    float q = pen.project(
                            spine.at[0] + spine.across[0] * oc + spine.over[0] * os,
                            spine.at[1] + spine.across[1] * oc + spine.over[1] * os,
                            spine.at[2] + spine.across[2] * oc + spine.over[2] * os);
                    pen.seen(q, false, 0.7f, a * rs, a * gs, a);
                }
            }
            // Particles flowing down the tunnel.
            float flow = (float) IntergalacticBridgeShow.flow(t) * vanish;
            if (flow > 0.0f) {
                for (float[] p : FLOW) {
                    // Each particle's position wraps back to the gate. Speeds of 0.10–0.18 per
                    // second give one pass every 5.6–10 s.
                    double k = (p[0] + t * p[3]) % 1.0;
                    if (k > tube) continue;
                    spine.place(k);
                    double r = (nearR * Math.pow(1 - k, 1.15) + FAR_MOUTH * Math.pow(k, 1.2) + 0.030)
                            * 0.55 * p[2];
                    double a0 = p[1] + t * 0.60;
                    double oc = Math.cos(a0) * r, os = Math.sin(a0) * r;
                    float q = pen.project(
                            spine.at[0] + spine.across[0] * oc + spine.over[0] * os,
                            spine.at[1] + spine.across[1] * oc + spine.over[1] * os,
                            spine.at[2] + spine.across[2] * oc + spine.over[2] * os);
                    float fl = 1.1f * flow;
                    pen.seen(q, false, 0.75f, fl * (0.4f + 0.6f * (float) (0.5 + 0.25 * k)),
                            fl * (0.5f + 0.5f * (float) (0.72 - 0.22 * k)), fl);
                }
            }
        }

        // The far mouth: a squeezed view of the Milky Way inside its rim.
        if (pen.farR > 0.0022058825f) {
            float a = farOpen * vanish;
            float rot = spinM + 2.2f;
            float cr = (float) Math.cos(rot), sr = (float) Math.sin(rot);
            for (int i = 0; i < MILKY_WAY.length; i += 10) {
                float[] s = MILKY_WAY[i];
                float x = (s[0] * cr - s[1] * sr) * 0.62f, y = -(s[0] * sr + s[1] * cr) * 0.40f;
                float r = Math.max(1.0e-6f, (float) Math.sqrt(x * x + y * y));
                // tanh folds every star to within 0.88 of the rim while leaving centre stars
                // almost unmoved. The floor on r above keeps the division finite.
                float edgeFold = 0.88f * (float) Math.tanh(r / 0.88f) / r;
                float k = 0.50f * s[6] * a;
                pen.dot(pen.farDX + x * edgeFold * pen.farR, pen.farDY + y * edgeFold * pen.farR,
                        farDepth, 0.001985294f, s[3] * k, s[4] * k, s[5] * k);
            }
            pen.rim(pen.farDX, pen.farDY, farDepth, pen.farR, 0.70f * a);
            pen.rim(pen.farDX, pen.farDY, farDepth, pen.farR * 0.98f, 0.25f * a);
        }

        // ═══ The near mouth: Pegasus seen through the gate ═══
        if (open > 0.005f) {
            float mouthRx = pen.nearR;
            float mouthRy = pen.nearR;
            float inside = 1.12f; // depth of the view inside the mouth
            float a = open * vanish;
            float image = (float) IntergalacticBridgeShow.image(t);
            // The Pegasus image scales from 0.035 to 0.935 as image goes from 0 to 1.
            float scale = 0.035f + 0.9f * image * image;
            float view = 0.62f + 0.50f * dive;
            float rot = spinP + 0.4f;
            float cs = (float) Math.cos(rot), sn = (float) Math.sin(rot);
            float x0 = pen.diveX, y0 = pen.diveY;
            float bodyQ = 0.5f + 1.2f * image * view;
            float bodyHalf = 0.0024264709f * Math.max(0.35f, Math.min(2.6f, (float) Math.pow(bodyQ, 0.6)));
            for (float[] s : PEGASUS) { // folded into the mouth so it never leaves the rim
                float lx = (s[0] * cs - s[1] * sn) * scale, ly = (s[0] * sn + s[1] * cs) * 0.62f;
                float p = -(ly + s[2] * 0.50f) * scale;
                float r = (float) Math.sqrt(lx * lx + p * p);
                // This folds stars to within 0.90 of the rim, the same way as in the far mouth.
                float edgeFold = r < 1.0e-6f ? 1.0f : 0.90f * (float) Math.tanh(r / 0.90f) / r;
                // Brightness is (scale/0.5)² + 0.05, capped at 1, which is reached at scale ≈
                // 0.49. At image 0 it is about 0.055.
                float glimmer = s[6] * a * Math.min(1, 0.05f + scale / 0.5f * (scale / 0.5f));
                pen.dot(x0 + lx * edgeFold * mouthRx, y0 + p * edgeFold * mouthRy, inside, bodyHalf,
                        s[3] * glimmer, s[4] * glimmer, s[5] * glimmer);
            }
            // A slowly turning band of Milky Way stars just inside the rim.
            for (int i = 0; i < MILKY_WAY.length; i += 8) {
                float[] s = MILKY_WAY[i];
                double ang = s[9] + t * 0.05;
                // s[10] is in [0, 1), so the band lies between 0.92 and 0.98 of the rim radius.
                float rho = 0.92f + 0.06f * s[10];
                float k = 0.80f * s[6] * a;
                pen.dot(x0 + (float) Math.cos(ang) * rho * mouthRx, y0 + (float) Math.sin(ang) * rho * mouthRx,
                        inside, 0.0024264709f, s[3] * k, s[4] * k, s[5] * k);
            }
            // Fading inner rims, then an outer frame at the sheet's depth.
            pen.rim(x0, y0, inside, mouthRx * 0.996f, 0.55f * a);
            pen.rim(x0, y0, inside, mouthRx * 0.985f, 0.22f * a);
            pen.rim(x0, y0, inside, mouthRx * 0.970f, 0.10f * a);
            pen.rim(x0, y0, 1.0f, mouthRx * 1.012f, 0.18f * a);

            // Lantea is marked during the echo window or once the dive passes 0.6.
            float marked = Math.max(echo, smooth((dive - 0.6f) / 0.3)) * vanish;
            if (marked > 0.0f) { // Lantea marked inside the mouth
                float lx = (LANTEA[0] * cs - LANTEA[1] * sn) * scale,
                        ly = -((LANTEA[0] * sn + LANTEA[1] * cs) * 0.62f) * scale;
                float r = (float) Math.sqrt(lx * lx + ly * ly);
                float ef = r < 1.0e-6f ? 1.0f : 0.90f * (float) Math.tanh(r / 0.90f) / r;
                float sx = x0 + lx * ef * mouthRx, sy = y0 + ly * ef * mouthRy;
                pen.dot(sx, sy, inside, SMALLEST * 8.0f, marked, marked, marked);
                pen.mark(sx, sy, inside, 0.039705884f, 0.6f * marked);
            }
        }
    }

    // ─── Generation ──────────────────────────────────────────────────────

    /** Milky Way star set: a central bulge, four spiral arms and a faint halo. */
    private static float[][] milkyWay() {
        // The fixed seed gives the same stars every run, so the every-8th and every-10th subsets
        // stay stable.
        Random rng = new Random(41L);
        double k = Math.tan(Math.toRadians(21));
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i < 1380; i++) { // central bulge: warm light
            float rr = Math.abs((float) rng.nextGaussian() * 0.09f);
            double th = rng.nextDouble() * Math.PI * 2;
            out.add(star(rng, rr * (float) Math.cos(th) * 1.3f, rr * (float) Math.sin(th),
                    (float) rng.nextGaussian() * 0.03f, 1.0f, 0.80f, 0.55f, 1.15f, rr));
        }
        float[][] arms = {{0, 1.00f}, {(float) Math.PI, 1.00f},      // two major arms
                {(float) Math.PI / 2f, 0.45f}, {(float) (Math.PI * 1.5), 0.45f}}; // two minor arms
        for (float[] arm : arms) {
            int count = (int) (4140 * arm[1]);
            for (int i = 0; i < count; i++) {
                // Radii are 0.14 plus an exponential draw with mean 0.32. Draws beyond 1 are
                // dropped, so arm counts fall short of 4140 and 1863.
                float r = 0.14f + (float) (-Math.log(1 - rng.nextDouble()) * 0.32);
                if (r > 1.0f) continue;
                // This is a logarithmic spiral with a 21° pitch, starting at r = 0.14.
                float th = (float) (Math.log(r / 0.14f) / k) + arm[0];
                float sc = 0.014f + 0.045f * r;
                float hot = rng.nextFloat(), pink = rng.nextFloat();
                boolean region = pink < 0.03f;
                float xx = r * (float) Math.cos(th) + (float) rng.nextGaussian() * sc;
                float yy = r * (float) Math.sin(th) + (float) rng.nextGaussian() * sc;
                out.add(star(rng, xx, yy, (float) rng.nextGaussian() * 0.010f,
                        region ? 1.0f : 0.35f + 0.35f * hot, region ? 0.43f : 0.65f + 0.20f * hot,
                        region ? 0.67f : 1.0f, 0.85f + 0.60f * rng.nextFloat(), r));
            }
        }
        for (int i = 0; i < 1380; i++) { // faint, cool halo
            float r = Math.min(1.05f, (float) (-Math.log(1 - rng.nextDouble()) * 0.35));
            double th = rng.nextDouble() * Math.PI * 2;
            out.add(star(rng, r * (float) Math.cos(th), r * (float) Math.sin(th),
                    (float) rng.nextGaussian() * 0.020f, 0.27f, 0.39f, 0.75f, 0.45f, r));
        }
        return out.toArray(new float[0][]);
    }

    /** Pegasus star set: a central bulge, two spiral arms and a faint halo. */
    private static float[][] pegasus() {
        // The fixed seed gives the same Pegasus stars every run.
        Random rng = new Random(77L);
        double k = Math.tan(Math.toRadians(28));
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i < 805; i++) {
            float rr = Math.abs((float) rng.nextGaussian() * 0.08f);
            double th = rng.nextDouble() * Math.PI * 2;
            out.add(star(rng, rr * (float) Math.cos(th) * 1.9f, rr * (float) Math.sin(th) * 0.8f,
                    (float) rng.nextGaussian() * 0.03f, 0.95f, 0.86f, 0.72f, 1.1f, rr));
        }
        for (float phase : new float[]{0f, (float) Math.PI}) {
            for (int i = 0; i < 2300; i++) {
                float r = 0.16f + (float) (-Math.log(1 - rng.nextDouble()) * 0.30);
                if (r > 1.0f) continue;
                // Pegasus arms use a 28° pitch, starting at r = 0.16.
                float th = (float) (Math.log(r / 0.16f) / k) + phase;
                float sc = 0.020f + 0.050f * r;
                float hot = rng.nextFloat(), pink = rng.nextFloat();
                boolean homeworld = pink < 0.05f;
                float xx = r * (float) Math.cos(th) + (float) rng.nextGaussian() * sc;
                float yy = r * (float) Math.sin(th) + (float) rng.nextGaussian() * sc;
                out.add(star(rng, xx, yy, (float) rng.nextGaussian() * 0.012f,
                        homeworld ? 0.95f : 0.42f + 0.30f * hot, homeworld ? 0.50f : 0.68f + 0.20f * hot,
                        1.0f, 0.85f + 0.60f * rng.nextFloat(), r));
            }
        }
        for (int i = 0; i < 690; i++) { // faint halo
            float r = Math.min(1.05f, (float) (-Math.log(1 - rng.nextDouble()) * 0.40));
            double th = rng.nextDouble() * Math.PI * 2;
            out.add(star(rng, r * (float) Math.cos(th), r * (float) Math.sin(th),
                    (float) rng.nextGaussian() * 0.020f, 0.30f, 0.42f, 0.85f, 0.45f, r));
        }
        return out.toArray(new float[0][]);
    }

    /** A star record: [0..1] disc position, [2] height, [3..5] colour, [6] brightness, [7] radius,
     *  [8] random delay, [9] random angle, [10] random band, [11] radius^0.8. */
    private static float[] star(Random rng, float xx, float yy, float height, float r, float g, float b,
                                float brightness, float rr) {
        return new float[]{xx, yy, height, r, g, b, brightness, rr, rng.nextFloat(),
                rng.nextFloat() * 6.2832f, rng.nextFloat(), (float) Math.pow(rr, 0.8)};
    }

    private static final float[][] NONE = new float[0][];

    private static final float[][] FLOW = flow();

    /** 720 particles that drift down the tunnel. */
    private static float[][] flow() {
        Random rng = new Random(83L);
        float[][] out = new float[720][];
        for (int i = 0; i < out.length; i++) {
            // start phase, angle, radius share, speed
            out[i] = new float[]{rng.nextFloat(), rng.nextFloat() * 6.2832f,
                    (float) Math.sqrt(rng.nextFloat()), 0.10f + rng.nextFloat() * 0.08f};
        }
        return out;
    }

    private static float[][] tilted(double degrees) {
        float s = (float) Math.sin(Math.toRadians(degrees)), c = (float) Math.cos(Math.toRadians(degrees));
        // This is a rotation about x. V and N are unit length, orthogonal to each other and to U =
        // (1, 0, 0); at 35°, V ≈ (0, 0.574, −0.819).
        return new float[][]{{0, s, -c}, {0, c, s}};
    }

    private static float[] armPoint(float r, float phase, float pitchDeg) {
        double k = Math.tan(Math.toRadians(pitchDeg));
        // This is the spiral th = ln(r/0.14)/tan(pitch) + phase, in disc-local x and y.
        float th = (float) (Math.log(r / 0.14f) / k) + phase;
        return new float[]{r * (float) Math.cos(th), r * (float) Math.sin(th)};
    }

    /** The show's smoothstep as a float. */
    private static float smooth(double t) {
        return (float) IntergalacticBridgeShow.smooth(t);
    }
}
