// Part of the stand-in for the mod Xaero's Minimap.
package xaero.hud.module;

/** A module of the HUD: its session, and the box it takes on screen, which other panes are pushed clear of. */
public class HudModule {
    private final ModuleSession session;
    private final PushState pushState = new PushState();

    public HudModule(ModuleSession session) {
        this.session = session;
    }

    public ModuleSession getCurrentSession() { return session; }

    public PushState getPushState() { return pushState; }

    /** Where the module stands on screen, in GUI pixels; set as the module is laid out, empty until then. */
    public static class PushState {
        public int x;
        public int y;
        public int w;
        public int h;
    }
}
