package io.github.branelia.lantea.core.brotherhood;

/**
 * Which of three tones a map pixel is shaded in.
 */
public final class MapShading {

    public enum Shade { LOW, NORMAL, HIGH }

    private MapShading() {}

    /**
     * Water tone from depth, with a checkerboard offset on alternate pixels
     * so that neighbouring depths dither between two shades.
     */
    public static Shade water(int depth, int px, int pz) {
        // Odd pixels get 0.2 more. Depth 4 gives 0.4 (HIGH) on even pixels and 0.6 (NORMAL) on odd
        // ones; from depth 10 every pixel is LOW.
        double tone = depth * 0.1 + ((px + pz) & 1) * 0.2;
        return tone < 0.5 ? Shade.HIGH : tone > 0.9 ? Shade.LOW : Shade.NORMAL;
    }

    /** Land tone from the slope towards the north neighbour, dithered the same way. */
    public static Shade land(double height, double north, int blocks, int px, int pz) {
        // The slope is damped by blocks. With blocks 4 a rise of 1 gives 0.5, so the ±0.2 dither
        // makes it HIGH on odd pixels and NORMAL on even ones.
        double tone = (height - north) * 4.0 / (blocks + 4) + ((((px + pz) & 1) - 0.5) * 0.4);
        return tone > 0.6 ? Shade.HIGH : tone < -0.6 ? Shade.LOW : Shade.NORMAL;
    }
}
