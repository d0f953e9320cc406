package io.github.branelia.lantea;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.StandInLauncher;

/** The mod started once per test run, as the game would start it: every job test drives this one server. */
public final class TestStart {

    private static StandInLauncher started;

    private TestStart() {}

    public static synchronized StandInLauncher server() {
        if (started == null) {
            try {
                started = StandInLauncher.start(false, List.of(), Path.of("target", "test-run"));
            } catch (Exception e) {
                throw new IllegalStateException("the mod did not start", e);
            }
        }
        return started;
    }
}
