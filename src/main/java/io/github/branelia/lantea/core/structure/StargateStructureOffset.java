package io.github.branelia.lantea.core.structure;

/** Block offset in the Milky Way gate's local two-dimensional frame. */
public record StargateStructureOffset(int across, int up) {
}
