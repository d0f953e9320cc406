/*
 * Draws a map-room record's address glyphs onto the front face of its panel or hub block. render
 * checks for a level, an address and a facing, then picks layout numbers by block kind. It turns
 * the pose so the front face becomes the local x–y plane, with x running along the
 * counter-clockwise side of the facing. Each symbol becomes one sheet-textured quad through glyph
 * and vertex, lit from the block in front of it.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.block.MapRoomHubBlock;
import io.github.branelia.lantea.block.MapRoomPanelBlock;
import io.github.branelia.lantea.blockentity.MapRoomRecordBlockEntity;
import io.github.branelia.lantea.core.id.GateAddress;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Draws the glyphs of a map-room record's address onto the front of its panel or hub,
 * taken from an 8 by 5 glyph sheet.
 */
public class MapRoomGlyphRenderer implements BlockEntityRenderer<MapRoomRecordBlockEntity> {

    /**
     * requireNonNull makes a malformed location fail when the class loads, not when the first
     * glyph is drawn.
     */
    private static final ResourceLocation GLYPHS = Objects.requireNonNull(
            ResourceLocation.tryBuild("lantea", "textures/block/map_room_glyphs.png"));

    private static final int COLUMNS = 8;
    private static final int ROWS = 5;
    private static final float CELL = 0.5f;
    /**
     * Lifts the glyph quads just off the block face so the two never share a depth.
     */
    private static final float PROUD = 0.003f;

    public MapRoomGlyphRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(MapRoomRecordBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        Level level = be.getLevel();
        Optional<GateAddress> address = be.address();
        BlockState state = be.getBlockState();
        // The level is needed for shading and light, and the facing for orientation, so nothing is
        // drawn without them.
        if (level == null || address.isEmpty() || !state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return;
        }
        boolean hub = state.getBlock() instanceof MapRoomHubBlock;
        // Where the first glyph sits, the spacing between glyphs and the row height, per block kind.
        double left = hub ? 0.8500000000000001 : 0.4916666666666666;
        double pitch = hub ? 0.64 : 0.38333333333333336;
        double row = hub ? 0.82 : 1.24;
        // Hub glyphs are scaled to 0.5 × 0.31/0.34 ≈ 0.456 of a block; panel glyphs stay at 0.5.
        float size = CELL * (float) (hub ? 0.31 / 0.34 : 1.0);

        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        Direction across = facing.getCounterClockWise();
        // Shaded like the face it is printed on, so it rests with the wall instead of glowing
        // against it.
        float shade = level.getShade(facing, true);

        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        // Rotating about the block centre turns local +z toward the facing, SOUTH needing no turn.
        // The next translate then moves the origin to the face's left edge, one half-block plus
        // PROUD out.
        pose.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case EAST -> 90f;
            case WEST -> -90f;
            case NORTH -> 180f;
            default -> 0f;
        }));
        pose.translate(-0.5, 0.0, 0.5 + PROUD);
        PoseStack.Pose face = pose.last();
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucentCull(GLYPHS));

        List<Integer> symbols = address.get().place().symbols();
        // A BROKEN panel shows only its first two glyphs, dimmed.
        boolean broken = state.hasProperty(MapRoomPanelBlock.FACE)
                && state.getValue(MapRoomPanelBlock.FACE) == MapRoomPanelBlock.Face.BROKEN;
        // With six symbols a broken panel draws two; an empty list draws none either way.
        int drawn = broken ? Math.min(2, symbols.size()) : symbols.size();
        shade *= broken ? 0.72f : 1f;
        for (int i = 0; i < drawn; i++) {
            int symbol = symbols.get(i);
            float mid = (float) (left + pitch * i);
            float midRow = (float) row;
            // Light comes from the block in front of the wall at the glyph's own column and row.
            BlockPos front = be.getBlockPos().relative(across, (int) Math.floor(mid))
                    .above((int) Math.floor(midRow)).relative(facing);
            int glyphLight = LevelRenderer.getLightColor(level, front);
            glyph(out, face, mid, midRow, size, shade, glyphLight,
                    symbol % COLUMNS,
                    symbol / COLUMNS);
        }
        pose.popPose();
    }

    private static void glyph(VertexConsumer out, PoseStack.Pose pose, float midCol, float midRow,
                              float size, float shade, int light, int col, int symbolRow) {
        // Each cell spans 1/8 by 1/5 of the sheet, so column 5 covers u from 0.625 to 0.75.
        float u0 = col / (float) COLUMNS;
        float v0 = symbolRow / (float) ROWS;
        float u1 = u0 + 1f / COLUMNS;
        float v1 = v0 + 1f / ROWS;
        float half = size / 2f;
        float x0 = midCol - half;
        float x1 = midCol + half;
        float y0 = midRow - half;
        float y1 = midRow + half;
        // The bottom corners take v1 because texture v grows downward while local y grows upward.
        // The corners run anticlockwise as seen from +z, which is the side the culled render type
        // keeps.
        vertex(out, pose, x0, y0, u0, v1, shade, light);
        vertex(out, pose, x1, y0, u1, v1, shade, light);
        vertex(out, pose, x1, y1, u1, v0, shade, light);
        vertex(out, pose, x0, y1, u0, v0, shade, light);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float u, float v, float shade, int light) {
        // The normal is given in local space and turned by the pose, so it points straight out of
        // the face.
        out.addVertex(pose, x, y, 0f)
                .setColor(shade, shade, shade, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0f, 0f, 1f);
    }

    @Override
    public AABB getRenderBoundingBox(MapRoomRecordBlockEntity be) {
        // Glyph columns reach past the block's own cell (mid up to about 1.26 on a panel), so
        // culling uses the block entity's own bounds.
        return be.renderBounds();
    }
}
