// Part of the stand-in for the game.
package net.minecraft.util;

import java.util.Random;

/** A {@link RandomSource} on the linear congruential generator of java.util.Random. */
final class JavaRandomSource implements RandomSource {
    private final Random random;

    JavaRandomSource(long seed) { this.random = new Random(seed); }

    @Override public RandomSource fork() { return new JavaRandomSource(random.nextLong()); }
    @Override public void setSeed(long seed) { random.setSeed(seed); }
    @Override public int nextInt() { return random.nextInt(); }
    @Override public int nextInt(int bound) { return random.nextInt(bound); }
    @Override public long nextLong() { return random.nextLong(); }
    @Override public boolean nextBoolean() { return random.nextBoolean(); }
    @Override public float nextFloat() { return random.nextFloat(); }
    @Override public double nextDouble() { return random.nextDouble(); }
    @Override public double nextGaussian() { return random.nextGaussian(); }
}
