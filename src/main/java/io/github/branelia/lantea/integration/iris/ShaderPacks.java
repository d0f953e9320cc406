package io.github.branelia.lantea.integration.iris;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import org.slf4j.Logger;

/** Asks Iris, through reflection, whether a shader pack is in use. Without Iris
 * installed the answer is always {@code false}. */
public final class ShaderPacks {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API = "net.irisshaders.iris.api.v0.IrisApi";

    /** the Iris API instance and its query, both null when Iris is absent or the
     * reflection failed; any such failure is answered as "no pack in use" */
    private static final Object IRIS;
    private static final Method IN_USE;

    static {
        Object iris = null;
        Method inUse = null;
        try {
            // Class.forName throws ClassNotFoundException when Iris is not installed, and that
            // case is caught on its own so a plain absence logs nothing.
            Class<?> api = Class.forName(API);
            iris = api.getMethod("getInstance").invoke(null);
            inUse = api.getMethod("isShaderPackInUse");
        } catch (ClassNotFoundException absent) {
            // Iris not installed
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            LOGGER.warn("Lantea could not read Iris' shader pack state; assuming none is in use", failure);
            // Both are cleared together, so a lookup that failed halfway never leaves one set
            // without the other.
            iris = null;
            inUse = null;
        }
        IRIS = iris;
        IN_USE = inUse;
    }

    private ShaderPacks() {}

    /** failures of the reflective call are answered as {@code false} */
    public static boolean inUse() {
        if (IN_USE == null) {
            return false;
        }
        try {
            // The result is unboxed; a null answer throws NullPointerException, which is caught
            // below and answered as false.
            return (boolean) IN_USE.invoke(IRIS);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }
}
