// Part of the stand-in for the mod Xaero's Minimap.
package xaero.hud.module;

import net.neoforged.fml.ModList;

/** A HUD module's session on the client: active while its mod is loaded and the module shown. */
public class ModuleSession {
    private final String modId;

    public ModuleSession(String modId) {
        this.modId = modId;
    }

    public boolean isActive() {
        return ModList.get().isLoaded(modId);
    }
}
