package io.github.branelia.lantea.core.transit;

import java.util.Objects;

/**
 * Where a gate stands and which horizontal direction it faces, used to
 * convert between world and gate-local coordinates.
 *
 * <p>Local coordinates are x across the gate, y up, and z along the
 * gate's normal.
 */
public record GateFrame(Vector3 origin, int normalX, int normalZ) {

    public GateFrame {
        Objects.requireNonNull(origin, "origin");
        // Only the four axis directions pass; zero, diagonal or longer normals are rejected.
        if (Math.abs(normalX) + Math.abs(normalZ) != 1) {
            throw new IllegalArgumentException(
                    "a gate faces one horizontal direction, not (" + normalX + ", " + normalZ + ")");
        }
    }

    /** The across direction, perpendicular to the normal. */
    public int acrossX() {
        // Across is the normal turned a quarter turn in the horizontal plane, which keeps the
        // frame orthonormal.
        return -normalZ;
    }

    public int acrossZ() {
        return normalX;
    }

    /** A world position in the gate's local frame. */
    public Vector3 toLocal(Vector3 world) {
        return directionToLocal(world.subtract(origin));
    }

    public Vector3 toWorld(Vector3 local) {
        return origin.add(directionToWorld(local));
    }

    /** A direction, not a position: no origin is subtracted. */
    public Vector3 directionToLocal(Vector3 world) {
        // Because the axes are orthonormal, directionToWorld is the exact inverse. For example,
        // with normal (1, 0), world (2, y, 5) becomes local (5, y, 2).
        return new Vector3(
                world.x() * acrossX() + world.z() * acrossZ(),
                world.y(),
                world.x() * normalX + world.z() * normalZ);
    }

    public Vector3 directionToWorld(Vector3 local) {
        return new Vector3(
                local.x() * acrossX() + local.z() * normalX,
                local.y(),
                local.x() * acrossZ() + local.z() * normalZ);
    }
}
