/*
 * Draws a DHD's keypad from a baked model that is cut into key parts, sinks each pressed key and
 * overlays coloured lights, then returns how far the origin key has sunk. prepare() runs on every
 * render call and re-splits the quads only when the model manager returns a different model
 * instance. With that cache in place, render() reports the typed keys to DhdKeyPresses and draws
 * the model in one piece when no key is moving, or part by part with per-key translations when one
 * is. It then draws the dome flash, typed, guided and hovered lights through KeptMeshes, using
 * per-kind tints.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.core.dhd.DhdKeyPresses;
import io.github.branelia.lantea.core.dhd.DhdKeys;
import io.github.branelia.lantea.core.structure.GateKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public final class DhdKeysRenderer {
    public static final ModelResourceLocation KEYS =
            model("block/dhd_keys");
    public static final ModelResourceLocation KEYS_GLOW =
            model("block/dhd_keys_glow");
    public static final ModelResourceLocation PEGASUS_KEYS =
            model("block/pegasus_dhd_keys");
    public static final ModelResourceLocation PEGASUS_KEYS_GLOW =
            model("block/pegasus_dhd_keys_glow");
    public static final List<ModelResourceLocation> MODELS =
            List.of(KEYS, KEYS_GLOW, PEGASUS_KEYS, PEGASUS_KEYS_GLOW);
    /**
     * Per-gate-kind state: the two model locations, the part geometry, the light tints, and caches
     * filled lazily. The caches are the part ids, the quads split by part, and the part found for
     * each quad centre. Instances are shared statics, so their caches persist across all DHDs of
     * that kind.
     */
    private static final class Kind {
        final ModelResourceLocation keys;
        final ModelResourceLocation glow;
        final DhdKeys geometry;
        final String prefix;
        final int typed;
        final int guided;
        final int hovered;
        final int glyphTyped;
        final int glyphGuided;
        final int domeFlash;
        final ResourceLocation allId;
        final Map<Integer, ResourceLocation> ids = new HashMap<>();
        final Map<Integer, ResourceLocation> glowIds = new HashMap<>();
        final Map<Integer, List<BakedQuad>> parts = new HashMap<>();
        final Map<Integer, List<BakedQuad>> glowParts = new HashMap<>();
        /**
         * Memo of the part number found for each quad centre, so geometry.partOf is asked once per
         * distinct centre; it is cleared only when the key model itself is re-split.
         */
        final Map<Centre, Integer> partAt = new HashMap<>();
        /**
         * Compared by identity against the model manager's current model, so a resource reload
         * that bakes new models triggers a fresh split.
         */
        BakedModel splitFrom;
        BakedModel glowFrom;
        List<BakedQuad> all = List.of();
        /**
         * Sink direction applied to pressed keys; straight down until prepare replaces it with the
         * geometry's deck-down vector.
         */
        float[] down = {0, -1, 0};
        Kind(ModelResourceLocation keys, ModelResourceLocation glow,
             DhdKeys geometry, String prefix, int typed, int guided,
             int hovered, int glyphTyped, int glyphGuided,
             int domeFlash) {
            this.keys = keys;
            this.glow = glow;
            this.geometry = geometry;
            this.prefix = prefix;
            this.typed = typed;
            this.guided = guided;
            this.hovered = hovered;
            this.glyphTyped = glyphTyped;
            this.glyphGuided = glyphGuided;
            this.domeFlash = domeFlash;
            this.allId = DhdKeysRenderer.id(prefix + "all");
        }
        /**
         * Builds and caches the location for one part. For example, with prefix "dhd_keys/", extra
         * "glow/" and part 7 it gives "dhd_keys/glow/7", and part -5 gives "dhd_keys/glow/bare5".
         */
        ResourceLocation partId(Map<Integer, ResourceLocation> map,
                                String extra, int part) {
            // -2 is the dome; parts below it are bare keys.
            return map.computeIfAbsent(part, p -> DhdKeysRenderer.id(
                    prefix + extra
                            + (p == -2 ? "dome"
                            : p < -2
                            ? "bare" + -p
                            : Integer.toString(p))));
        }
    }
    private static final Kind MILKY_WAY = new Kind(KEYS, KEYS_GLOW,
            DhdKeys.MILKY_WAY, "dhd_keys/",
            0xA66A34, 0x5078B5, 0x3D3328, 0x5C3A1C, 0x2C4266,
            0x8A5228);
    private static final Kind PEGASUS = new Kind(PEGASUS_KEYS,
            PEGASUS_KEYS_GLOW, DhdKeys.PEGASUS, "pegasus_dhd_keys/",
            0x3290F2, 0x6FA0C8, 0x22303C, 0x1C4E86, 0x3A5E7A,
            0x2A78C8);

    private DhdKeysRenderer() {
    }

    private static ModelResourceLocation model(String path) {
        return ModelResourceLocation.standalone(Objects.requireNonNull(
                ResourceLocation.tryBuild("lantea", path)));
    }

    private static ResourceLocation id(String part) {
        return Objects.requireNonNull(
                ResourceLocation.tryBuild("lantea", part));
    }

    private record Centre(float x, float y, float z) {
    }

    /**
     * The model's quads grouped by the key part their centre falls in.
     */
    private static Map<Integer, List<BakedQuad>> split(
            Kind kind, List<BakedQuad> quads) {
        Map<Integer, List<BakedQuad>> out = new HashMap<>();
        for (var quad : quads) {
            int[] v = quad.getVertices();
            // Each quad holds four vertices packed into one int array, so the stride is the ints
            // per vertex; the first three ints of each vertex are the x, y, z floats stored as raw
            // bits.
            int stride = v.length / 4;
            double x = 0, y = 0, z = 0;
            for (int i = 0; i < 4; i++) {
                x += Float.intBitsToFloat(v[i * stride]);
                y += Float.intBitsToFloat(v[i * stride + 1]);
                z += Float.intBitsToFloat(v[i * stride + 2]);
            }
            double cx = x / 4;
            double cy = y / 4;
            double cz = z / 4;
            // Centres are keyed as floats in the record, so quads whose averaged centres round to
            // the same floats share one partOf lookup.
            int part = kind.partAt.computeIfAbsent(
                    new Centre((float) cx, (float) cy, (float) cz),
                    c -> kind.geometry.partOf(cx, cy, cz));
            out.computeIfAbsent(part, p -> new ArrayList<>()).add(quad);
        }
        return out;
    }

    private static void prepare(Kind kind, DhdBlockEntity dhd) {
        var model = Minecraft.getInstance().getModelManager()
                .getModel(kind.keys);
        // Re-splitting happens only on a new model instance; otherwise the cached quads, parts and
        // down vector from the last split are reused.
        if (model != kind.splitFrom) {
            kind.splitFrom = model;
            // A fixed seed keeps the returned quad list the same on every call, so the split stays
            // consistent with the cached part map.
            kind.all = model.getQuads(dhd.getBlockState(), null,
                    RandomSource.create(42L));
            kind.parts.clear();
            kind.partAt.clear();
            kind.parts.putAll(split(kind, kind.all));
            double[] d = kind.geometry.deckDown();
            kind.down = new float[] {(float) d[0], (float) d[1],
                    (float) d[2]};
        }
        var glow = Minecraft.getInstance().getModelManager()
                .getModel(kind.glow);
        if (glow != kind.glowFrom) {
            kind.glowFrom = glow;
            kind.glowParts.clear();
            kind.glowParts.putAll(split(kind, glow.getQuads(
                    dhd.getBlockState(), null,
                    RandomSource.create(42L))));
        }
    }

    /**
     * Draws the keys, sinking pressed ones, and their lights; returns
     * the offset by which the origin key has sunk.
     */
    public static float[] render(DhdBlockEntity dhd,
                                 float partialTick,
                                 PoseStack poseStack,
                                 MultiBufferSource buffers,
                                 int light, int overlay,
                                 int guided, int hovered) {
        // Without a level there is no game time to animate by, so nothing is drawn and a zero sink
        // is returned.
        if (dhd.getLevel() == null) return new float[] {0, 0, 0};
        Kind kind = dhd.kind() == GateKind.PEGASUS ? PEGASUS : MILKY_WAY;
        prepare(kind, dhd);
        // An empty key model gives nothing to draw or light, so the caller gets a zero sink and no
        // light pass runs.
        if (kind.all.isEmpty()) return new float[] {0, 0, 0};
        long pos = dhd.getBlockPos().asLong();
        double now = (double) dhd.getLevel().getGameTime() + partialTick;
        List<Integer> typed = dhd.buffer().keys();
        // Presses must be fed the current typed keys before moving and sink are queried, since
        // those answers depend on the recorded state for this position.
        DhdKeyPresses.seeTyped(pos, typed, now);
        boolean moving = DhdKeyPresses.moving(pos, now);
        // The origin key's sink, which the symbol panel follows.
        float origin = (float) DhdKeyPresses.sink(pos, 0, now);
        float[] down = kind.down;
        float[] originSink = new float[] {down[0] * origin,
                down[1] * origin, down[2] * origin};
        // begin() is only called when usable() is true; the matching end() below runs only when
        // both succeeded.
        boolean kept = KeptMeshes.usable() && KeptMeshes.begin();
        // While no key is animating, the unsplit quad list is drawn as one mesh under the "all"
        // id, which avoids a pose push per part.
        if (!moving) {
            draw(kept, kind.allId, kind.all, poseStack, buffers,
                    light, overlay);
        } else {
            for (var part : kind.parts.entrySet()) {
                // sunk pushes a pose that the popPose after draw removes, keeping one push and one
                // pop per part.
                sunk(kind, poseStack, pos, part.getKey(), now);
                draw(kept, kind.partId(kind.ids, "", part.getKey()),
                        part.getValue(), poseStack, buffers, light,
                        overlay);
                poseStack.popPose();
            }
        }
        if (kept) KeptMeshes.end();
        // Dome flash brightness, stepped in thirds.
        double domeIn = DhdKeyPresses.sink(pos, -2, now)
                / 0.0035;
        // beginLights is only attempted when at least one light is needed; endLights then closes
        // it inside the same branch.
        if ((!typed.isEmpty() || guided != -1 || hovered != -1
                || domeIn > 0) && KeptMeshes.beginLights()) {
            if (domeIn > 0) {
                // For example, a dome sink of 0.0014 gives domeIn 0.4, ceil(1.2) is 2, so the dome
                // flash colour is scaled to two thirds; any domeIn of 1 or more gives the full
                // colour.
                glow(kind, kind.parts, kind.ids, "", poseStack,
                        pos, -2, now,
                        scaled(kind.domeFlash,
                                Math.ceil(Math.min(domeIn, 1) * 3)
                                        / 3));
            }
            for (int key : typed) {
                glow(kind, kind.parts, kind.ids, "", poseStack, pos,
                        key, now, kind.typed);
                glow(kind, kind.glowParts, kind.glowIds, "glow/",
                        poseStack, pos, key, now, kind.glyphTyped);
            }
            // A guided key that is already typed keeps only its typed light rather than drawing
            // both tints over it.
            if (guided != -1 && !typed.contains(guided)) {
                glow(kind, kind.parts, kind.ids, "", poseStack, pos,
                        guided, now, kind.guided);
                glow(kind, kind.glowParts, kind.glowIds, "glow/",
                        poseStack, pos, guided, now,
                        kind.glyphGuided);
            }
            if (hovered != -1) {
                glow(kind, kind.parts, kind.ids, "", poseStack, pos,
                        hovered, now, kind.hovered);
            }
            KeptMeshes.endLights();
        }
        return originSink;
    }

    /**
     * Multiplies each 8-bit channel by share and rounds; for example 0x8A5228 at two thirds gives
     * channels 92, 55 and 27.
     */
    private static int scaled(int rgb, double share) {
        int r = (int) Math.round(((rgb >> 16) & 0xFF) * share);
        int g = (int) Math.round(((rgb >> 8) & 0xFF) * share);
        int b = (int) Math.round((rgb & 0xFF) * share);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Pushes a pose and translates a key by its current sink depth
     * along the down axis.
     */
    private static void sunk(Kind kind, PoseStack poseStack,
                             long pos, int key, double now) {
        // The caller must pop this pose after drawing, even when the sink is zero and no
        // translation was applied.
        poseStack.pushPose();
        float sink = (float) DhdKeyPresses.sink(pos, key, now);
        if (sink != 0) {
            poseStack.translate(kind.down[0] * sink,
                    kind.down[1] * sink, kind.down[2] * sink);
        }
    }

    private static void glow(Kind kind,
                             Map<Integer, List<BakedQuad>> from,
                             Map<Integer, ResourceLocation> ids,
                             String extra, PoseStack poseStack,
                             long pos, int key, double now,
                             int tint) {
        var quads = from.get(key);
        // A key with no quads in this map returns before sunk pushes a pose, so no pop is owed.
        if (quads == null) return;
        sunk(kind, poseStack, pos, key, now);
        KeptMeshes.drawLight(kind.partId(ids, extra, key), quads,
                poseStack.last(), tint);
        poseStack.popPose();
    }

    private static void draw(boolean kept, ResourceLocation id,
                             List<BakedQuad> quads,
                             PoseStack poseStack,
                             MultiBufferSource buffers,
                             int light, int overlay) {
        if (kept) {
            KeptMeshes.drawSmall(id, quads, poseStack.last(),
                    light);
            return;
        }
        // The fallback path tints every quad with the level's up-facing shade, or full brightness
        // when no client level exists, and uses the same light for all four corners.
        float shade = Minecraft.getInstance().level == null
                ? 1f
                : Minecraft.getInstance().level.getShade(Direction.UP,
                true);
        float[] shades = {shade, shade, shade, shade};
        int[] lights = {light, light, light, light};
        var consumer = buffers.getBuffer(
                RenderType.solid());
        for (var quad : quads) {
            ObjMaterialRenderer.drawQuad(poseStack.last(), consumer,
                    quad, shades, lights, overlay);
        }
    }
}
