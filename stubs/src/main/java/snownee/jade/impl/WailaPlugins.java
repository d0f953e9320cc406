// Part of the stand-in for the mod Jade.
package snownee.jade.impl;

import snownee.jade.api.IWailaPlugin;

/** Loads a plugin: its common registration always, its client registration on a client. */
public final class WailaPlugins {
    private WailaPlugins() {
    }

    public static void load(IWailaPlugin plugin, boolean client) {
        plugin.register(WailaCommonRegistration.INSTANCE);
        if (client) plugin.registerClient(WailaClientRegistration.INSTANCE);
    }
}
