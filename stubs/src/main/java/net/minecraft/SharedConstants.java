// Part of the stand-in for the game.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public class SharedConstants {
    public static final String VERSION_STRING = "1.21.1";
    public static final int WORLD_VERSION = 3955;
    public static final int RELEASE_NETWORK_PROTOCOL_VERSION = 767;
    public static final int TICKS_PER_SECOND = 20;
    public static final int TICKS_PER_MINUTE = 1200;
    public static final int TICKS_PER_GAME_DAY = 24000;
    public static final int MAX_CHAT_LENGTH = 256;
    public static final int MAX_COMMAND_LENGTH = 32500;
    public static boolean IS_RUNNING_IN_IDE = false;

    /**
     * The version is fixed here. The game reads its current version from the version.json in its
     * jar and throws if that step never ran.
     */
    private static final WorldVersion CURRENT = new WorldVersion() {
        private final DataVersion data = new DataVersion(WORLD_VERSION);
        @Override public DataVersion getDataVersion() { return data; }
        @Override public String getId() { return VERSION_STRING; }
        @Override public String getName() { return VERSION_STRING; }
        @Override public int getProtocolVersion() { return RELEASE_NETWORK_PROTOCOL_VERSION; }
        @Override public boolean isStable() { return true; }
    };

    public static WorldVersion getCurrentVersion() { return CURRENT; }
    public static int getProtocolVersion() { return RELEASE_NETWORK_PROTOCOL_VERSION; }
}
