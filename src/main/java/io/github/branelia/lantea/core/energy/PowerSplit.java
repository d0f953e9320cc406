package io.github.branelia.lantea.core.energy;

/**
 * How a cost is paid from a gate's two sources: the modules first, and the cables only for
 * the shortfall the modules could not cover.
 */
public record PowerSplit(long fromModules, long fromCables) {

    /** Null when even the two together cannot pay. */
    public static PowerSplit of(long cost, long modulesCan, long cablesCan) {
        long needed = Math.max(0, cost);
        // A negative cost or module capacity counts as zero.
        long modules = Math.min(needed, Math.max(0, modulesCan));
        long cables = needed - modules;
        // For cost 100 with modules able to pay 70, the cables must cover 30 or nothing is paid.
        return cables <= Math.max(0, cablesCan) ? new PowerSplit(modules, cables) : null;
    }
}
