package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.block.BrotherhoodTabletBlock;
import io.github.branelia.lantea.blockentity.BrotherhoodTabletBlockEntity;
import io.github.branelia.lantea.core.brotherhood.LockClues;
import io.github.branelia.lantea.item.BrotherhoodTileItem;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.function.IntPredicate;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

/// A Brotherhood tablet: its clue carved on the face. A clue about a place shows the number above
/// a three-by-three grid with the named row, column or corner cut out; a clue about two numbers
/// shows them side by side or one above the other; the rule shows the four lines through the
/// centre.
public class BrotherhoodTabletRenderer implements BlockEntityRenderer<BrotherhoodTabletBlockEntity> {

    // Depth of the carving: just in front of the tablet's face.
    private static final float FACE = 1.002f;
    // The grid's lower left corner, the pitch of its cells, and a cell's side. GRID_X centres the
    // grid across the face; a clue's grid sits low, GRID_Y, under its number.
    private static final float GRID_X = 0.3f;
    private static final float GRID_Y = 0.14f;
    private static final float PITCH = 0.14f;
    private static final float CELL = 0.12f;
    // Carved marks are dark, the named cells a lighter stone.
    private static final int CUT = 0xFF1C1814;
    private static final int MARK = 0xFFC9B48A;
    // Size of a number glyph on the face.
    private static final float GLYPH = 0.3f;

    private final ItemRenderer items;

    public BrotherhoodTabletRenderer(BlockEntityRendererProvider.Context context) {
        items = context.getItemRenderer();
    }

    @Override
    public void render(
        BrotherhoodTabletBlockEntity tablet,
        float pt,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int overlay) {
        LockClues.Clue clue = tablet.clue();
        // A blank tablet, or one without a level to take light from, shows nothing.
        if (clue == null || tablet.getLevel() == null) {
            return;
        }
        Direction f = tablet.getBlockState().getValue(BrotherhoodTabletBlock.FACING);
        // The tablet is a full block, so it is dark inside; the carving takes the light in front.
        int lit = LevelRenderer.getLightColor(tablet.getLevel(), tablet.getBlockPos().relative(f));
        pose.pushPose();
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(-f.toYRot())); // rotate about the block's centre to its facing
        pose.translate(-0.5f, -0.5f, -0.5f);
        VertexConsumer ink = buffers.getBuffer(RenderType.text(MuralDrawing.INK));
        switch (clue.kind()) {
            case ROW -> {
                // Row 0 is the top one.
                grid(ink, pose.last(), GRID_Y, cell -> cell / 3 == clue.b(), lit);
                number(tablet, clue.a(), 0.5f, 0.76f, pose, buffers, lit);
            }
            case COLUMN -> {
                grid(ink, pose.last(), GRID_Y, cell -> cell % 3 == clue.b(), lit);
                number(tablet, clue.a(), 0.5f, 0.76f, pose, buffers, lit);
            }
            case CORNER -> {
                grid(ink, pose.last(), GRID_Y, cell -> cell == clue.b(), lit);
                number(tablet, clue.a(), 0.5f, 0.76f, pose, buffers, lit);
            }
            case LEFT_OF -> {
                number(tablet, clue.a(), 0.3f, 0.5f, pose, buffers, lit);
                number(tablet, clue.b(), 0.7f, 0.5f, pose, buffers, lit);
            }
            case BEYOND -> {
                number(tablet, clue.a(), 0.5f, 0.7f, pose, buffers, lit);
                number(tablet, clue.b(), 0.5f, 0.3f, pose, buffers, lit);
            }
            case RULE -> rule(ink, pose.last(), lit);
        }
        pose.popPose();
    }

    /// The nine cells above {@code y0}, row 0 at the top; the named ones are lighter.
    private static void grid(VertexConsumer ink, PoseStack.Pose pose, float y0, IntPredicate named, int light) {
        for (int cell = 0; cell < 9; cell++) {
            float x = GRID_X + (cell % 3) * PITCH;
            // Row 0 is drawn highest, so rows count down from the top of the grid.
            float y = y0 + (2 - cell / 3) * PITCH;
            quad(ink, pose, x, y, x + CELL, y + CELL, named.test(cell) ? MARK : CUT, light);
        }
    }

    /// The grid in the middle of the face, with the four lines through its centre cut across it:
    /// the lines the trial judges.
    private static void rule(VertexConsumer ink, PoseStack.Pose pose, int light) {
        grid(ink, pose, GRID_X, cell -> false, light);
        // Centres of the outer cells and of the middle one, the same across and up.
        float lo = GRID_X + CELL / 2, hi = lo + 2 * PITCH, mid = lo + PITCH;
        float w = 0.02f;
        // Across and down, drawn over the cells.
        quad(ink, pose, lo, mid - w, hi, mid + w, MARK, light);
        quad(ink, pose, mid - w, lo, mid + w, hi, MARK, light);
        // Each diagonal is laid as eight small squares along its length.
        for (int k = 0; k < 8; k++) {
            float t = lo + (hi - lo) * (k + 0.5f) / 8;
            quad(ink, pose, t - w, t - w, t + w, t + w, MARK, light);
            quad(ink, pose, t - w, lo + hi - t - w, t + w, lo + hi - t + w, MARK, light);
        }
    }

    /// One number, drawn as its tile's glyph centred on (x, y) of the face.
    private void number(BrotherhoodTabletBlockEntity tablet, int n, float x, float y, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.translate(x, y, FACE);
        pose.scale(GLYPH, GLYPH, GLYPH);
        // The half turn undoes the one in the fixed display, as an item frame does, so the glyph
        // faces out of the tablet.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        // The item's random seed comes from the block position, so each tablet draws the same way
        // every frame.
        items.renderStatic(BrotherhoodTileItem.of(LanteaItems.BROTHERHOOD_TILE.get(), n), ItemDisplayContext.FIXED,
            light, OverlayTexture.NO_OVERLAY, pose, buffers, tablet.getLevel(), (int) tablet.getBlockPos().asLong());
        pose.popPose();
    }

    private static void quad(VertexConsumer out, PoseStack.Pose pose,
                             float x0, float y0, float x1, float y1, int color, int light) {
        // Wound so the quad faces out of the tablet, toward FACING.
        out.addVertex(pose, x0, y0, FACE).setColor(color).setUv(x0, 1 - y0).setLight(light);
        out.addVertex(pose, x1, y0, FACE).setColor(color).setUv(x1, 1 - y0).setLight(light);
        out.addVertex(pose, x1, y1, FACE).setColor(color).setUv(x1, 1 - y1).setLight(light);
        out.addVertex(pose, x0, y1, FACE).setColor(color).setUv(x0, 1 - y1).setLight(light);
    }

    @Override
    public AABB getRenderBoundingBox(BrotherhoodTabletBlockEntity tablet) {
        // Half a block of margin around the block.
        return new AABB(tablet.getBlockPos()).inflate(0.5);
    }
}
