package io.github.branelia.lantea.integration.xaero;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import org.slf4j.Logger;

/** Where Xaero's Minimap stands right now, read through reflection so that
 * Lantea's panes can keep clear of it. Absent Xaero's, nothing answers. */
public final class XaeroMinimap {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MODULES = "xaero.hud.minimap.BuiltInHudModules";

    /** null whenever Xaero's is absent or reflection could not pull the module
     * apart — Lantea links against nothing of Xaero's */
    private static final Object MINIMAP;
    private static final Method SESSION, ACTIVE, PUSH_STATE;
    private static final Field X, Y, W, H;
    /**
     * Once true it stays true, and box() answers empty for the rest of the run.
     */
    private static boolean failed;

    static {
        Object minimap = null;
        Method session = null, active = null, pushState = null;
        Field x = null, y = null, w = null, h = null;
        try {
            // A static field read, so null is passed as the target.
            minimap = Class.forName(MODULES).getField("MINIMAP").get(null);
            Class<?> module = minimap.getClass();
            session = module.getMethod("getCurrentSession");
            // isActive is looked up on ModuleSession by name and invoked on whatever object
            // getCurrentSession returns.
            active = Class.forName("xaero.hud.module.ModuleSession").getMethod("isActive");
            pushState = module.getMethod("getPushState");
            // The box fields are looked up on the declared return type of getPushState.
            Class<?> state = pushState.getReturnType();
            x = state.getField("x");
            y = state.getField("y");
            w = state.getField("w");
            h = state.getField("h");
        } catch (ClassNotFoundException absent) {
            // Xaero's is absent: nothing is logged.
            minimap = null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            LOGGER.warn("Lantea could not read where Xaero's Minimap stands; its panes keep their places", failure);
            // Some members may already be set, but a null MINIMAP stops box() before any of them
            // is used.
            minimap = null;
        }
        MINIMAP = minimap;
        SESSION = session;
        ACTIVE = active;
        PUSH_STATE = pushState;
        X = x;
        Y = y;
        W = w;
        H = h;
    }

    private XaeroMinimap() {}

    /** the active minimap's box as {x, y, width, height}. Any reflective failure
     * is answered as "not there", reported once and never retried */
    public static Optional<int[]> box() {
        if (MINIMAP == null || failed) return Optional.empty();
        try {
            Object session = SESSION.invoke(MINIMAP);
            // The result is unboxed; a missing or inactive session means no minimap to keep clear
            // of.
            if (session == null || !(boolean) ACTIVE.invoke(session)) return Optional.empty();
            Object state = PUSH_STATE.invoke(MINIMAP);
            if (state == null) return Optional.empty();
            int w = W.getInt(state), h = H.getInt(state);
            // A zero or negative width or height is treated as no minimap.
            if (w <= 0 || h <= 0) return Optional.empty();
            return Optional.of(new int[]{X.getInt(state), Y.getInt(state), w, h});
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // After the first failure every later call returns empty at once, so the warning is
            // logged only once.
            failed = true;
            LOGGER.warn("Lantea could not read where Xaero's Minimap stands; its panes keep their places", failure);
            return Optional.empty();
        }
    }
}
