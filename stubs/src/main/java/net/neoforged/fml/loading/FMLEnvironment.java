// Part of the stand-in for the NeoForge loader.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The side the game runs as; the loader sets it at start-up. */
public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
