package io.github.branelia.lantea.client.jumper;

import io.github.branelia.lantea.core.jumper.JumperBody;
import io.github.branelia.lantea.core.jumper.JumperFrame;
import io.github.branelia.lantea.jumper.PuddleJumper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps rain off the columns under nearby jumper hulls: the hulls near the
 * camera are gathered once a frame, and each rain column is raised to the
 * highest roof above it.
 */
public final class JumperRain {

    /** How far past a hull's reach around the camera jumpers are gathered. */
    private static final double AROUND = 12.0;

    /**
     * Where the probes land, as fractions of a block: the centre, and points
     * just in from the corners.
     */
    private static final double[] ACROSS = {0.5, 0.02, 0.98};

    /** One hull under the rain: its frame, and where its origin sits. */
    private record Roof(JumperFrame frame, double x, double z) {

        /** The top of its hull above (x, z) in world y, or negative infinity. */
        double top(double x, double z) {
            // Every second value, starting at index 1, is taken as a height in the craft's frame,
            // and the highest wins. An empty array leaves negative infinity.
            double[] hull = JumperBody.get().hull(frame.localX(x, z), frame.localZ(x, z));
            double up = Double.NEGATIVE_INFINITY;
            for (int i = 1; i < hull.length; i += 2) {
                up = Math.max(up, hull[i]);
            }
            // Negative infinity is returned unconverted so callers can test for no hull.
            return up == Double.NEGATIVE_INFINITY ? up : frame.worldY(up);
        }
    }

    /** The roofs gathered this frame; empty when it is not raining. */
    private static final List<Roof> ROOFS = new ArrayList<>();

    private static double reachSquared;

    private JumperRain() {
    }

    /** Gathers the jumpers about the camera, if it is raining. */
    public static void gather(Level level, float partialTick, double ex, double ey, double ez) {
        // Cleared first so roofs from a rainy frame never linger once the rain stops.
        ROOFS.clear();
        if (level == null || level.getRainLevel(partialTick) <= 0f) {
            return;
        }
        JumperBody body = JumperBody.get();
        // Columns are culled by horizontal distance from a hull's origin, one block past the
        // body's reach.
        double size = body.reach() + 1;
        reachSquared = size * size;
        double reach = body.reach() + AROUND;
        // Vertically the box spans the whole build height, or 64 blocks past the camera when that
        // is further.
        AABB near = new AABB(ex - reach, Math.min(level.getMinBuildHeight(), ey - 64),
            ez - reach, ex + reach, Math.max(level.getMaxBuildHeight(), ey + 64), ez + reach);
        for (PuddleJumper craft : level.getEntitiesOfClass(PuddleJumper.class, near)) {
            Vec3 pos = craft.getPosition(partialTick);
            float yaw = Mth.rotLerp(partialTick, craft.yRotO, craft.getYRot());
            ROOFS.add(new Roof(JumperFrame.of(pos.x, pos.y, pos.z, yaw), pos.x, pos.z));
        }
    }

    /**
     * Where rain stops above column (x, z): the given height, or the roof of
     * a hull over it, whichever is higher.
     */
    public static int height(int x, int z, int hit) {
        if (ROOFS.isEmpty()) {
            return hit;
        }
        int top = hit;
        for (Roof roof : ROOFS) {
            double dx = x + 0.5 - roof.x;
            double dz = z + 0.5 - roof.z;
            if (dx * dx + dz * dz > reachSquared) {
                continue;
            }
            double up = Double.NEGATIVE_INFINITY;
            for (double fx : ACROSS) {
                for (double fz : ACROSS) {
                    // The centre, and the four corners.
                    if ((fx == 0.5) == (fz == 0.5)) {
                        up = Math.max(up, roof.top(x + fx, z + fz));
                    }
                }
            }
            if (up > Double.NEGATIVE_INFINITY) {
                // Rounded up, so a roof at 70.2 stops the rain at 71.
                top = Math.max(top, Mth.ceil(up));
            }
        }
        return top;
    }

    /** Whether a hull roofs column (x, z) above the given height. */
    public static boolean covered(int x, int z, int hit) {
        // Strictly higher, so a roof level with the given height does not count.
        return height(x, z, hit) > hit;
    }
}
