package io.github.branelia.lantea.worldgen.pxy887;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.pxy887.Valley;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

/**
 * The valley of PXY-887, read once from its resource file and seeded for the
 * current world; used by {@link Pxy887Generator} and {@link Pxy887BiomeSource}.
 */
public final class Pxy887Ground {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String VALLEY = "/data/lantea/pxy887/valley.bin";

    /**
     * The unseeded valley is loaded once; the seeded one is rebuilt on each worldSeed call.
     */
    private static volatile Valley valley;

    private static volatile Valley seeded;

    private Pxy887Ground() {
    }

    /** Seeds the valley with the current world's seed. */
    public static void worldSeed(final long seed)
    {
        // Each call publishes a new instance, which makes the biome source's per-thread caches
        // clear themselves.
        seeded = drawn().withSeed(seed);
    }

    /** The seeded valley, or the unseeded one before a world seed was given. */
    public static Valley valley()
    {
        // The field is read once, so a concurrent worldSeed cannot slip in between the test and
        // the return.
        final Valley found = seeded;
        return found != null ? found : drawn();
    }

    private static Valley drawn()
    {
        // This is double-checked locking on a volatile field: the resource is read at most once,
        // even under concurrent first calls.
        Valley found = valley;
        if (found == null) {
            synchronized (Pxy887Ground.class) {
                found = valley;
                if (found == null) {
                    // withRanges is applied before the value is published, so readers never see a
                    // valley without it.
                    found = load().withRanges();
                    valley = found;
                }
            }
        }
        return found;
    }

    /** Reads the valley resource, or gives an empty valley when it is missing or unreadable. */
    private static Valley load()
    {
        try (InputStream in = Pxy887Ground.class.getResourceAsStream(VALLEY)) {
            if (in != null) {
                return Valley.read(in);
            }
            LOGGER.error("PXY-887 has no valley file; only the land beyond it is laid");
        } catch (final IOException e) {
            LOGGER.error("The valley of PXY-887 could not be read", e);
        }
        // The empty valley is cached like a loaded one, so a failed read is not retried.
        return Valley.none();
    }

}
