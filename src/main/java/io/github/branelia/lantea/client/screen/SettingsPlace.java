package io.github.branelia.lantea.client.screen;

import net.minecraft.client.Minecraft;

/**
 * Which copy of the settings a settings screen reads and writes this visit: the defaults for new
 * worlds, the loaded single-player world's, or none at all on a server, where the buttons do not
 * press.
 */
enum SettingsPlace {
    /** No world is loaded: the defaults for new worlds are read and written. */
    NEW_WORLDS,
    /** A single-player world this player can change. */
    THIS_WORLD,
    /** A server somebody else runs. */
    SERVER;

    /**
     * No level means the title screen, so new-world defaults are used. An integrated server
     * running in this client means the world is local and can be changed.
     */
    static SettingsPlace of(Minecraft minecraft) {
        if (minecraft.level == null) {
            return NEW_WORLDS;
        }
        return minecraft.getSingleplayerServer() != null ? THIS_WORLD : SERVER;
    }
}
