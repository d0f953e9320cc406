package io.github.branelia.lantea.client.jumper;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Moves the renderer's camera to an arbitrary pose by writing its internal fields directly.
 *
 * <p>If the fields cannot be found, a warning is logged once and the camera is left to the game.
 */
public final class ChaseCameraPose {

    private static final Logger LOGGER = LogUtils.getLogger();

    // SRG names of Camera's position, block position, xRot, yRot, rotation,
    // forwards, up and left fields, in that order.
    private static final Field[] FIELDS = fields(
            "f_90552_", "f_90553_", "f_90557_", "f_90558_", "f_90559_",
            "f_90554_", "f_90555_", "f_90556_");

    private ChaseCameraPose() {}

    /**
     * Places the camera and returns whether it could. On {@code false} the caller should
     * leave the camera to the game.
     */
    public static boolean set(Camera camera, double x, double y, double z, float yaw, float pitch) {
        // FIELDS is null when any lookup failed, so no field is touched and the game keeps its own
        // camera.
        if (FIELDS == null) {
            return false;
        }
        try {
            // Indices follow the name order above: 3 is yRot and 2 is xRot.
            FIELDS[3].setFloat(camera, yaw);
            FIELDS[2].setFloat(camera, pitch);

            // The quaternion is updated in place; a yaw of 90 becomes -1.5708 radians.
            var rotation = (Quaternionf) FIELDS[4].get(camera);
            // Degrees to radians; the yaw is negated as the camera's rotation expects.
            rotation.rotationYXZ(-yaw * 0.017453292F, pitch * 0.017453292F, 0.0F);

            ((Vector3f) FIELDS[5].get(camera)).set(0.0F, 0.0F, 1.0F).rotate(rotation); // look vector
            ((Vector3f) FIELDS[6].get(camera)).set(0.0F, 1.0F, 0.0F).rotate(rotation); // up vector
            ((Vector3f) FIELDS[7].get(camera)).set(1.0F, 0.0F, 0.0F).rotate(rotation); // left vector

            FIELDS[0].set(camera, new Vec3(x, y, z));
            ((BlockPos.MutableBlockPos) FIELDS[1].get(camera)).m_122169_(x, y, z);
            return true;
        } catch (IllegalAccessException failure) {
            return false;
        }
    }

    private static Field[] fields(String... names) {
        var fields = new Field[names.length];
        try {
            for (int i = 0; i < names.length; i++) {
                fields[i] = ObfuscationReflectionHelper.findField(Camera.class, names[i]);
            }
            return fields;
        } catch (RuntimeException failure) {
            // Without the fields the camera simply stays where the game put it.
            LOGGER.warn("Lantea could not reach the camera's fields; the view behind a jumper stays the game's own", failure);
            return null;
        }
    }
}
