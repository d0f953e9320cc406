package io.github.branelia.lantea.client.lifesigns;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.lifesigns.LifeSigns;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the detector: the baked body, the screen's face over it, and in
 * first person the live signs and the reach readout.
 */
public final class DetectorRenderer extends BlockEntityWithoutLevelRenderer {

    private static final ResourceLocation SCREEN =
            ResourceLocation.fromNamespaceAndPath("lantea", "textures/misc/life_signs_screen.png");
    private static final ResourceLocation SIGN =
            ResourceLocation.fromNamespaceAndPath("lantea", "textures/misc/life_signs_sign.png");

    private static final float SCREEN_X0 = 0.36142f;
    private static final float SCREEN_Y0 = 0.36827f;
    private static final float SCREEN_X1 = 0.62102f;
    private static final float SCREEN_Y1 = 0.71269f;
    /**
     * Face depth in the model's units. The face is drawn one LIFT above this, and the signs two.
     */
    private static final float SCREEN_Z = 0.5156f;

    // The display the signs are drawn within.
    private static final float GRID_X0 = 0.39517f;
    private static final float GRID_Y0 = 0.44099f;
    private static final float GRID_X1 = 0.58727f;
    private static final float GRID_Y1 = 0.63309f;

    // The strip the reach readout sits on.
    private static final float READING_X0 = 0.51718f;
    private static final float READING_Y0 = 0.39815f;
    private static final float READING_X1 = 0.59506f;
    private static final float READING_Y1 = 0.41528f;

    // Raised clear of the surface under it, so the glyphs win the depth test.
    private static final float LIFT = 0.0015f;

    /** Half a mark's width in panel units. */
    private static final float MARK = 0.0075f;

    // The sign atlas's four marks.
    private static final int DOT = 0;
    private static final int SQUARE = 1;
    private static final int ARROW = 2;
    private static final int TRIANGLE = 3;
    /**
     * Opaque ARGB.
     */
    private static final int READING_COLOUR = 0xFF9A8CC8;

    /**
     * Created lazily because the constructor reads the client's block entity dispatcher and entity
     * models.
     */
    private static DetectorRenderer instance;

    private DetectorRenderer() {
        super(
                Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    public static DetectorRenderer get() {
        if (instance == null) {
            instance = new DetectorRenderer();
        }
        return instance;
    }

    @Override
    public void renderByItem(
            ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light,
            int overlay) {

        // The body, drawn straight from the baked model.
        var base = DetectorModel.base();
        // Until DetectorModel.wrap has set the base, the body is skipped, but the face and signs
        // still draw.
        if (base != null) {
            var items = Minecraft.getInstance().getItemRenderer();
            // Draws once per render type the model asks for. The foil buffer adds the glint when
            // the stack has foil.
            for (var type : base.getRenderTypes(stack, true)) {
                items.renderModelLists(base, stack, light, overlay, pose,
                        ItemRenderer.getFoilBufferDirect(buffers, type, true, stack.hasFoil()));
            }
        }

        var last = pose.last();

        // The screen's face, one lift over the body.
        var face = buffers.getBuffer(
                RenderType.text(SCREEN));
        // Drawn at SCREEN_Z + LIFT = 0.5156 + 0.0015. v runs from 1 at the bottom to 0 at the top,
        // so the texture stands upright.
        quad(face, last, SCREEN_X0, SCREEN_Y0, SCREEN_X1, SCREEN_Y1, 0.51710004f, 0, 1, 1, 0, 0xFFFFFFFF);

        // Views other than first person show only the body and the bare face.
        if (!context.firstPerson()) {
            return;
        }

        // Live only in the hand.
        signs(buffers.getBuffer(RenderType.text(SIGN)), last);
        reach(pose, buffers);
    }

    /** The contact reach, written centred on the reading strip. */
    private static void reach(PoseStack pose, MultiBufferSource buffers) {
        var font = Minecraft.getInstance().font;
        var digits = String.valueOf(DetectorHand.reach());
        var scale = 0.0012235726f;

        pose.pushPose();
        // x centres the digits on 0.55612, the strip's midpoint: (0.51718 + 0.59506) / 2. y starts
        // 3.5 font units above its midpoint, 0.406715, and the text runs downward from there.
        pose.translate(
                0.55612004f - font.width(digits) * scale / 2, 0.406715f + 3.5f * scale, 0.51860005f);
        // The negative Y turns the font's downward y into the model's upward y.
        pose.scale(scale, -scale, scale);
        font.drawInBatch(digits, 0, 0, READING_COLOUR, false, pose.last().pose(), buffers,
                Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /**
     * The nearby signs, placed on the display around its centre by their
     * offset from the player. Marks that would cross the display's edge are
     * left out; the aim reticle is drawn at the centre last.
     */
    private static void signs(VertexConsumer consumer, PoseStack.Pose pose) {
        var client = Minecraft.getInstance();
        var player = client.player;
        if (player == null) {
            return;
        }

        var partial = client.getTimer().getGameTimeDeltaPartialTick(true);
        var me = player.getPosition(partial);
        var yaw = player.getViewYRot(partial);
        // The display's centre and half-width, and the height the marks sit at.
        float midX = 0.49122f;
        // midY = (GRID_Y0 + GRID_Y1) / 2 = 0.53704, and midX is likewise (0.39517 + 0.58727) / 2.
        float midY = 0.53704f;
        // span = (GRID_X1 − GRID_X0) / 2, so a screen offset of ±1 lands exactly on the grid's
        // edge.
        float span = 0.09605001f;
        // SCREEN_Z + 2 × LIFT, one lift over the face. The reticle goes one lift higher still, so
        // it covers any mark at the centre.
        float z = 0.51860005f;

        for (var sign : LifeSignsView.fresh()) {
            if (!DetectorHand.shows(sign.kind())) {
                continue;
            }

            // Entities the client knows are read live from the level.
            double dx = sign.dx();
            double dz = sign.dz();
            // When the level has no entity for this id, the offset received with the sign is used
            // instead.
            var living = player.level().getEntity(sign.id());
            if (living != null) {
                var at = living.getPosition(partial);
                dx = at.x - me.x;
                dz = at.z - me.z;
            }

            double[] onScreen = LifeSigns.onScreen(dx, dz, yaw, DetectorHand.reach());
            float x = midX + (float) onScreen[0] * span;
            float y = midY + (float) onScreen[1] * span;

            float size = MARK * LifeSignMarks.size(sign.kind());
            // The whole mark must fit. A full mark (half 0.0075) is dropped once its centre goes
            // beyond about ±0.922 of span.
            if (x - size < GRID_X0 || x + size > GRID_X1 || y - size < GRID_Y0 || y + size > GRID_Y1) {
                continue;
            }

            int tint = LifeSignMarks.colour(sign.kind());
            // Hostiles use the square cell; every other kind uses the dot.
            mark(consumer, pose, x, y, z, size, LifeSignMarks.square(sign.kind()) ? SQUARE : DOT, tint, false);
            if (sign.apart()) {
                // A triangle beside the mark, in the mark's colour; a sign below flies it point-down.
                mark(consumer, pose, x + size * 1.7f, y, z, size * 0.7f, TRIANGLE, tint, sign.y() < 0);
            }
        }

        // The aim reticle at the display's centre.
        mark(consumer, pose, midX, midY, z + LIFT, 0.009749999f, ARROW, LifeSignMarks.YOU, false);
    }

    /** One atlas cell, centred on (x, y). */
    private static void mark(
            VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, float half,
            int cell, int tint, boolean flipV) {

        // The atlas is four cells side by side, each a quarter of the width. ARROW (cell 2) spans
        // u 0.5 to 0.75.
        var left = cell * 0.25f;
        // flipV swaps v so the cell is drawn upside down.
        quad(consumer, pose, x - half, y - half, x + half, y + half, z, left, left + 0.25f, flipV ? 0 : 1,
                flipV ? 1 : 0, tint);
    }

    private static void quad(
            VertexConsumer consumer, PoseStack.Pose pose, float x0, float y0, float x1, float y1, float z, float u0,
            float u1, float v0, float v1, int argb) {
        // Full bright, so the screen reads the same in darkness.
        int full = LightTexture.FULL_BRIGHT;
        consumer.addVertex(pose, x0, y0, z).setColor(argb).setUv(u0, v0).setLight(full);
        consumer.addVertex(pose, x1, y0, z).setColor(argb).setUv(u1, v0).setLight(full);
        consumer.addVertex(pose, x1, y1, z).setColor(argb).setUv(u1, v1).setLight(full);
        consumer.addVertex(pose, x0, y1, z).setColor(argb).setUv(u0, v1).setLight(full);
    }
}
