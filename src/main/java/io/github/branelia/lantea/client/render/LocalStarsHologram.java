package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.NearbyStars;
import io.github.branelia.lantea.core.chair.StarMapTiming;
import io.github.branelia.lantea.core.transit.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The nearby-sky half of the star-map hologram: every catalogue star laid out around the Sun
 * at its catalogue position, scaled into the scene.
 *
 * <p>The opening and closing animation comes from
 * {@link io.github.branelia.lantea.core.chair.StarMapTiming}. Everything grows out of the Sun
 * while the map opens and shrinks back into it while it closes.
 */
final class LocalStarsHologram {

    /** Where the Sun sits, camera-relative. */
    static final Vector3f CENTRE = new Vector3f(0f, 2.85f, -1.25f);

    /** The scene's reference scale (blocks). */
    static final float RADIUS = 1.15f;

    /** How fast the whole scene turns with the clock. */
    private static final float SPIN = 0.05f;

    /**
     * One shown star: its name, its distance, its offset from the Sun in scene blocks, its
     * colour and its drawn size.
     */
    record Shown(String name, float lightYears, Vector3f offset, float r, float g, float b, float size) {}

    /** Every shown catalogue star; the Sun is drawn separately at the centre. */
    static final List<Shown> SHOWN = build();

    /**
     * Ambient dust baked once: each mote holds its position, brightness, a timing jitter
     * and its size.
     */
    private static final float[][] DUST = dust();

    private LocalStarsHologram() {}

    private static List<Shown> build() {
        List<Shown> shown = new ArrayList<>();
        // The catalogue is in ly; the scene is a few blocks.
        float scale = RADIUS / 45f;
        // 45 ly maps onto RADIUS, so one block is about 39 ly and a star 10 ly out sits about 0.26
        // blocks from the Sun.
        for (var star : NearbyStars.STARS) {
            Vector3 p = star.position();
            // y-up here means swapping the catalogue's y and z.
            Vector3f at = new Vector3f((float) p.x(), (float) p.z(), (float) p.y()).mul(scale);
            // Stars beyond 45 ly are drawn at the scene's edge; the name keeps the true figure.
            if (star.lightYears() > 45.0) at.normalize(RADIUS);
            // Both switches have no default, so a new spectral kind will not compile until it is
            // given a colour and a size here.
            float[] rgb = switch (star.kind()) {
                case M -> new float[] { 1.0f, 0.5f, 0.38f };
                case K -> new float[] { 1.0f, 0.72f, 0.45f };
                case G -> new float[] { 1.0f, 0.9f, 0.65f };
                case F -> new float[] { 1.0f, 0.97f, 0.88f };
                case A -> new float[] { 0.78f, 0.86f, 1.0f };
            };
            // Size ranks stars by spectral class, not by actual magnitude.
            float size = switch (star.kind()) {
                case M -> 0.024f;
                case K -> 0.033f;
                case G, F -> 0.038f;
                case A -> 0.045f;
            };
            shown.add(new Shown(star.name(), (float) star.lightYears(), at,
                    rgb[0], rgb[1], rgb[2], size));
        }
        return shown;
    }

    /** The baked ambient dust: { x, y, z, brightness, timing jitter, size }. */
    private static float[][] dust() {
        // A fixed seed gives the same dust layout on every run.
        Random rng = new Random(29);
        float[][] out = new float[900][];
        for (int i = 0; i < out.length; i++) {
            // A random direction and a cube-root radius spread the motes through the ball's volume.
            double z = rng.nextDouble() * 2 - 1;
            double a = rng.nextDouble() * Math.PI * 2;
            double s = Math.sqrt(1 - z * z);
            // The radius runs from 0.35 × 1.15 ≈ 0.40 to 1.15 blocks, which leaves a clear shell
            // around the Sun.
            float r = RADIUS * (0.35f + 0.65f * (float) Math.cbrt(rng.nextDouble()));
            // Brightness runs 0.08–0.20 and size 0.006–0.012 blocks. Slot 4, in [0, 1), staggers
            // each mote's timing in reach.
            float dim = 0.08f + rng.nextFloat() * 0.12f;
            out[i] = new float[] {
                    (float) (s * Math.cos(a)) * r, (float) z * r, (float) (s * Math.sin(a)) * r,
                    dim, rng.nextFloat(), 0.006f + rng.nextFloat() * 0.006f,
            };
        }
        return out;
    }

    /** Where a shown star sits at this clock, camera-relative. */
    static Vector3f position(Shown star, float clock) {
        return turned(star.offset(), clock).add(CENTRE);
    }

    /**
     * Where the named star sits at this clock, camera-relative, or {@code null} when no
     * shown star has that name.
     */
    static Vector3f position(String name, float clock) {
        // Sol is not in SHOWN, so it is matched first. A copy is returned so callers can change it
        // without moving CENTRE.
        if ("Sol".equals(name)) return new Vector3f(CENTRE);
        // If two stars share a name, the first one listed wins.
        for (Shown s : SHOWN) if (s.name().equals(name)) return position(s, clock);
        return null;
    }

    private static Vector3f turned(Vector3f offset, float clock) {
        // The turn is about the vertical axis only and height is kept; a clock of 20 turns the
        // scene by 1 radian.
        float spin = clock * SPIN;
        float cos = (float) Math.cos(spin);
        float sin = (float) Math.sin(spin);
        return new Vector3f(
                offset.x * cos - offset.z * sin, offset.y, offset.x * sin + offset.z * cos);
    }

    /**
     * Renders the nearby-sky half of the map: the dust, the shown stars, the Sun and the
     * scope rings, at the given point of the opening or closing animation.
     */
    static void render(PoseStack pose, MultiBufferSource buffers, boolean opening,
            float seconds, float clock, Vector3f left, Vector3f up, Shown hovered) {
        // Once closing has run 0.8 s there is nothing left to draw.
        if (!(opening || seconds < 0.8)) return;

        VertexConsumer billboards = buffers.getBuffer(RenderType.eyes(GalaxyHologram.STAR));
        Matrix4f matrix = pose.last().pose();
        Matrix3f normal = pose.last().normal();
        // The tail is sampled 0.05 earlier in the animation and held at 0, so at the very start
        // the tail and the head coincide.
        float was = Math.max(0f, seconds - 0.05f); // trail direction for the star streaks
        for (float[] m : DUST) {
            // All dust counts as sitting at the scope's edge (fraction 1); only its jitter spreads
            // the timing.
            float mLocal = reach(opening, seconds, 1, m[4]);
            if (mLocal <= 0) continue;
            Vector3f p = turned(new Vector3f(m[0], m[1], m[2]), clock).mul(mLocal).add(CENTRE);
            // Brightness is capped at full while the reach runs past 1.
            float dim = m[3] * Math.min(1f, mLocal);
            GalaxyHologram.quad(billboards, matrix, normal, p,
                    new Vector3f(left).mul(m[5]), new Vector3f(up).mul(m[5]),
                    dim * 0.7f, dim * 0.8f, dim);
        }
        for (Shown s : SHOWN) {
            // The fraction is the distance in scope radii, so edge-clamped stars use 1. The
            // fractional light-years give a fixed jitter, e.g. 4.37 ly gives 0.37.
            float local = reach(opening, seconds, s.offset().length() / RADIUS, s.lightYears() % 1f);
            float localWas = reach(opening, was, s.offset().length() / RADIUS, s.lightYears() % 1f);
            // The star is skipped only when both head and tail are in, so a streak still shows on
            // the frame its head reaches the Sun.
            if (local <= 0 && localWas <= 0) continue;
            Vector3f at = turned(s.offset(), clock).mul(local).add(CENTRE);
            Vector3f tail = turned(s.offset(), clock).mul(localWas).add(CENTRE);
            // Brightness fades in ahead of size so the pinpricks don't pop at full strength.
            float light = Math.min(1f, local * 1.5f);
            // This is a reference test: hovered must be the very instance from SHOWN.
            float size = s == hovered ? s.size() * 1.6f : s.size();
            // A streak from where the star was a moment ago to where it is now.
            GalaxyHologram.streak(billboards, matrix, normal, tail, at, size,
                    left, up, s.r() * light, s.g() * light, s.b() * light);
            if (s == hovered)
                ringAround(billboards, matrix, normal, at, size * 1.4f, left, up, 0.9f * light);
        }

        // The Sun grows out of the centre while the map opens and shrinks back while it closes.
        float largeness = opening
                ? GalaxyHologram.smooth((seconds - 0.8f) / 0.8f)
                : 1f - GalaxyHologram.smooth(seconds / 0.3f);
        // The floor keeps the Sun at least 0.015 blocks across whatever the animation state.
        float sun = 0.05f * Math.max(0.3f, largeness);
        GalaxyHologram.quad(billboards, matrix, normal, CENTRE,
                new Vector3f(left).mul(sun), new Vector3f(up).mul(sun), 1f, 0.95f, 0.7f);

        // Scope rings at 10, 20 and 30 ly, faded in with the Sun.
        if (largeness > 0) for (int ly = 10; ly <= 30; ly += 10) {
            // The rings sit 0.26, 0.51 and 0.77 blocks out, on the same 45 ly scale as the stars.
            equatorRing(billboards, matrix, normal, clock,
                    RADIUS * ly / 45f, 0.25f * largeness);
        }

        // The Sun is hovered only through its own Sun.HOVERED instance.
        if (Sun.HOVERED == hovered && hovered != null)
            ringAround(billboards, matrix, normal, CENTRE, 0.08f, left, up, 0.9f);
    }

    /** Holds the Sun as a {@link Shown}. */
    static final class Sun {

        /** The Sun rendered as a {@link Shown} so the same ray test and renderer paths serve it. */
        static final Shown HOVERED = new Shown("Sol", 0f, new Vector3f(), 1f, 0.95f, 0.7f, 0.05f);

        private Sun() {}
    }

    /**
     * How far out a thing at {@code fraction} of the scope sits at this moment of the
     * animation; the curves live in {@link StarMapTiming}.
     */
    private static float reach(boolean opening, float t, double fraction, double dither) {
        // Opening time runs 1.6 times faster than the raw value; closing uses it as given.
        return opening
                ? (float) StarMapTiming.overshoot(StarMapTiming.opening(t * 1.6f, fraction, dither))
                : (float) StarMapTiming.closing(t, fraction, dither);
    }

    /** A faint equatorial ring of the scope at {@code radius}. */
    private static void equatorRing(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
            float clock, float radius, float brightness) {
        // The ring lies flat in the plane through CENTRE and turns with the scene; each band is
        // 0.006 blocks wide.
        final int seg = 120;
        final float half = 0.003f;
        for (int i = 0; i < seg; i++) {
            double a0 = (double) i / seg * Math.PI * 2 + clock * SPIN;
            double a1 = (double) (i + 1) / seg * Math.PI * 2 + clock * SPIN;
            Vector3f[] quad = {
                    new Vector3f((float) Math.cos(a0) * (radius - half), 0, (float) Math.sin(a0) * (radius - half)).add(CENTRE),
                    new Vector3f((float) Math.cos(a0) * (radius + half), 0, (float) Math.sin(a0) * (radius + half)).add(CENTRE),
                    new Vector3f((float) Math.cos(a1) * (radius + half), 0, (float) Math.sin(a1) * (radius + half)).add(CENTRE),
                    new Vector3f((float) Math.cos(a1) * (radius - half), 0, (float) Math.sin(a1) * (radius - half)).add(CENTRE),
            };
            float r = brightness * 0.5f, g = brightness * 0.78f, b = brightness * 0.9f;
            GalaxyHologram.flat(consumer, matrix, normal, quad[0], quad[1], quad[2], quad[3], r, g, b);
            // Back face, so the ring shows from both sides.
            GalaxyHologram.flat(consumer, matrix, normal, quad[3], quad[2], quad[1], quad[0], r, g, b);
        }
    }

    /** A thin cyan ring around {@code at} in the plane of the view. */
    static void ringAround(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
            Vector3f at, float radius, Vector3f left, Vector3f up, float brightness) {
        // There are 36 segments of 10° each, and the band grows 0.004 blocks outward from radius.
        final int seg = 36;
        final float width = 0.004f;
        for (int i = 0; i < seg; i++) {
            double a0 = (double) i / seg * Math.PI * 2;
            double a1 = (double) (i + 1) / seg * Math.PI * 2;
            Vector3f inner0 = point(at, left, up, a0, radius);
            Vector3f inner1 = point(at, left, up, a1, radius);
            Vector3f outer0 = point(at, left, up, a0, radius + width);
            Vector3f outer1 = point(at, left, up, a1, radius + width);
            float r = brightness * 0.7f, g = brightness * 0.9f, b = brightness;
            GalaxyHologram.flat(consumer, matrix, normal, inner0, outer0, outer1, inner1, r, g, b);
            GalaxyHologram.flat(consumer, matrix, normal, inner1, outer1, outer0, inner0, r, g, b);
        }
    }

    /**
     * This traces a true circle only when left and up are perpendicular and of equal length.
     */
    private static Vector3f point(Vector3f at, Vector3f left, Vector3f up, double angle, float radius) {
        return new Vector3f(at).add(new Vector3f(left).mul((float) Math.cos(angle) * radius))
                .add(new Vector3f(up).mul((float) Math.sin(angle) * radius));
    }
}
