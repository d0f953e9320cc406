// Part of the stand-in for the mod Patchouli.
package vazkii.patchouli.api;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PatchouliAPI {
    private static final IPatchouliAPI INSTANCE = new Flags();

    private PatchouliAPI() {
    }

    public static IPatchouliAPI get() { return INSTANCE; }

    public interface IPatchouliAPI {
        boolean isStub();

        void setConfigFlag(String flag, boolean value);

        boolean getConfigFlag(String flag);
    }

    /** Keeps the book flags set by mods; flag names are matched without case, as the book conditions read them. */
    private static final class Flags implements IPatchouliAPI {
        private final Map<String, Boolean> flags = new ConcurrentHashMap<>();

        @Override
        public boolean isStub() { return false; }

        @Override
        public void setConfigFlag(String flag, boolean value) { flags.put(flag.trim().toLowerCase(Locale.ROOT), value); }

        @Override
        public boolean getConfigFlag(String flag) { return flags.getOrDefault(flag.trim().toLowerCase(Locale.ROOT), false); }
    }
}
