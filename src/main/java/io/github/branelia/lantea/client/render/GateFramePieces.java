/*
 * Cuts the gate model into pieces of baked quads per structure cell and caches them per gate kind.
 * The first request for a kind gathers the quads of that kind's models and hands their vertex data
 * and group labels to GateFrameCut. Each resulting face is rebuilt as a BakedQuad, and its sprite
 * depends on whether it has a source quad and whether its piece is raw. of and reset share the
 * BUILT map under the class lock. reset empties the map, so the next request cuts again from the
 * current models and atlas.
 */
package io.github.branelia.lantea.client.render;

import io.github.branelia.lantea.core.structure.GateFrameCut;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * The gate model's quads cut into pieces per structure cell, computed once per gate kind
 * and kept until reset.
 */
final class GateFramePieces {

    /** One cut piece with its baked faces and the data {@link GateFrameCut} gave it. */
    record Piece(java.util.List<BakedQuad> faces, float[] edges, int step, int support, int at, boolean raw, int replaces) {

        /**
         * Each edge takes six floats, so 12 floats give two edges; a trailing partial group is not
         * counted.
         */
        int edgeCount() {
            return edges.length / 6;
        }
    }

    /** Texture for faces the cut made that have no source quad. */
    private static final net.minecraft.resources.ResourceLocation INSIDE =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lantea", "block/naquadah_block");

    /** Texture for the source faces of raw pieces. */
    private static final net.minecraft.resources.ResourceLocation BARE =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lantea", "block/stargate_metal");

    /**
     * Pieces by structure offset, per kind; filled lazily by of and emptied by reset, both
     * synchronized.
     */
    private static final Map<GateKind, Map<StargateStructureOffset, List<Piece>>> BUILT = new EnumMap<>(GateKind.class);

    private GateFramePieces() {
    }

    static synchronized List<Piece> of(GateKind kind, StargateStructureOffset offset) {
        // The cut runs inside the lock on the first request for a kind; an offset that received no
        // pieces gets an empty list.
        return BUILT.computeIfAbsent(kind, GateFramePieces::cut).getOrDefault(offset, List.of());
    }

    /** Drops every cut, so the next request cuts the current models again. */
    static synchronized void reset() {
        BUILT.clear();
    }

    private static Map<StargateStructureOffset, List<Piece>> cut(GateKind kind) {
        // Sprites are looked up on every cut, so pieces cut after reset use whatever the atlas
        // holds then.
        TextureAtlasSprite inside = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(INSIDE);
        TextureAtlasSprite bare = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(BARE);

        // quads and groups grow in lockstep, so index i matches across them and across data below;
        // face.source() indexes this same quads list.
        List<BakedQuad> quads = new ArrayList<>();
        List<GateFrameCut.Group> groups = new ArrayList<>();
        // Pegasus gates use their gate model alone as body; other kinds also add the ring as track
        // and the latch model as latch.
        if (kind == GateKind.PEGASUS) {
            add(StargateControllerRenderer.PEGASUS_GATE_MODEL, GateFrameCut.Group.BODY, quads, groups);
        } else {
            add(StargateControllerRenderer.GATE_MODEL, GateFrameCut.Group.BODY, quads, groups);
            add(StargateControllerRenderer.RING_MODEL, GateFrameCut.Group.TRACK, quads, groups);
            add(StargateControllerRenderer.LATCH_MODEL, GateFrameCut.Group.LATCH, quads, groups);
        }

        List<int[]> data = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) {
            data.add(quad.getVertices());
        }

        Map<StargateStructureOffset, List<Piece>> out = new HashMap<>();
        for (var cell : GateFrameCut.cut(kind, data, groups).entrySet()) {
            List<Piece> pieces = new ArrayList<>(cell.getValue().size());
            for (var piece : cell.getValue()) {
            List<BakedQuad> faces = new ArrayList<>(piece.faces().size());
            for (var face : piece.faces()) {
                // Raw pieces put their source faces on the bare sprite; all other faces, including
                // faces the cut created inside a raw piece, go through quad.
                faces.add(piece.raw() && face.source() >= 0
                        ? bare(face, quads, bare) : quad(face, quads, inside));
            }
            pieces.add(new Piece(java.util.List.copyOf(faces), piece.edges(),
                    piece.step(), piece.support(), piece.at(), piece.raw(), piece.replaces()));
            }
            out.put(cell.getKey(), List.copyOf(pieces));
        }
        return out;
    }

    private static void add(net.minecraft.client.resources.model.ModelResourceLocation model,
            GateFrameCut.Group group, List<BakedQuad> quads, List<GateFrameCut.Group> groups) {
        for (BakedQuad quad : StargateItemRenderer.quads(model)) {
            quads.add(quad);
            groups.add(group);
        }
    }

    /** The face with its source quad's texture coordinates moved onto the bare sprite. */
    private static BakedQuad bare(GateFrameCut.Face face, List<BakedQuad> quads,
            TextureAtlasSprite bare) {
        BakedQuad like = quads.get(face.source());
        TextureAtlasSprite from = like.getSprite();
        // Cloned so the cut's face data stays unchanged; each vertex spans eight ints, with u and
        // v at offsets 4 and 5.
        int[] data = face.data().clone();
        for (int c = 0; c < 4; c++) {
            int o = c * 8;
            // u and v become relative to the source sprite and land at the same relative spot on
            // the bare sprite: with the source spanning 0.25..0.5, u = 0.3125 is 0.25 across,
            // which becomes 0.5625 on a bare span of 0.5..0.75.
            float u = (Float.intBitsToFloat(data[o + 4]) - from.getU0()) / (from.getU1() - from.getU0());
            float v = (Float.intBitsToFloat(data[o + 5]) - from.getV0()) / (from.getV1() - from.getV0());
            data[o + 4] = Float.floatToRawIntBits(bare.getU0() + (bare.getU1() - bare.getU0()) * u);
            data[o + 5] = Float.floatToRawIntBits(bare.getV0() + (bare.getV1() - bare.getV0()) * v);
        }
        return new BakedQuad(data, like.getTintIndex(), like.getDirection(), bare, like.isShade(), true);
    }

    /**
     * A face with a source quad keeps that quad's tint, direction, sprite and shading; one
     * without is mapped onto the inside sprite and faces the nearest direction of its normal.
     */
    private static BakedQuad quad(GateFrameCut.Face face, List<BakedQuad> quads,
            TextureAtlasSprite inside) {
        // Source faces use their data as given, since their u and v already lie on the source
        // sprite.
        if (face.source() >= 0) {
            BakedQuad like = quads.get(face.source());
            return new BakedQuad(face.data(), like.getTintIndex(), like.getDirection(), like.getSprite(),
                    like.isShade(), true);
        }

        int[] data = face.data().clone();
        for (int c = 0; c < 4; c++) {
            int o = c * 8;
            // Faces made by the cut carry u and v from 0 to 1, which are spread over the inside
            // sprite, so u = 0.5 lands at the sprite's horizontal middle.
            float u = Float.intBitsToFloat(data[o + 4]);
            float v = Float.intBitsToFloat(data[o + 5]);
            data[o + 4] = Float.floatToRawIntBits(inside.getU0() + (inside.getU1() - inside.getU0()) * u);
            data[o + 5] = Float.floatToRawIntBits(inside.getV0() + (inside.getV1() - inside.getV0()) * v);
        }
        // No tint and always shaded; the direction is the axis nearest the face normal, so a
        // normal of (0.2, 0.9, 0) gives UP.
        return new BakedQuad(data, -1, Direction.getNearest(face.nx(), face.ny(), face.nz()), inside, true, true);
    }
}
