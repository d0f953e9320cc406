// Part of the stand-in for the game.
package net.minecraft.util;

import java.util.UUID;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    public static final float EPSILON = 1.0E-5F;
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2.0);

    /**
     * This uses Math.sin and Math.cos directly, so results are exact; the game reads sine and
     * cosine from a precomputed lookup table, so its values differ slightly.
     */
    public static float sin(float value) { return (float) Math.sin(value); }
    public static float cos(float value) { return (float) Math.cos(value); }
    public static float sin(double value) { return (float) Math.sin(value); }
    public static float cos(double value) { return (float) Math.cos(value); }
    public static float sqrt(float value) { return (float) Math.sqrt(value); }
    public static int floor(float value) { return (int) Math.floor(value); }
    public static int floor(double value) { return (int) Math.floor(value); }
    public static long lfloor(double value) { return (long) Math.floor(value); }
    public static int ceil(float value) { return (int) Math.ceil(value); }
    public static int ceil(double value) { return (int) Math.ceil(value); }
    public static long lceil(double value) { return (long) Math.ceil(value); }
    public static float abs(float value) { return Math.abs(value); }
    public static int abs(int value) { return Math.abs(value); }
    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
    public static long clamp(long value, long min, long max) { return Math.min(Math.max(value, min), max); }
    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
    public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }
    public static double clampedLerp(double start, double end, double delta) { return delta < 0.0 ? start : delta > 1.0 ? end : lerp(delta, start, end); }
    public static float clampedLerp(float start, float end, float delta) { return delta < 0.0F ? start : delta > 1.0F ? end : lerp(delta, start, end); }
    public static double absMax(double a, double b) { return Math.max(Math.abs(a), Math.abs(b)); }
    public static int floorDiv(int a, int b) { return Math.floorDiv(a, b); }
    public static int positiveModulo(int a, int b) { return Math.floorMod(a, b); }
    public static float positiveModulo(float a, float b) { return (a % b + b) % b; }
    public static double positiveModulo(double a, double b) { return (a % b + b) % b; }
    public static boolean equal(float a, float b) { return Math.abs(b - a) < EPSILON; }
    public static boolean equal(double a, double b) { return Math.abs(b - a) < EPSILON; }
    public static boolean isMultipleOf(int a, int b) { return a % b == 0; }

    public static int wrapDegrees(int degrees) { int d = degrees % 360; if (d >= 180) d -= 360; if (d < -180) d += 360; return d; }
    public static float wrapDegrees(float degrees) { float d = degrees % 360.0F; if (d >= 180.0F) d -= 360.0F; if (d < -180.0F) d += 360.0F; return d; }
    public static double wrapDegrees(double degrees) { double d = degrees % 360.0; if (d >= 180.0) d -= 360.0; if (d < -180.0) d += 360.0; return d; }
    public static float degreesDifference(float from, float to) { return wrapDegrees(to - from); }
    public static float degreesDifferenceAbs(float from, float to) { return Math.abs(degreesDifference(from, to)); }
    public static float rotateIfNecessary(float rotation, float target, float max) { float d = degreesDifference(rotation, target); float c = clamp(d, -max, max); return target - c; }
    public static float approach(float value, float target, float step) { step = Math.abs(step); return value < target ? clamp(value + step, value, target) : clamp(value - step, target, value); }
    public static float approachDegrees(float value, float target, float step) { float d = degreesDifference(value, target); return approach(value, value + d, step); }

    public static int getInt(String text, int fallback) { try { return Integer.parseInt(text); } catch (NumberFormatException e) { return fallback; } }
    public static int smallestEncompassingPowerOfTwo(int value) { int v = value - 1; v |= v >> 1; v |= v >> 2; v |= v >> 4; v |= v >> 8; v |= v >> 16; return v + 1; }
    public static boolean isPowerOfTwo(int value) { return value != 0 && (value & value - 1) == 0; }
    public static int ceillog2(int value) { return 32 - Integer.numberOfLeadingZeros(smallestEncompassingPowerOfTwo(value) - 1); }
    public static int log2(int value) { return ceillog2(value) - (isPowerOfTwo(value) ? 0 : 1); }
    public static int color(float r, float g, float b) { return color(floor(r * 255.0F), floor(g * 255.0F), floor(b * 255.0F)); }
    public static int color(int r, int g, int b) { return (r << 16) | (g << 8) | b; }
    public static float frac(float value) { return value - floor(value); }
    public static double frac(double value) { return value - lfloor(value); }
    public static long getSeed(int x, int y, int z) { long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y; l = l * l * 42317861L + l * 11L; return l >> 16; }
    public static UUID createInsecureUUID(RandomSource random) { long a = random.nextLong() & -61441L | 16384L, b = random.nextLong() & 4611686018427387903L | Long.MIN_VALUE; return new UUID(a, b); }
    public static UUID createInsecureUUID() { return createInsecureUUID(RandomSource.create()); }
    public static double inverseLerp(double delta, double start, double end) { return (delta - start) / (end - start); }
    public static float inverseLerp(float delta, float start, float end) { return (delta - start) / (end - start); }
    /**
     * This calls Math.atan2; the game uses its own approximation, so results can differ in the low
     * bits.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static float invSqrt(float value) { return 1.0F / (float) Math.sqrt(value); }
    public static double invSqrt(double value) { return 1.0 / Math.sqrt(value); }
    /**
     * This gives an exact inverse square root; the game's version uses a bit-level estimate
     * refined by one Newton step, so values differ slightly.
     */
    public static float fastInvSqrt(float value) { return invSqrt(value); }
    public static double fastInvSqrt(double value) { return invSqrt(value); }
    /**
     * This computes an exact inverse cube root; the game approximates it with bit tricks and
     * Newton steps.
     */
    public static float fastInvCubeRoot(float value) { return (float) (1.0 / Math.cbrt(value)); }

    public static int hsvToRgb(float hue, float saturation, float value) {
        int h = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) h, p = value * (1.0F - saturation), q = value * (1.0F - f * saturation), t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        switch (h) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            // Sector 5 lands here, and so does any out-of-range sector: hue -0.5 gives (int)(-3.0)
            // % 6 = -3. The game throws for sectors outside 0 to 5.
            default -> { r = value; g = p; b = q; }
        }
        return color(clamp((int) (r * 255.0F), 0, 255), clamp((int) (g * 255.0F), 0, 255), clamp((int) (b * 255.0F), 0, 255));
    }

    public static int nextInt(RandomSource random, int min, int max) { return min >= max ? min : random.nextInt(max - min + 1) + min; }
    public static float nextFloat(RandomSource random, float min, float max) { return min >= max ? min : random.nextFloat() * (max - min) + min; }
    public static double nextDouble(RandomSource random, double min, double max) { return min >= max ? min : random.nextDouble() * (max - min) + min; }
    public static int randomBetweenInclusive(RandomSource random, int min, int max) { return random.nextInt(max - min + 1) + min; }
    public static float randomBetween(RandomSource random, float min, float max) { return random.nextFloat() * (max - min) + min; }
    public static float normal(RandomSource random, float mean, float deviation) { return mean + (float) random.nextGaussian() * deviation; }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }
    public static double lerp2(double dx, double dy, double a, double b, double c, double d) { return lerp(dy, lerp(dx, a, b), lerp(dx, c, d)); }
    public static int lerpInt(float delta, int start, int end) { return start + floor(delta * (float) (end - start)); }
    public static int lerpDiscrete(float delta, int start, int end) { int d = end - start; return start + floor(delta * (float) (d - 1)) * Integer.signum(d) + Integer.signum(d) * (delta > 0 ? 1 : 0); }
    public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }
    public static double rotLerp(double delta, double start, double end) { return start + delta * wrapDegrees(end - start); }
    public static float triangleWave(float value, float period) { return (Math.abs(value % period - period * 0.5F) - period * 0.25F) / (period * 0.25F); }
    public static float square(float value) { return value * value; }
    public static double square(double value) { return value * value; }
    public static int square(int value) { return value * value; }
    public static long square(long value) { return value * value; }
    public static double smoothstep(double x) { return x * x * x * (x * (x * 6.0 - 15.0) + 10.0); }
    public static double smoothstepDerivative(double x) { return 30.0 * x * x * (x - 1.0) * (x - 1.0); }
    public static int sign(double value) { return value == 0.0 ? 0 : value > 0.0 ? 1 : -1; }
    public static double map(double value, double fromMin, double fromMax, double toMin, double toMax) { return lerp(inverseLerp(value, fromMin, fromMax), toMin, toMax); }
    public static float map(float value, float fromMin, float fromMax, float toMin, float toMax) { return lerp(inverseLerp(value, fromMin, fromMax), toMin, toMax); }
    public static double clampedMap(double value, double fromMin, double fromMax, double toMin, double toMax) { return clampedLerp(toMin, toMax, inverseLerp(value, fromMin, fromMax)); }
    public static float clampedMap(float value, float fromMin, float fromMax, float toMin, float toMax) { return clampedLerp(toMin, toMax, inverseLerp(value, fromMin, fromMax)); }
    public static int roundToward(int value, int factor) { return positiveCeilDiv(value, factor) * factor; }
    public static int positiveCeilDiv(int x, int y) { return -Math.floorDiv(-x, y); }
    public static double lengthSquared(double x, double y) { return x * x + y * y; }
    public static double length(double x, double y) { return Math.sqrt(lengthSquared(x, y)); }
    public static double lengthSquared(double x, double y, double z) { return x * x + y * y + z * z; }
    public static double length(double x, double y, double z) { return Math.sqrt(lengthSquared(x, y, z)); }
    public static int quantize(double value, int factor) { return floor(value / (double) factor) * factor; }
}
