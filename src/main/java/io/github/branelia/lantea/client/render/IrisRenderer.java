/*
 * Draws a stargate controller's iris and reports how much of the throat is still open. render()
 * returns early unless there is a metal, a level, a closing level above zero and readable blade
 * geometry. It then picks a lift step and fetches that step's quads from a cache, building them on
 * first use. Each blade is drawn by rotating the pose about the iris centre and then about the
 * blade's pin, either through KeptMeshes or straight into a vertex buffer. ready() owns the shared
 * static state (blade, sprite, missing, QUADS). It must run before quads() or build(), because
 * those read the blade and sprite it sets. clear() reuses the same geometry to measure the
 * opening.
 */
package io.github.branelia.lantea.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.iris.IrisMetal;
import io.github.branelia.lantea.core.iris.IrisMotion;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Draws the stargate's iris: a ring of identical blades, each turned about
 * its pin by the closing level.
 *
 * The blade mesh is read from {@code iris/blade.json}; its quads are built
 * once per metal and lift step, with smooth normals and a per-corner shade,
 * and cached until the block atlas changes.
 */
final class IrisRenderer {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ResourceLocation BLADE =
            ResourceLocation.fromNamespaceAndPath("lantea", "iris/blade.json");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("lantea", "block/iris_blade");

    /** Number of lift steps; quads are cached for each of the STEPS + 1 positions. */
    private static final int STEPS = 16;
    /**
     * Largest darkening at full lift, for a corner whose shade value is 0. At lift 1 such a corner
     * is scaled to 0.70, while a corner with shade 1 stays at 1.0.
     */
    private static final float SHADE = 0.30f;
    /**
     * Per-corner brightness passed to putBulkData, so the colour baked into each vertex is not
     * dimmed a second time.
     */
    private static final float[] UNSHADED = {1f, 1f, 1f, 1f};
    /**
     * Base RGB per metal, used by build(). Only these two metals have entries.
     */
    private static final Map<IrisMetal, float[]> COLOURS = new EnumMap<>(Map.of(
            IrisMetal.TITANIUM, new float[]{0.5970588f, 0.6485294f, 0.7f},
            IrisMetal.TRINIUM, new float[]{0.84444445f, 0.8951111f, 0.95f}));

    /**
     * The first `outline` points trace the blade's perimeter in order, which is what clear() and
     * the rim normals rely on. The pin x and the turn are stored already mirrored to match the
     * mirrored points.
     */
    private record Blade(
            int blades, float pinX, float pinY, float turn, int outline,
            float[][] points, // x, y, z, lift, u, v, shade
            int[][] triangles) {}

    /**
     * Null until read, and cleared again whenever the atlas sprite changes.
     */
    @Nullable
    private static Blade blade;
    /**
     * Sprite seen on the last ready() call; it is compared by identity to detect an atlas reload.
     */
    @Nullable
    private static TextureAtlasSprite sprite;
    /**
     * Set after a failed read so the resource is not read again every frame.
     */
    private static boolean missing;

    /** Built quads per metal, indexed by lift step. */
    private static final Map<IrisMetal, List<List<BakedQuad>>> QUADS = new EnumMap<>(IrisMetal.class);

    private IrisRenderer() {}

    static void render(StargateControllerBlockEntity be, float partial,
                       PoseStack pose, MultiBufferSource buffers) {
        final var metal = be.iris();
        if (metal == null || be.getLevel() == null) return;
        double level = be.irisLevel(partial);
        if (level <= 0.0) return;
        if (!ready()) return;

        // Maps the lift fraction onto the STEPS + 1 cache slots. For example, a lift of 0.4 gives
        // round(6.4) = 6, so step must stay within 0..16.
        final int step = (int) Math.round(IrisMotion.lift(level) * STEPS);
        final var quads = quads(metal, step);
        // One mesh id per metal and step, created lazily on first use, for example
        // lantea:iris/<metal id>/6; KeptMeshes uses it to tell the meshes apart.
        var part = PARTS.computeIfAbsent(metal, m -> new ResourceLocation[STEPS + 1])[step];
        if (part == null) {
            part = ResourceLocation.fromNamespaceAndPath(
                    "lantea", "iris/" + metal.id() + "/" + step);
            PARTS.get(metal)[step] = part;
        }
        // Light is sampled three blocks above the controller.
        final int light = LevelRenderer.getLightColor(
                be.getLevel(), be.getBlockPos().above(3));
        // The full blade turn applies when the level is just above zero and shrinks linearly to no
        // turn at level 1. At level 0.25 the blades turn 75% of the full angle.
        final float turn = (float) Math.toRadians(blade.turn() * (1.0 - level));
        // Use kept meshes when available; otherwise write the quads to the buffer.
        final boolean held = KeptMeshes.usable() && KeptMeshes.begin();
        // A buffer is fetched only when KeptMeshes is not in use; the kept path takes the light as
        // a separate argument instead.
        final VertexConsumer consumer = held ? null
                : buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // All four corners get the same light; the lightmap left at zero in the baked vertices is
        // replaced here.
        final int[] lights = {light, light, light, light};
        pose.pushPose();
        // Moves the origin to the block's centre column, 3.5 blocks above the controller, where
        // the blades are placed.
        pose.translate(0.5, 3.5, 0.5);
        for (int i = 0; i < blade.blades(); i++) {
            pose.pushPose();
            // Blade i sits i/blades of a full circle around the centre; with 8 blades they are 45
            // degrees apart.
            pose.mulPose(Axis.ZP.rotation((float) (2 * Math.PI * i / blade.blades())));
            // Turn the blade about its pin.
            pose.translate(blade.pinX(), blade.pinY(), 0f);
            pose.mulPose(Axis.ZP.rotation(turn));
            pose.translate(-blade.pinX(), -blade.pinY(), 0f);
            if (held) {
                KeptMeshes.draw(part, quads, pose.last(), light);
            } else {
                for (var quad : quads) {
                    consumer.putBulkData(pose.last(), quad, UNSHADED, 1f, 1f, 1f, 1f,
                            lights, OverlayTexture.NO_OVERLAY, true);
                }
            }
            pose.popPose();
        }
        pose.popPose();
        // end() is called only when begin() succeeded, so every begin is paired with an end.
        if (held) KeptMeshes.end();
    }

    /**
     * Fraction of the throat still clear at this closing level — the smallest
     * distance from the centre to the turned blade outline, as a fraction of
     * the rim radius.
     */
    static double clear(double level, double rimRadius) {
        if (level <= 0.0) return 1.0;
        // With no geometry this falls back to a linear estimate; at level 0.3 it reports 0.7
        // clear.
        if (!ready()) return Math.max(0.0, 1.0 - level);
        double degrees = blade.turn() * (1.0 - level);
        double cos = Math.cos(Math.toRadians(degrees));
        double sin = Math.sin(Math.toRadians(degrees));
        double nearest = Double.MAX_VALUE;
        // Only the outline points are tested, each turned about the pin by the same angle render()
        // uses. Spinning a blade about the centre does not change its distance from the centre, so
        // checking one blade is enough for all of them.
        for (int i = 0; i < blade.outline(); i++) {
            double x = blade.points()[i][0] - blade.pinX();
            double y = blade.points()[i][1] - blade.pinY();
            nearest = Math.min(nearest, Math.hypot(
                    blade.pinX() + x * cos - y * sin,
                    blade.pinY() + x * sin + y * cos));
        }
        // Clamped to 0..1, so a blade reaching past the rim still reports fully clear and a blade
        // crossing the centre reports 0.
        return Math.max(0.0, Math.min(1.0, nearest / rimRadius));
    }

    /**
     * On the first call sprite is null, so any real sprite differs from it and starts the first
     * read.
     */
    private static boolean ready() {
        // A different sprite means the atlas was reloaded: drop the blade and the built quads.
        var atlas = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        var now = atlas.apply(TEXTURE);
        if (now != sprite) {
            sprite = now;
            blade = null;
            missing = false;
            QUADS.clear();
        }
        if (blade == null && !missing) {
            blade = read();
            missing = blade == null; // not retried until the next reload
        }
        return blade != null;
    }

    /** Reads the blade geometry, mirrored in x. */
    @Nullable
    private static Blade read() {
        // A missing resource logs once and leaves missing set, so the iris is skipped until the
        // atlas reloads.
        var found = Minecraft.getInstance().getResourceManager().getResource(BLADE);
        if (found.isEmpty()) {
            LOGGER.warn("Lantea found no iris blade at {}; the iris is not drawn", BLADE);
            return null;
        }
        try (var reader = found.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray pin = root.getAsJsonArray("pin");
            JsonArray raw = root.getAsJsonArray("points");
            JsonArray tris = root.getAsJsonArray("triangles");
            var points = new float[raw.size()][];
            for (int i = 0; i < points.length; i++) {
                var row = raw.get(i).getAsJsonArray();
                points[i] = new float[row.size()];
                for (int j = 0; j < row.size(); j++) points[i][j] = row.get(j).getAsFloat();
                // Mirrors every point in x. The pin x and the turn are negated below to match, and
                // the winding this reverses is handled in build() by the signed area and the
                // facing checks.
                points[i][0] = -points[i][0];
            }
            var triangles = new int[tris.size()][3];
            for (int i = 0; i < triangles.length; i++) {
                var row = tris.get(i).getAsJsonArray();
                for (int j = 0; j < 3; j++) triangles[i][j] = row.get(j).getAsInt();
            }
            // A missing key, a wrong type or a short row throws, and the exception is logged by
            // the catch below.
            return new Blade(
                    root.get("blades").getAsInt(),
                    -pin.get(0).getAsFloat(), pin.get(1).getAsFloat(),
                    -root.get("turn").getAsFloat(),
                    root.get("outline").getAsInt(),
                    points, triangles);
        } catch (Exception e) {
            LOGGER.warn("Lantea could not read the iris blade {}; the iris is not drawn", BLADE, e);
            return null;
        }
    }

    private static final Map<IrisMetal, ResourceLocation[]> PARTS = new EnumMap<>(IrisMetal.class);

    /**
     * Each metal gets a list of STEPS + 1 null slots, and each slot is built on first use. The
     * cache is emptied by ready() on a reload.
     */
    private static List<BakedQuad> quads(IrisMetal metal, int step) {
        var byStep = QUADS.computeIfAbsent(metal, m -> {
            var fresh = new ArrayList<List<BakedQuad>>(STEPS + 1);
            for (int i = 0; i <= STEPS; i++) fresh.add(null);
            return fresh;
        });
        var cached = byStep.get(step);
        if (cached != null) return cached;
        var bakedList = build(blade, sprite, COLOURS.get(metal), step / (float) STEPS);
        byStep.set(step, bakedList);
        return bakedList;
    }

    /** Smooth normals, rim-bent normals and per-corner shade, then one quad per triangle. */
    private static List<BakedQuad> build(Blade blade, TextureAtlasSprite sprite,
                                         float[] colour, float lift) {
        var p = blade.points();
        int vertexCount = p.length;
        var pos = new Vector3f[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            // The fourth column of a point is how far it rises in z at full lift, scaled by the
            // current lift.
            pos[i] = new Vector3f(p[i][0], p[i][1], p[i][2] + p[i][3] * lift);
        }

        var normals = new Vector3f[vertexCount];
        for (int i = 0; i < vertexCount; i++) normals[i] = new Vector3f();
        for (var t : blade.triangles()) {
            // Unnormalised cross products are summed, so larger triangles weigh more in each
            // vertex normal.
            var face = facing(pos[t[0]], pos[t[1]], pos[t[2]]);
            if (face.z > 0) face.negate(); // keep face normals on the -z side
            for (int index : t) normals[index].add(face);
        }
        for (int i = 0; i < vertexCount; i++) {
            // A vertex that belongs to no triangle, or whose faces cancel out, falls back to
            // facing -z.
            if (normals[i].lengthSquared() < 1e-12f) normals[i].set(0, 0, -1);
            normals[i].normalize();
        }

        // Bend the outline normals outward in the blade's plane so the edge catches light.
        int perimeter = blade.outline();
        // Shoelace sum over the perimeter. A positive sum means counter-clockwise, where (ty, -tx)
        // of an edge direction points outward; the sign flips that for clockwise outlines.
        float signedArea = 0f;
        for (int i = 0; i < perimeter; i++) {
            // The winding of the outline decides which side is out.
            var pa = pos[i];
            var pb = pos[(i + 1) % perimeter];
            signedArea += pa.x * pb.y - pb.x * pa.y;
        }
        float outSign = signedArea > 0f ? 1f : -1f;
        var rim = new Vector3f[vertexCount];
        for (int i = 0; i < vertexCount; i++) rim[i] = new Vector3f(normals[i]);
        for (int i = 0; i < perimeter; i++) {
            var prev = pos[(i - 1 + perimeter) % perimeter];
            var next = pos[(i + 1) % perimeter];
            // The tangent is taken from the previous to the next perimeter point, so the bent
            // normal is perpendicular to the local edge.
            float tx = next.x - prev.x, ty = next.y - prev.y;
            float length = (float) Math.sqrt(tx * tx + ty * ty);
            // Skipped when both neighbours coincide, which would give no usable direction.
            if (length > 1e-6f) {
                rim[i].add(outSign * ty / length, -outSign * tx / length, 0f).normalize();
            }
        }

        // Darken each corner with the lift, less where its shade value is higher.
        var shaded = new int[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            // At lift 0.5 and shade 0.5 the factor is 1 - 0.15 × 0.5 = 0.925.
            float shade = 1f - (SHADE - SHADE * p[i][6]) * lift;
            shaded[i] = abgr(colour[0] * shade, colour[1] * shade, colour[2] * shade);
        }

        var bakedQuads = new ArrayList<BakedQuad>(blade.triangles().length);
        for (var t : blade.triangles()) {
            int a = t[0], b = t[1], c = t[2];
            // Reorders the corners so every triangle faces -z, matching the face normals above.
            if (facing(pos[a], pos[b], pos[c]).z > 0) {
                int tmp = b;
                b = c;
                c = tmp;
            }
            // Eight ints per corner: x, y, z, colour, u, v, lightmap and normal.
            var vertex = new int[8 * 4];
            final int[] order = {a, b, c, c}; // one degenerate corner: tri as quad
            for (int corner = 0; corner < 4; corner++) {
                int index = order[corner];
                int base = corner * 8;
                vertex[base] = Float.floatToRawIntBits(pos[index].x);
                vertex[base + 1] = Float.floatToRawIntBits(pos[index].y);
                vertex[base + 2] = Float.floatToRawIntBits(pos[index].z);
                vertex[base + 3] = shaded[index];
                vertex[base + 4] = Float.floatToRawIntBits(sprite.getU(p[index][4]));
                vertex[base + 5] = Float.floatToRawIntBits(sprite.getV(p[index][5]));
                vertex[base + 6] = 0; // lightmap, supplied when drawn
                vertex[base + 7] = packed(rim[index]);
            }
            // A tint index of -1 means no tint, and the shade flag is false, so only the baked
            // colour applies.
            bakedQuads.add(new BakedQuad(vertex, -1, Direction.NORTH, sprite, false, false));
        }
        // The cached list is immutable, so callers cannot alter a shared step.
        return List.copyOf(bakedQuads);
    }

    private static Vector3f facing(Vector3f a, Vector3f b, Vector3f c) {
        // The sign of z gives the triangle's winding in the xy plane; its length is twice the
        // triangle's area.
        return new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
    }

    private static int abgr(float red, float green, float blue) {
        int r = Math.round(Math.max(0f, Math.min(1f, red)) * 255f);
        int g = Math.round(Math.max(0f, Math.min(1f, green)) * 255f);
        int b = Math.round(Math.max(0f, Math.min(1f, blue)) * 255f);
        // Alpha is always full, with blue in the high bits and red lowest. For example, 0.5
        // becomes round(127.5) = 128.
        return 0xFF000000 | (b << 16) | (g << 8) | r;
    }

    /** Normal word: bytes x, y, z as signed *127. */
    private static int packed(Vector3f normal) {
        // Each component is scaled to -127..127 and kept as a byte; -1 becomes 0x81. The top byte
        // stays zero.
        return (Math.round(normal.x * 127f) & 0xFF)
                | ((Math.round(normal.y * 127f) & 0xFF) << 8)
                | ((Math.round(normal.z * 127f) & 0xFF) << 16);
    }
}
