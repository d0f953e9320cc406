package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.block.GateCover;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.neoforged.neoforge.client.model.IQuadTransformer;

/**
 * Lights gate quads per vertex from the blocks around each vertex rather than from the
 * block that draws them.
 */
public final class GateLight {

    /** How far along the normal a vertex is moved before its light is sampled. */
    private static final float OUT = 0.5F;

    /** Light per block position while a drawing runs; null outside of one. */
    private static final ThreadLocal<it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap> CACHE =
            new ThreadLocal<>();

    /** Reused across draws on the same thread. */
    private static final ThreadLocal<int[]> LIGHTS = ThreadLocal.withInitial(() -> new int[4]);
    private static final ThreadLocal<float[]> SHADES = ThreadLocal.withInitial(() -> new float[4]);

    private GateLight() {
    }

    /** A quad lit per vertex from the blocks around it. */
    public static final class Face extends BakedQuad {

        public Face(int[] vertices, Direction direction, TextureAtlasSprite sprite) {
            // No tint, no shading and no ambient occlusion.
            super(vertices, -1, direction, sprite, false, false);
        }
    }

    /** A Face whose light is already baked into its vertices. */
    public static final class Lit extends BakedQuad {

        Lit(int[] vertices, Direction direction, TextureAtlasSprite sprite) {
            super(vertices, -1, direction, sprite, false, false);
        }
    }

    /** The quads with every Face baked into a Lit; other quads are passed on unchanged. */
    public static List<BakedQuad> lit(BlockAndTintGetter level, BlockPos pos, List<BakedQuad> quads) {
        List<BakedQuad> out = new ArrayList<>(quads.size());
        boolean smooth = Minecraft.useAmbientOcclusion();
        // One cache per call, so blocks shared by several quads are read once.
        cached(() -> {
            for (BakedQuad quad : quads) {
                out.add(quad instanceof Face ? bake(level, pos, quad, smooth) : quad);
            }
        });
        return out;
    }

    /** Per-vertex light with smooth lighting, otherwise one light taken at the quad's centre. */
    private static BakedQuad bake(BlockAndTintGetter level, BlockPos pos, BakedQuad quad,
            boolean smooth) {
        // Cloned so the source Face keeps its vertices.
        int[] vertices = quad.getVertices().clone();
        int stride = vertices.length / 4;
        Direction direction = quad.getDirection();

        if (smooth) {
            for (int v = 0; v < 4; v++) {
                int at = v * stride;
                vertices[at + IQuadTransformer.UV2] = corner(level, pos,
                        Float.intBitsToFloat(vertices[at]),
                        Float.intBitsToFloat(vertices[at + 1]),
                        Float.intBitsToFloat(vertices[at + 2]),
                        vertices[at + IQuadTransformer.NORMAL], direction);
            }
        } else {
            // Without smooth lighting, one sample at the quad's centre, along the face direction,
            // lights all four vertices.
            float x = 0;
            float y = 0;
            float z = 0;
            for (int v = 0; v < 4; v++) {
                int at = v * stride;
                x += Float.intBitsToFloat(vertices[at]) / 4;
                y += Float.intBitsToFloat(vertices[at + 1]) / 4;
                z += Float.intBitsToFloat(vertices[at + 2]) / 4;
            }
            int light = corner(level, pos, x, y, z, 0, direction);
            for (int v = 0; v < 4; v++) {
                vertices[v * stride + IQuadTransformer.UV2] = light;
            }
        }

        return new Lit(vertices, direction, quad.getSprite());
    }

    /** Runs the drawing with a fresh light cache and restores the previous one afterwards. */
    static void cached(Runnable drawing) {
        var before = CACHE.get();
        var cache = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
        // Absent keys return MIN_VALUE, because -1 is a cached value for solid blocks.
        cache.defaultReturnValue(Integer.MIN_VALUE);
        CACHE.set(cache);
        try {
            drawing.run();
        } finally {
            // Restoring the previous cache keeps an outer drawing's cache after a nested one, even
            // if the drawing throws.
            CACHE.set(before);
        }
    }

    /** Whether the quad was drawn here; the caller draws it the usual way when not. */
    public static boolean draw(BlockAndTintGetter level, BlockPos pos, VertexConsumer consumer,
            PoseStack.Pose pose, BakedQuad quad, int overlay) {
        // Only Faces under ambient occlusion are drawn here; Lit quads and others go the usual
        // way.
        if (!(quad instanceof Face) || !Minecraft.useAmbientOcclusion()) {
            return false;
        }

        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        // Reused per thread and refilled on every call, so their contents last only until the next
        // draw.
        int[] lights = LIGHTS.get();
        float[] shades = SHADES.get();
        Direction direction = quad.getDirection();
        for (int v = 0; v < 4; v++) {
            int at = v * stride;
            lights[v] = corner(level, pos,
                    Float.intBitsToFloat(vertices[at]),
                    Float.intBitsToFloat(vertices[at + 1]),
                    Float.intBitsToFloat(vertices[at + 2]),
                    vertices[at + IQuadTransformer.NORMAL], direction);
        }

        // One shade for all four vertices; only the light varies per vertex.
        float shade = level.getShade(direction, quad.isShade());
        for (int v = 0; v < 4; v++) {
            shades[v] = shade;
        }
        consumer.putBulkData(pose, quad, shades, 1f, 1f, 1f, 1f, lights, overlay, true);
        return true;
    }

    /**
     * A vertex's light, sampled half a block out along its packed normal, or along the
     * face direction when the vertex has no normal.
     */
    static int corner(BlockAndTintGetter level, BlockPos pos, float x, float y, float z,
                       int normal, Direction direction) {
        float nx = direction.getStepX();
        float ny = direction.getStepY();
        float nz = direction.getStepZ();
        // Zero in the low 24 bits means the vertex has no normal, so the face direction is used.
        if ((normal & 0xffffff) != 0) {
            // Each of the low three bytes is a signed normal axis: 127 gives 1.0, -127 gives -1.0.
            nx = (byte) normal / 127f;
            ny = (byte) (normal >> 8) / 127f;
            nz = (byte) (normal >> 16) / 127f;
            float length = net.minecraft.util.Mth.sqrt(nx * nx + ny * ny + nz * nz);
            // A near-zero normal is used as read, without dividing by its length.
            if (length > 1.0e-3F) {
                nx /= length;
                ny /= length;
                nz /= length;
            }
        }
        // The vertex is offset by the block position and moved half a block out along the normal.
        return at(level, pos,
                pos.getX() + x + nx * OUT,
                pos.getY() + y + ny * OUT,
                pos.getZ() + z + nz * OUT);
    }

    /** A block's packed light, or -1 for a solid block or a shown gate cover. */
    private static int light(BlockAndTintGetter level, int x, int y, int z) {
        var cache = CACHE.get();
        long key = BlockPos.asLong(x, y, z);
        if (cache != null) {
            int known = cache.get(key);
            if (known != Integer.MIN_VALUE) {
                return known;
            }
        }

        var pos = new BlockPos(x, y, z);
        var state = level.getBlockState(pos);
        // -1 makes at() and around() skip the block; otherwise block light sits in the low 16 bits
        // and sky light in the high 16.
        int light = state.isSolidRender(level, pos) || GateCover.shown(state) ? -1
                : net.minecraft.client.renderer.LevelRenderer.getLightColor(level, state, pos);
        if (cache != null) {
            cache.put(key, light);
        }
        return light;
    }

    /**
     * The light at a point, blended trilinearly from the eight blocks around it and
     * skipping those without light; falls back to the neighbours of the own block when
     * none counts.
     */
    static int at(BlockAndTintGetter level, BlockPos own, float x, float y, float z) {
        // A block's sample is at its centre, so the point is measured from that.
        float sx = x - 0.5F;
        float sy = y - 0.5F;
        float sz = z - 0.5F;
        int bx = net.minecraft.util.Mth.floor(sx);
        int by = net.minecraft.util.Mth.floor(sy);
        int bz = net.minecraft.util.Mth.floor(sz);
        float fx = sx - bx;
        float fy = sy - by;
        float fz = sz - bz;

        float block = 0;
        float sky = 0;
        float weight = 0;
        for (int i = 0; i < 8; i++) {
            float w = ((i & 1) != 0 ? fx : 1 - fx)
                    * ((i & 2) != 0 ? fy : 1 - fy)
                    * ((i & 4) != 0 ? fz : 1 - fz);
            // A zero weight skips the block lookup.
            if (w <= 0) {
                continue;
            }
            // Bit 0 of i steps x, bit 1 steps y and bit 2 steps z.
            int light = light(level, bx + (i & 1), by + (i >> 1 & 1), bz + (i >> 2 & 1));
            if (light < 0) {
                continue;
            }
            block += w * (light & 0xffff);
            sky += w * (light >>> 16);
            weight += w;
        }
        // Every weighted block was skipped.
        if (weight < 1.0e-4F) {
            return around(level, own);
        }
        // Dividing by the counted weight spreads skipped blocks' share over the rest; each channel
        // is capped at 240.
        return Math.min(240, Math.round(block / weight))
                | Math.min(240, Math.round(sky / weight)) << 16;
    }

    /** The brightest block and sky light among the six neighbours of the block. */
    private static int around(BlockAndTintGetter level, BlockPos own) {
        int block = 0;
        int sky = 0;
        for (Direction side : Direction.values()) {
            int light = light(level, own.getX() + side.getStepX(),
                    own.getY() + side.getStepY(), own.getZ() + side.getStepZ());
            if (light < 0) {
                continue;
            }
            block = Math.max(block, light & 0xffff);
            sky = Math.max(sky, light >>> 16);
        }
        // Packed like light(): block low, sky high.
        return block | sky << 16;
    }
}
