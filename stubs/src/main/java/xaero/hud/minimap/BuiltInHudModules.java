// Part of the stand-in for the mod Xaero's Minimap.
package xaero.hud.minimap;

import xaero.hud.module.HudModule;
import xaero.hud.module.ModuleSession;

public final class BuiltInHudModules {
    public static final HudModule MINIMAP = new HudModule(new ModuleSession("xaerominimap"));

    private BuiltInHudModules() {
    }
}
