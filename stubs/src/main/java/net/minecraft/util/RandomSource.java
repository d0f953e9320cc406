// Part of the stand-in for the game.
package net.minecraft.util;

/** A source of random numbers; two sources made from the same seed give the same numbers. */
public interface RandomSource {
    static RandomSource create() { return new JavaRandomSource(System.nanoTime() ^ 0x5DEECE66DL * Thread.currentThread().threadId()); }
    static RandomSource create(long seed) { return new JavaRandomSource(seed); }
    static RandomSource createNewThreadLocalInstance() { return create(); }
    /**
     * This returns the same kind of source as create(); the game returns a separate thread-safe
     * implementation.
     */
    static RandomSource createThreadSafe() { return create(); }

    RandomSource fork();
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }
    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }
    default void consumeCount(int count) { for (int i = 0; i < count; i++) nextInt(); }
}
