package io.github.branelia.lantea.client.dematerializer;

import io.github.branelia.lantea.dematerializer.DematerializerBlock;
import io.github.branelia.lantea.dematerializer.Dematerializers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.data.ModelData;

/** The lens surface, taken from the lowest quads of the dematerializer's
 *  downward-facing block model. */
public final class DartLens {

    /**
     * Resource location of the dart's dematerializer lens texture.
     */
    public static final ResourceLocation KEPT =
            ResourceLocation.fromNamespaceAndPath("lantea", "entity/wraith_dart/dematerializer_lens");

    /** Thickness above the minimum Y that a quad may reach and still be
     *  kept, in blocks. */
    public static final double CAP = 0.155D;

    /** The model the kept quads were read from; a different one triggers a
     *  re-read. */
    private static BakedModel from;
    /**
     * Always an unmodifiable list, and empty until the first read, so callers can never change the
     * cached quads.
     */
    private static List<BakedQuad> kept = List.of();

    private DartLens() {}

    /** The lens quads, read from the dematerializer's downward-facing baked
     *  model and rebuilt only when that model changes. */
    public static List<BakedQuad> quads() {
        Minecraft client = Minecraft.getInstance();
        BlockState dart =
                Dematerializers.BLOCK.get().defaultBlockState()
                        .setValue(DematerializerBlock.FACING, Direction.DOWN);
        BakedModel model = client.getBlockRenderer().getBlockModel(dart);
        // Compared by identity: any new model object, such as one produced by a resource reload,
        // forces a re-read; the same object reuses the cached list.
        if (model != from) {
            from = model;
            kept = read(model, dart);
        }
        return kept;
    }

    private static List<BakedQuad> read(BakedModel model, BlockState dart) {
        List<BakedQuad> all = new ArrayList<>();
        // A fixed seed picks the same random model variants on every read, so re-reads give the
        // same lens.
        RandomSource random = RandomSource.create(42L);
        // Quads culled against each side are gathered first, then the unculled ones below; the
        // lens needs both sets.
        for (Direction side : Direction.values()) {
            all.addAll(model.getQuads(dart, side, random, ModelData.EMPTY, null));
        }
        all.addAll(model.getQuads(dart, null, random, ModelData.EMPTY, null));
        // If the model has no quads, nothing is gathered and the result is an empty list.
        double low = Double.POSITIVE_INFINITY;
        for (BakedQuad quad : all) {
            for (int i = 0; i < 4; i++) low = Math.min(low, y(quad, i));
        }
        List<BakedQuad> out = new ArrayList<>();
        // Kept quads are lifted so the lowest point lands at y 0.84, then moved -0.5 on x and
        // 2.857 on z; with low 0.1 a quad rises by 0.74.
        for (BakedQuad quad : all) {
            boolean tip = true;
            // Stops at the first corner above the band.
            for (int i = 0; i < 4 && tip; i++) tip = y(quad, i) <= low + CAP;
            if (tip) {
                // Every corner lies within CAP of the lowest point: keep the
                // quad, shifted into place.
                out.add(moved(quad, -0.5D, 0.84D - low, 2.857D));
            }
        }
        return List.copyOf(out);
    }

    private static float y(BakedQuad quad, int corner) {
        int[] vertices = quad.getVertices();
        // Each corner takes STRIDE ints, and its y is the second float of the position element.
        return Float.intBitsToFloat(vertices[corner * IQuadTransformer.STRIDE + IQuadTransformer.POSITION + 1]);
    }

    private static BakedQuad moved(BakedQuad quad, double dx, double dy, double dz) {
        // Works on a copy so the model's own quad keeps its vertices.
        int[] vertices = Arrays.copyOf(quad.getVertices(), quad.getVertices().length);
        for (int i = 0; i < 4; i++) {
            int offset = i * IQuadTransformer.STRIDE + IQuadTransformer.POSITION;
            vertices[offset] = Float.floatToRawIntBits((float) (Float.intBitsToFloat(vertices[offset]) + dx));
            vertices[offset + 1] = Float.floatToRawIntBits((float) (Float.intBitsToFloat(vertices[offset + 1]) + dy));
            vertices[offset + 2] = Float.floatToRawIntBits((float) (Float.intBitsToFloat(vertices[offset + 2]) + dz));
        }
        return new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(), quad.getSprite(),
                quad.isShade(), quad.hasAmbientOcclusion());
    }

    /** The position of one of a quad's corners. */
    public static float[] corner(BakedQuad quad, int i) {
        // i runs 0 to 3, one for each of the quad's four corners.
        int[] vertices = quad.getVertices();
        int offset = i * IQuadTransformer.STRIDE + IQuadTransformer.POSITION;
        return new float[] {
                Float.intBitsToFloat(vertices[offset]),
                Float.intBitsToFloat(vertices[offset + 1]),
                Float.intBitsToFloat(vertices[offset + 2]),
        };
    }
}
