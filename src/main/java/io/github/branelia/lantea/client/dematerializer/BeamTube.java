package io.github.branelia.lantea.client.dematerializer;

import io.github.branelia.lantea.core.dematerializer.BeamCone;

import net.minecraft.world.phys.Vec3;

/**
 * Geometry of the beam's tube: quads around the beam's face, handed corner by
 * corner to a {@link Corner}.
 */
final class BeamTube {
    /**
     * 2π.
     */
    private static final double TAU = 6.283185307179586;

    private BeamTube() {
    }

    /**
     * The tube's radius at a depth below its mouth, for a cone whose length is
     * the reach's plus {@code above}.
     */
    static double radius(double fromMouth, BeamCone.Reach reach, double above) {
        return BeamCone.radiusAt(fromMouth, BeamCone.length(reach) + above);
    }

    /** Emits the tube's quads, {@code sides} around and up to {@code mostRings} along. */
    static void draw(
        BeamCone.Face face,
        BeamCone.Reach reach,
        double scale,
        int sides,
        int mostRings,
        double from,
        double to,
        double above,
        Corner corner
    ) {
        // The edge at each side, and the deepest end among them.
        BeamCone.Edge[] edges = new BeamCone.Edge[sides];
        // Each side's edge is computed once and reused for both quads it borders.
        double length = 0;
        for (int s = 0; s < sides; s++) {
            edges[s] = BeamCone.edge(reach, scale, TAU * s / sides);
            length = Math.max(length, edges[s].end());
        }
        // The tube never runs deeper than `to`.
        length = Math.min(length, to);
        // Too short to draw: no quads are emitted.
        if (length <= 0.05) {
            return;
        }

        Vec3 f = new Vec3(face.dx, face.dy, face.dz);
        Vec3 u = new Vec3(face.u()[0], face.u()[1], face.u()[2]);
        Vec3 v = new Vec3(face.v()[0], face.v()[1], face.v()[2]);
        Vec3 lens = BeamView.lens(face);

        // Rings spaced denser near the mouth.
        int rings = Math.max(4, Math.min(mostRings, (int) Math.ceil(length)));
        for (int i = 0; i < rings; i++) {
            // Ring depths follow (i / rings)^1.6. For length 10 and 10 rings the first ring spans
            // 0 to about 0.25 and the last about 8.45 to 10. There are always at least 4 rings,
            // one per block of length up to mostRings.
            double d0 = length * Math.pow((double) i / rings, 1.6);
            double d1 = length * Math.pow((double) (i + 1) / rings, 1.6);
            for (int s = 0; s < sides; s++) {
                BeamCone.Edge e0 = edges[s];
                // Wraps to side 0, so the last quad closes the tube.
                BeamCone.Edge e1 = edges[(s + 1) % sides];
                double a0 = TAU * s / sides;
                double a1 = TAU * (s + 1) / sides;

                // Corners go down one side and back up the next, so each quad keeps the same
                // winding.
                put(corner, lens, f, u, v, e0, scale, d0, a0, from, to, reach, above);
                put(corner, lens, f, u, v, e0, scale, d1, a0, from, to, reach, above);
                put(corner, lens, f, u, v, e1, scale, d1, a1, from, to, reach, above);
                put(corner, lens, f, u, v, e1, scale, d0, a1, from, to, reach, above);
            }
        }
    }

    private static void put(
        Corner corner,
        Vec3 lens,
        Vec3 f,
        Vec3 u,
        Vec3 v,
        BeamCone.Edge edge,
        double scale,
        double d,
        double a,
        double from,
        double to,
        BeamCone.Reach reach,
        double above
    ) {
        // The depth clipped by the edge, no nearer than the clipped start.
        double along = Math.max(edge.clip(Math.min(d, to)), edge.clip(Math.min(from, to)));
        Vec3 n = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
        // The radius is taken at along + above, on the cone lengthened by `above`, then scaled.
        Vec3 p = lens.add(f.scale(along)).add(n.scale(radius(along + above, reach, above) * scale));

        corner.at(p, n, along, a, edge.end());
    }

    /**
     * One tube corner.
     *
     * @param position the corner's position
     * @param normal the outward direction from the beam's axis
     * @param along the depth along the beam
     * @param angle the side's angle around the face
     * @param end the depth where this side's edge ends
     */
    @FunctionalInterface
    interface Corner {
        void at(Vec3 position, Vec3 normal, double along, double angle, double end);
    }
}
