// Part of the stand-in for the mod Iris.
package net.irisshaders.iris.shaderpack.properties;

/** What a shader pack sets for its drawing: here, how far its sun's path is tilted. */
public class PackDirectives {
    private final float sunPathRotation;

    public PackDirectives(float sunPathRotation) { this.sunPathRotation = sunPathRotation; }

    /** The tilt of the sun's path across the sky, in degrees. */
    public float getSunPathRotation() { return sunPathRotation; }
}
