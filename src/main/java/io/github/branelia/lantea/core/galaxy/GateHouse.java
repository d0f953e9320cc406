/*
 * Holds the gate's offset inside a gate house. `originX` and `originZ` shift a gate column back by
 * it, so a gate at x=100 with gateX=3 gives origin x=97.
 */
package io.github.branelia.lantea.core.galaxy;

public record GateHouse(int gateX, int gateY, int gateZ, int halfBase, int beforeTheDoor) {

    public GateHouse {
        if (halfBase < 1 || beforeTheDoor < 0) {
            throw new IllegalArgumentException("a gate house needs a base and cannot reach back under itself");
        }
    }

    public int originX(Planet.Column gate) {
        return gate.x() - gateX;
    }

    public int originZ(Planet.Column gate) {
        return gate.z() - gateZ;
    }
}
