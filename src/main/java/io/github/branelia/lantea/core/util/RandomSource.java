package io.github.branelia.lantea.core.util;

/**
 * A pluggable source of randomness, so probabilistic simulation can be reproduced exactly.
 *
 * <p>There is deliberately no {@code nextDouble}: every draw goes through {@link #nextInt(int)}.
 */
@FunctionalInterface
public interface RandomSource {
    /**
     * The single abstract method, so a lambda or method reference can supply the source.
     */
    int nextInt(int bound);
}
