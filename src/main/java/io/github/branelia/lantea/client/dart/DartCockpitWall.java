package io.github.branelia.lantea.client.dart;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * The cockpit's shell: a sphere of {@link #RADIUS} around the eye point at
 * (0, {@link #EYE_Y}, {@link #EYE_Z}), open at the front above
 * {@link #WINDOW_LOW} below the horizon. The same figure is used for the
 * containment test and for the mesh drawn from inside.
 */
final class DartCockpitWall {

    private DartCockpitWall() {}

    static final double EYE_Y = 1.9;
    static final double EYE_Z = 2.08;

    static final double RADIUS = 1.3;

    /** How far below the horizon the front window opening reaches, in radians. */
    static final double WINDOW_LOW = Math.toRadians(25.0);

    /**
     * Whether a point lies within the shell's sphere but not in the forward
     * window opening.
     *
     * @param x {@code x} of the point.
     * @param y {@code y} of the point.
     * @param z {@code z} of the point.
     */
    static boolean inside(double x, double y, double z) {
        double dy = y - EYE_Y;
        double dz = z - EYE_Z;
        // Distance from the eye point. The window test below scales by it, so it compares
        // elevation angles rather than heights.
        double far = Math.sqrt(x * x + dy * dy + dz * dz);
        // A point exactly on the sphere's surface counts as outside.
        if (far >= RADIUS) return false;

        // In front of the eye and no lower than the window's bottom edge: that is the opening.
        boolean window = dz < 0.0 && dy >= -Math.sin(WINDOW_LOW) * far;
        // At the eye point itself dz is 0, so it is never the window and counts as inside.
        return !window;
    }

    private static final int RINGS = 16;
    private static final int SEGMENTS = 64;
    private static final int LOW_RINGS = 12;
    private static final int LOW_SEGMENTS = 32;

    /** The square of the dart skin that is stretched over the shell, as fractions of the sprite. */
    private static final float PATCH_U0 = 0.15234375F;
    private static final float PATCH_V0 = 0.5214844F;
    private static final float PATCH_SIZE = 0.04296875F;

    private static final ResourceLocation SKIN =
        ResourceLocation.fromNamespaceAndPath("lantea", "block/wraith_dart/wraith_dart");

    /** The mesh, built once when the class loads. */
    private static final float[] CORNERS = corners();

    /**
     * Emits the shell as quads with inward normals, textured with the patch of
     * the dart skin.
     */
    static void draw(PoseStack.Pose pose, VertexConsumer out, int light) {
        TextureAtlasSprite skin =
            Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(SKIN);
        float u0 = skin.getU0();
        float uw = skin.getU1() - u0;
        float v0 = skin.getV0();
        float vh = skin.getV1() - v0;

        // Each corner is eight floats, and each run of four corners forms one quad.
        for (int i = 0; i < CORNERS.length; i += 8) {
            // Patch fractions are mapped into the sprite's rectangle in the atlas. A corner UV of
            // 0.5 lands at 0.15234375 + 0.021484375 = 0.173828125 of the sprite's width.
            float u = u0 + uw * (PATCH_U0 + PATCH_SIZE * CORNERS[i + 6]);
            float v = v0 + vh * (PATCH_V0 + PATCH_SIZE * CORNERS[i + 7]);
            out.addVertex(
                    pose, CORNERS[i], CORNERS[i + 1], CORNERS[i + 2])
                .setColor(0xFF, 0xFF, 0xFF, 0xFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, CORNERS[i + 3], CORNERS[i + 4], CORNERS[i + 5]);
        }
    }

    /**
     * Interleaved position, normal and patch UV, eight floats per corner and
     * four corners per quad.
     */
    private static float[] corners() {
        // 16 × 64 rear quads plus 12 × 32 lower quads make 1408 quads, or 45056 floats. The loops
        // below must fill exactly this many.
        float[] all = new float[(RINGS * SEGMENTS + LOW_RINGS * LOW_SEGMENTS) * 4 * 8];
        int n = 0;

        /*
         * The rear half of the sphere, as rings around its rear pole. The UV
         * maps the pole to the patch centre and the rim to a circle touching
         * the patch edges.
         */
        {
            // The polar angle runs from the rear pole to 90°, so the rings cover exactly the rear
            // hemisphere.
            double greatest = Math.PI / 2.0;
            for (int i = 0; i < RINGS; i++) {
                double a0 = greatest * i / RINGS;
                double a1 = greatest * (i + 1) / RINGS;
                for (int j = 0; j < SEGMENTS; j++) {
                    double t0 = Math.PI * 2.0 * j / SEGMENTS;
                    double t1 = Math.PI * 2.0 * (j + 1) / SEGMENTS;
                    // 0=a0/t0, 1=a0/t1, 2=a1/t1, 3=a1/t0 — that order IS the winding.
                    double[][] quad = {{a0, t0}, {a0, t1}, {a1, t1}, {a1, t0}};
                    for (double[] c : quad) {
                        double a = c[0];
                        double s = Math.sin(a);
                        double x = s * Math.sin(c[1]);
                        double y = s * Math.cos(c[1]);
                        double z = Math.cos(a);
                        // Distance from the patch centre grows with the angle from the pole.
                        double reach = 0.5 * a / greatest;
                        // Arguments go in x, y, z order, so the pole axis is +z, behind the eye,
                        // where dz > 0. At a = 90° reach is 0.5, which gives the rim circle.
                        n = corner(all, n, x, y, z, 0.5 + reach * Math.sin(c[1]), 0.5 + reach * Math.cos(c[1]));
                    }
                }
            }
        }

        /*
         * The front half below the window: elevations from straight down up
         * to the window's lower edge, across the half circle facing forward.
         */
        for (int i = 0; i < LOW_RINGS; i++) {
            // Elevation runs from -90° to -25°, so the top ring ends at dy = -sin(WINDOW_LOW) ×
            // RADIUS, the same edge the inside test uses.
            double e0 = -Math.PI / 2.0 + (Math.PI / 2.0 - WINDOW_LOW) * i / LOW_RINGS;
            double e1 = -Math.PI / 2.0 + (Math.PI / 2.0 - WINDOW_LOW) * (i + 1) / LOW_RINGS;
            for (int j = 0; j < LOW_SEGMENTS; j++) {
                // Azimuth runs from -90° to 90°, and with z = -cos e cos t every corner stays at
                // or in front of EYE_Z.
                double t0 = -Math.PI / 2.0 + Math.PI * j / LOW_SEGMENTS;
                double t1 = -Math.PI / 2.0 + Math.PI * (j + 1) / LOW_SEGMENTS;
                // This uses the same corner order as the rear rings, so both parts wind alike.
                double[][] quad = {{e0, t0}, {e0, t1}, {e1, t1}, {e1, t0}};
                for (double[] c : quad) {
                    double e = c[0];
                    double x = Math.cos(e) * Math.sin(c[1]);
                    double y = Math.sin(e);
                    double z = -Math.cos(e) * Math.cos(c[1]);
                    // The UV is a straight projection onto the x–z plane. Since z ≤ 0 here, v
                    // stays between 0 and 0.5.
                    n = corner(all, n, x, y, z, 0.5 + 0.5 * x, 0.5 + 0.5 * z);
                }
            }
        }

        return all;
    }

    /**
     * Writes one corner: the unit direction scaled to {@link #RADIUS} about the
     * eye point, the inward normal, and the UV. Returns the next write index.
     */
    private static int corner(float[] out, int n, double x, double y, double z, double u, double v) {
        out[n++] = (float) (RADIUS * x);
        out[n++] = (float) (EYE_Y + RADIUS * y);
        out[n++] = (float) (EYE_Z + RADIUS * z);
        // The direction is negated so that normals point toward the eye, because the mesh is seen
        // from inside.
        out[n++] = (float) -x;
        out[n++] = (float) -y;
        out[n++] = (float) -z;
        out[n++] = (float) u;
        out[n++] = (float) v;
        return n;
    }
}
