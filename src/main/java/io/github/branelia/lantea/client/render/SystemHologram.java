/*
 * Draws one planetary system as a hologram of emissive quads: a dust haze, an orbit line or rubble
 * belt per world, each world with its moons, halo and marker rings, and a centre star. Every
 * placement goes through inPlane and offset, which turn a radius and an angle into a point on a
 * plane tilted by TILT about the x axis around CENTRE. The render pass is driven by time: sprung
 * scales each body's radius for the opening or closing spring, and settled fades the orbit lines
 * and marker rings in and out. The system is skipped entirely once closing has run 0.8 seconds.
 * position and moonPosition recompute the placement render gives a world or moon, so other code
 * can find where they are drawn once sprung is 1.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.chair.PlanetarySystems;
import io.github.branelia.lantea.core.chair.StarMapTiming;

import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * One planetary system as a hologram: haze, orbits, belts, worlds with their moons and rings, and the
 * centre star, which is drawn larger and redder when the system sits about a giant.
 */
final class SystemHologram {
    private SystemHologram() {
    }

    // Each world is set out on a tilted plane so the system reads as a 3D system rather than a flat
    // sheet of rings.
    private static final Vector3f CENTRE = LocalStarsHologram.CENTRE;
    /**
     * Scale from a ring-radius fraction to hologram units, so a fraction of 1.0 lands 1.15 units
     * from CENTRE.
     */
    private static final float RADIUS = 1.15F;
    /**
     * Plane tilt in radians: offset sends the in-plane sine part to y with factor -sin(0.42) ≈
     * -0.408 and to z with cos(0.42) ≈ 0.913.
     */
    private static final float TILT = 0.42F;
    /**
     * Radians per clock unit added to the haze, orbit lines and world angles alike, so the whole
     * system turns together.
     */
    private static final float SPIN = 0.02F;
    /**
     * Segments per orbit line, each spanning 3.75 degrees.
     */
    private static final int RING_SEGMENTS = 96;

    /**
     * Dust around the system: each mote holds its radius fraction, angle, height off the plane,
     * brightness and size.
     */
    private static final float[][] HAZE = haze();

    /**
     * The fixed seed gives the same motes on every run. The radius fraction is 0.12 +
     * 0.88·sqrt(u), so it lies in 0.12 to 1.0, and the square root spreads motes evenly over the
     * disc's area rather than crowding the middle. The other fields are an angle in 0 to 2π, a
     * Gaussian height with deviation 0.035, brightness 0.05 to 0.15 and size 0.004 to 0.009.
     */
    private static float[][] haze() {
        Random random = new Random(613L);
        float[][] haze = new float[900][];
        for (int i = 0; i < haze.length; i++) {
            haze[i] = new float[] {
                    0.12F + 0.88F * (float) Math.sqrt(random.nextDouble()),
                    random.nextFloat() * 6.2832F,
                    (float) random.nextGaussian() * 0.035F,
                    0.05F + random.nextFloat() * 0.10F, 0.004F + random.nextFloat() * 0.005F };
        }
        return haze;
    }

    /** A belt's rubble: points round the orbit, each with a fixed wobble and brightness. */
    private static final float[][] RUBBLE = rubble();

    /**
     * Seeded with 617 so every belt and every frame shares one pattern: an angle, a radial wobble
     * as a fraction of the radius (deviation 0.022), a height (deviation 0.012), brightness 0.12
     * to 0.32 and size 0.004 to 0.007.
     */
    private static float[][] rubble() {
        Random random = new Random(617L);
        float[][] rubble = new float[520][];
        for (int i = 0; i < rubble.length; i++) {
            rubble[i] = new float[] {
                    random.nextFloat() * 6.2832F,
                    (float) random.nextGaussian() * 0.022F,
                    (float) random.nextGaussian() * 0.012F,
                    0.12F + random.nextFloat() * 0.20F, 0.003F + random.nextFloat() * 0.004F };
        }
        return rubble;
    }

    /** Where a planet's centre sits now, in the same view the rings are drawn in. */
    static Vector3f position(List<PlanetarySystems.World> system, PlanetarySystems.World world, float clock) {
        // Uses the same reach and RADIUS scaling as render, but without the sprung factor, so the
        // result matches the drawn world only once it has fully sprung out.
        double reach = PlanetarySystems.reach(system);
        return inPlane(PlanetarySystems.ringRadius(world.orbit(), reach) * RADIUS, angle(world, clock));
    }

    /** Where a minor body's centre sits now: on its own circle about its world. */
    static Vector3f moonPosition(List<PlanetarySystems.World> system, PlanetarySystems.World world,
            PlanetarySystems.Moon moon, float clock, Vector3f left, Vector3f up) {
        // Passes the world's unscaled size, just as render does for its moons, so hovering the
        // world does not move its moons.
        return moonAround(position(system, world, clock),
                (float) PlanetarySystems.worldSize(world.size()), world, moon, clock, left, up);
    }

    private static Vector3f moonAround(Vector3f world, float size, PlanetarySystems.World of,
            PlanetarySystems.Moon moon, float clock, Vector3f left, Vector3f up) {
        // The moon's own phase is added to the world's phase, so moons of different worlds start
        // at different points.
        double turn = clock * moon.speed() + moon.phase() + of.phase();
        float reach = size * (float) moon.reach();
        // The circle is laid out on the view's left and up vectors rather than the tilted plane,
        // with the up part squashed to 0.46. At turn 0 the moon sits reach to the left; at turn
        // π/2 it sits 0.46·reach above.
        float squash = 0.46F;
        return new Vector3f(world)
                .add(new Vector3f(left).mul((float) Math.cos(turn) * reach))
                .add(new Vector3f(up).mul((float) Math.sin(turn) * reach * squash));
    }

    /**
     * Builds a fresh RGB triple on each call. A switch expression on an enum must cover every
     * constant, so each Look has a colour.
     */
    private static float[] colour(PlanetarySystems.Look look) {
        return switch (look) {
            case ROCK -> new float[] { 0.74F, 0.71F, 0.66F };
            case DESERT -> new float[] { 0.96F, 0.78F, 0.50F };
            case OCEAN -> new float[] { 0.45F, 0.70F, 1.0F };
            case GAS -> new float[] { 0.96F, 0.84F, 0.64F };
            case ICE -> new float[] { 0.60F, 0.87F, 0.97F };
            case DWARF -> new float[] { 0.72F, 0.74F, 0.80F };
            case BELT -> new float[] { 0.80F, 0.74F, 0.66F };
            case FOREST -> new float[] { 0.56F, 0.82F, 0.58F };
            case LAVA -> new float[] { 1.0F, 0.42F, 0.18F };
        };
    }

    static void render(List<PlanetarySystems.World> system, PoseStack pose, MultiBufferSource buffers,
                       boolean entering, float seconds, float clock, Vector3f left, Vector3f up,
                       PlanetarySystems.World hovered) {
        // Passes a null hovered moon, so no moon is enlarged or ringed.
        render(system, pose, buffers, entering, seconds, clock, left, up, hovered, null);
    }

    static void render(List<PlanetarySystems.World> system, PoseStack pose, MultiBufferSource buffers,
                       boolean entering, float seconds, float clock, Vector3f left, Vector3f up,
                       PlanetarySystems.World hovered, PlanetarySystems.Moon hoveredMoon) {
        // Closing is done after 0.8 seconds and nothing is drawn; opening has no cut-off.
        if (!entering && seconds >= 0.8) {
            return;
        }
        // The eyes render type draws the star texture emissively, so world light does not dim the
        // hologram.
        VertexConsumer consumer = buffers.getBuffer(RenderType.eyes(GalaxyHologram.STAR));
        Matrix4f matrix = pose.last().pose();
        Matrix3f normal = pose.last().normal();
        double reach = PlanetarySystems.reach(system);

        // When opening, smooth's argument runs from 0 at 0.6 seconds to 1 at 1.5 seconds, so lines
        // and markers appear after the bodies start moving. When closing, smooth's argument
        // reaches 1 at 0.3 seconds.
        float settled = entering ? GalaxyHologram.smooth((seconds - 0.6F) / 0.9F)
                : 1.0F - GalaxyHologram.smooth(seconds / 0.3F);
        for (float[] mote : HAZE) {
            // Each mote's own radius fraction and brightness feed the spring, so motes arrive at
            // staggered times rather than all at once.
            float sprung = sprung(entering, seconds, mote[0], mote[3]);
            if (sprung <= 0.0F) {
                continue;
            }
            // The radius is scaled by sprung so motes fly out from the centre. The height is added
            // along the view's up vector, not the plane's normal.
            Vector3f at = inPlane(mote[0] * RADIUS * sprung, mote[1] + clock * SPIN)
                    .add(new Vector3f(up).mul(mote[2]));
            // Capping at 1 keeps an overshooting spring from brightening a mote past its stored
            // brightness.
            float light = mote[3] * Math.min(1.0F, sprung);
            GalaxyHologram.quad(consumer, matrix, normal, at,
                    new Vector3f(left).mul(mote[4]), new Vector3f(up).mul(mote[4]),
                    light, light * 0.55F, light * 0.78F);
        }

        for (PlanetarySystems.World world : system) {
            float fraction = (float) PlanetarySystems.ringRadius(world.orbit(), reach);
            // Every world uses the same jitter, 0.3F widened to double, so their arrival order
            // depends only on orbit fraction.
            float sprung = sprung(entering, seconds, fraction, 0.30000001192092896);
            if (sprung <= 0.0F) {
                continue;
            }
            // A belt draws only its rubble: no orbit line, world quad, moons or marker.
            if (world.look() == PlanetarySystems.Look.BELT) {
                belt(consumer, matrix, normal, left, up, fraction * RADIUS * sprung, clock);
                continue;
            }
            if (settled > 0.0F) {
                orbit(consumer, matrix, normal, fraction * RADIUS * sprung, clock, 0.16F * settled);
            }
            Vector3f at = inPlane(fraction * RADIUS * sprung, angle(world, clock));
            float[] tint = colour(world.look());
            // A hovered world is drawn 1.35 times larger, for example 0.02 becomes 0.027, and its
            // halo and marker ring grow with it.
            float size = (float) PlanetarySystems.worldSize(world.size()) * (world == hovered ? 1.35F : 1.0F);
            float light = Math.min(1.0F, sprung);
            GalaxyHologram.quad(consumer, matrix, normal, at, new Vector3f(left).mul(size),
                    new Vector3f(up).mul(size), tint[0] * light, tint[1] * light, tint[2] * light);
            if (world.ring()) {
                halo(consumer, matrix, normal, at, size * 2.1F, clock, tint, 0.5F * light);
            }
            // The unscaled size keeps moon distances and sizes steady when the world is hovered,
            // and matches moonPosition.
            float baseSize = (float) PlanetarySystems.worldSize(world.size());
            for (PlanetarySystems.Moon moon : world.moons()) {
                // Moons are placed about the sprung position, so they travel out with their world.
                Vector3f moonAt = moonAround(at, baseSize, world, moon, clock, left, up);
                float moonSize = baseSize * (float) moon.size() * (moon == hoveredMoon ? 1.5F : 1.0F);
                GalaxyHologram.quad(consumer, matrix, normal, moonAt, new Vector3f(left).mul(moonSize),
                        new Vector3f(up).mul(moonSize), 0.8F * light, 0.82F * light, 0.86F * light);
                if (moon == hoveredMoon && settled > 0.0F) {
                    LocalStarsHologram.ringAround(consumer, matrix, normal, moonAt,
                            moonSize * 2.2F, left, up, 0.8F * settled);
                }
            }
            if (world.marked() && settled > 0.0F) {
                LocalStarsHologram.ringAround(consumer, matrix, normal, at, size * 2.6F, left, up, 0.75F * settled);
            }
        }

        // The centre star, larger and redder about a giant.
        boolean giant = PlanetarySystems.aboutGiant(system);
        // Star size follows settled but never drops below 30 percent. For example, a normal star
        // at settled 0 is 0.062 × 0.3 = 0.0186.
        float starSize = (giant ? 0.10F : 0.062F) * Math.max(0.3F, settled);
        GalaxyHologram.quad(consumer, matrix, normal, CENTRE, new Vector3f(left).mul(starSize),
                new Vector3f(up).mul(starSize), 1.0F, giant ? 0.50F : 0.95F, giant ? 0.28F : 0.72F);
        // A second quad, 2.2 times larger and dimmer, gives the star a glow.
        GalaxyHologram.quad(consumer, matrix, normal, CENTRE, new Vector3f(left).mul(starSize * 2.2F),
                new Vector3f(up).mul(starSize * 2.2F), 0.30F, giant ? 0.10F : 0.24F, giant ? 0.05F : 0.13F);
    }

    private static void orbit(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                               float radius, float clock, float strength) {
        // Half-width of the band, so each orbit line is 0.005 wide and centred on the radius.
        float width = 0.0025F;
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double a0 = (i / (double) RING_SEGMENTS) * Math.PI * 2.0 + clock * SPIN;
            double a1 = ((i + 1) / (double) RING_SEGMENTS) * Math.PI * 2.0 + clock * SPIN;
            Vector3f innerStart = inPlane(radius - width, a0);
            Vector3f outerStart = inPlane(radius + width, a0);
            Vector3f innerEnd = inPlane(radius - width, a1);
            Vector3f outerEnd = inPlane(radius + width, a1);
            float r = strength * 0.55F;
            float g = strength * 0.80F;
            float b = strength;
            // Each segment is emitted in both winding orders, so the strip shows whichever face is
            // toward the camera.
            GalaxyHologram.flat(consumer, matrix, normal, innerStart, outerStart, outerEnd, innerEnd, r, g, b);
            GalaxyHologram.flat(consumer, matrix, normal, innerEnd, outerEnd, outerStart, innerStart, r, g, b);
        }
    }

    /** A belt: the same ring, but broken into its rubble so a glance tells it apart from an orbit. */
    private static void belt(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                              Vector3f left, Vector3f up, float radius, float clock) {
        for (float[] mote : RUBBLE) {
            // Rubble turns at 0.07 per clock unit against SPIN's 0.02, so a belt visibly drifts
            // against the orbit lines.
            double turn = mote[0] + clock * (double) 0.07F;
            // The wobble scales the radius, so a deviation of 0.022 keeps most rubble within a few
            // percent of the orbit.
            Vector3f at = inPlane(radius * (1.0F + mote[1]), turn).add(new Vector3f(up).mul(mote[2]));
            float light = mote[3];
            GalaxyHologram.quad(consumer, matrix, normal, at, new Vector3f(left).mul(mote[4]),
                    new Vector3f(up).mul(mote[4]), light, light * 0.9F, light * 0.78F);
        }
    }

    /**
     * Lays 28 motes on a circle in the same tilted plane as the orbits, turning at 0.3 per clock
     * unit. The mote quads use fixed x and y axes rather than the view's left and up.
     */
    private static void halo(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vector3f at,
                              float radius, float clock, float[] tint, float strength) {
        int segments = 28;
        for (int i = 0; i < segments; i++) {
            double a = (i / (double) segments) * Math.PI * 2.0 + clock * 0.3;
            Vector3f mote = new Vector3f(at).add(offset(radius, a));
            float size = 0.0055F;
            GalaxyHologram.quad(consumer, matrix, normal, mote, new Vector3f(size, 0.0F, 0.0F),
                    new Vector3f(0.0F, size, 0.0F), tint[0] * strength, tint[1] * strength, tint[2] * strength);
        }
    }

    private static double angle(PlanetarySystems.World world, float clock) {
        // The clock is wrapped to 20 orbital years before PlanetarySystems.angle, which keeps its
        // argument small as the clock grows. For example, 1.5 years gives a round of 30, and clock
        // 47 becomes 17.
        double round = 20.0 * world.years();
        return PlanetarySystems.angle(world, clock % round) + clock * SPIN;
    }

    /** A point at the given angle and radius, laid out on the tilted orbital plane. */
    private static Vector3f inPlane(double radius, double angle) {
        return new Vector3f(CENTRE).add(offset(radius, angle));
    }

    /**
     * This is a rotation of the circle about the x axis, so the length is kept. At angle π/2 and
     * radius 1 the offset is (0, -0.408, 0.913).
     */
    private static Vector3f offset(double radius, double angle) {
        float x = (float) (Math.cos(angle) * radius);
        float flat = (float) (Math.sin(angle) * radius);
        return new Vector3f(x, -flat * (float) Math.sin(TILT), flat * (float) Math.cos(TILT));
    }

    /** How far a body has sprung out (opening) or drawn back in (closing), from the shared timing curves. */
    private static float sprung(boolean entering, float seconds, double radius, double jitter) {
        if (entering) {
            // Opening runs seconds 1.6 times faster through the timing curve and then through
            // overshoot, so bodies can pass their rest radius before settling; closing uses raw
            // seconds.
            return (float) StarMapTiming.overshoot(StarMapTiming.opening(seconds * 1.6F, radius, jitter));
        }
        return (float) StarMapTiming.closing(seconds, radius, jitter);
    }
}
