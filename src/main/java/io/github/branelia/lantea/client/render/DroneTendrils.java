package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Eight tendrils hanging from the drone: six on a ring of pods and two near the centre.
 * Each is a tapering segmented tube swaying on its own seeded wave.
 *
 * <p>The shapes are fixed at class load; only the wave phase animates with the given time.
 */
final class DroneTendrils {

    private static final int PODS = 6;
    private static final int COUNT = 8;
    private static final int POINTS = 11;
    private static final int SIDES = 5;
    private static final float HEAD_RADIUS = 0.07f;
    private static final float WAVE_SPEED = 1.4f;

    /** One tendril's settled shape, fixed at build time: a root, an outward heading,
     *  a sway axis, and its seeded length, wave and thickness parameters. */
    private record Tendril(
            Vector3f root,
            Vector3f out,
            Vector3f bend,
            float length,
            float flare,
            float amplitude,
            float waves,
            float phase,
            float thickness) {
    }

    private static final Tendril[] TENDRILS = build();

    private DroneTendrils() {
    }

    /** Builds the tendrils from a fixed seed, so every drone looks the same. */
    private static Tendril[] build() {
        // The seed is fixed and every draw below comes from this one stream in order, so adding,
        // removing or reordering a uniform call reshapes every later tendril.
        Random random = new Random(3);
        Tendril[] tendrils = new Tendril[COUNT];
        for (int i = 0; i < COUNT; i++) {
            final Vector3f root;
            if (i < PODS) {
                // The six pods, evenly spaced on a ring.
                double angle = ((i + 0.5) / PODS) * Math.PI * 2.0;
                final float POD_RADIUS = 0.036960002f;
                root = new Vector3f(-(float) Math.cos(angle) * POD_RADIUS, (float) Math.sin(angle) * POD_RADIUS, 0.13f);
            } else {
                // Two thinner ones on a small inner ring.
                double angle = ((i - PODS) / 2.0) * Math.PI * 2.0 + 0.3;
                root = new Vector3f(-(float) Math.cos(angle) * 0.012f, (float) Math.sin(angle) * 0.012f, 0.1f);
            }
            float length = uniform(random, 0.42f, 0.60f);
            Vector3f out = new Vector3f(root.x, root.y, 0.0f);
            // Both rings have a nonzero radius, so this fallback never runs with the current
            // roots.
            if (out.length() < 0.0001f) {
                out.set(1.0f, 0.0f, 0.0f);
            }
            out.normalize();
            // side is out turned 90° in the xy plane, so bend stays perpendicular to the z growth.
            Vector3f side = new Vector3f(-out.y, out.x, 0.0f);
            float heading = uniform(random, 0.0f, 6.2831855f);
            Vector3f bend = new Vector3f(out).mul((float) Math.cos(heading))
                    .add(new Vector3f(side).mul((float) Math.sin(heading)))
                    .normalize();
            float flare = uniform(random, 0.020f, 0.080f);
            float amplitude = uniform(random, 0.045f, 0.075f);
            float waves = uniform(random, 1.0f, 1.5f);
            float phase = uniform(random, 0.0f, 6.2831855f);
            float thickness = i < PODS
                    ? uniform(random, 0.011f, 0.013f)
                    : uniform(random, 0.005f, 0.0065f);
            tendrils[i] = new Tendril(root, out, bend, length, flare, amplitude, waves, phase, thickness);
        }
        return tendrils;
    }

    private static float uniform(Random random, float lo, float hi) {
        return lo + random.nextFloat() * (hi - lo);
    }

    static void draw(PoseStack poseStack, VertexConsumer vc, float time, int light) {
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normals = poseStack.last().normal();
        float phase = time * WAVE_SPEED;
        for (Tendril tendril : TENDRILS) {
            Vector3f[] spine = new Vector3f[POINTS];
            for (int i = 0; i < POINTS; i++) {
                spine[i] = point(tendril, i / (float) (POINTS - 1), phase);
            }
            // One ring of vertices per spine point, framed by the local tangent.
            Vector3f[][] ring = new Vector3f[POINTS][];
            Vector3f[][] ringNormal = new Vector3f[POINTS][];
            for (int i = 0; i < POINTS; i++) {
                // This is a central difference, clamped to a one-sided difference at the root and
                // tip rings.
                Vector3f tangent = new Vector3f(spine[Math.min(POINTS - 1, i + 1)])
                        .sub(spine[Math.max(0, i - 1)])
                        .normalize();
                // The helper axis switches when the tangent is nearly along x, so the cross
                // product never collapses toward zero length.
                Vector3f helper = Math.abs(tangent.x) < 0.9f ? new Vector3f(1.0f, 0.0f, 0.0f) : new Vector3f(0.0f, 1.0f, 0.0f);
                Vector3f n1 = new Vector3f(tangent).cross(helper).normalize();
                Vector3f n2 = new Vector3f(tangent).cross(n1).normalize();
                float t = i / (float) (POINTS - 1);
                // Tapers to ~15 % at the tip; the small floor keeps the tip from vanishing.
                float radius = tendril.thickness * (1.0f - 0.85f * t) + 0.0012f;
                // There are SIDES + 1 entries because the last one repeats the first at angle 2π,
                // which lets u run from 0 to 1 without a seam.
                ring[i] = new Vector3f[SIDES + 1];
                ringNormal[i] = new Vector3f[SIDES + 1];
                for (int j = 0; j <= SIDES; j++) {
                    double angle = j / (double) SIDES * Math.PI * 2.0;
                    Vector3f normal = new Vector3f(n1).mul((float) Math.cos(angle))
                            .add(new Vector3f(n2).mul((float) Math.sin(angle)));
                    ringNormal[i][j] = normal;
                    ring[i][j] = new Vector3f(normal).mul(radius).add(spine[i]);
                }
            }
            for (int i = 0; i < POINTS - 1; i++) {
                // Scaling v by length keeps texture density the same on every tendril; with length
                // 0.5, v runs from 0 to 1.0.
                float v1 = i / (float) (POINTS - 1) * tendril.length * 2.0f;
                float v2 = (i + 1) / (float) (POINTS - 1) * tendril.length * 2.0f;
                for (int j = 0; j < SIDES; j++) {
                    float u1 = j / (float) SIDES;
                    float u2 = (j + 1) / (float) SIDES;
                    vertex(vc, pose, normals, ring[i][j], ringNormal[i][j], u1, v1, light);
                    vertex(vc, pose, normals, ring[i + 1][j], ringNormal[i + 1][j], u1, v2, light);
                    vertex(vc, pose, normals, ring[i + 1][j + 1], ringNormal[i + 1][j + 1], u2, v2, light);
                    // Each quad is emitted as four vertices in order: lower j, upper j, upper j +
                    // 1, lower j + 1. The consumer must take quads.
                    vertex(vc, pose, normals, ring[i][j + 1], ringNormal[i][j + 1], u2, v1, light);
                }
            }
        }
    }

    /** Spine point: root + flaring growth along the heading, plus an
     *  eased sine sway with a gentle curl toward the tip. */
    private static Vector3f point(Tendril tendril, float t, float phase) {
        double full = Math.PI * 2.0;
        // The pow(t, ...) and t * t factors are zero at t = 0, so the root never moves.
        // Subtracting phase makes the crests travel toward the tip as time grows.
        float sway = tendril.amplitude * (float) Math.pow(t, 1.3)
                * (float) Math.sin(full * (tendril.waves * t - phase) + tendril.phase);
        float curl = 0.5f * tendril.amplitude * t * t
                * (float) Math.cos(full * (0.8f * tendril.waves * t - phase) + tendril.phase);
        Vector3f side = new Vector3f(-tendril.bend.y, tendril.bend.x, 0.0f);
        return new Vector3f(tendril.root)
                .add(0.0f, 0.0f, tendril.length * t)
                .add(new Vector3f(tendril.out).mul(tendril.flare * (float) Math.pow(t, 1.4)))
                .add(new Vector3f(tendril.bend).mul(sway))
                .add(side.mul(curl));
    }

    private static void vertex(
            VertexConsumer vc,
            Matrix4f pose,
            Matrix3f normals,
            Vector3f position,
            Vector3f normal,
            float u,
            float v,
            int light) {
        // JOML's transform writes into its argument, so a copy is passed and the stored ring
        // normal stays in local space.
        Vector3f worldNormal = normals.transform(new Vector3f(normal.x, normal.y, normal.z));
        vc.addVertex(pose, position.x, position.y, position.z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(worldNormal.x(), worldNormal.y(), worldNormal.z());
    }

}
