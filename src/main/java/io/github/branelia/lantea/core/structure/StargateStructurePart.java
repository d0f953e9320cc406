/*
 * The three kinds of pattern cell; BASE cells have no build order.
 */
package io.github.branelia.lantea.core.structure;

public enum StargateStructurePart {
    BASE,
    RING,
    CHEVRON
}
