// Part of the stand-in for the mod Iris.
package net.irisshaders.iris.api.v0;

import net.neoforged.fml.ModList;

/** What Iris tells other mods: whether a shader pack is in use, as one is while Iris is loaded. */
public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return ModList.get().isLoaded("iris"); }
}
