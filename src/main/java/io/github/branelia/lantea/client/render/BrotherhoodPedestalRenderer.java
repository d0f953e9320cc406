package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.block.BrotherhoodPedestalBlock;
import io.github.branelia.lantea.blockentity.BrotherhoodPedestalBlockEntity;
import io.github.branelia.lantea.core.brotherhood.BrotherhoodTrial;
import io.github.branelia.lantea.core.brotherhood.PedestalPlan;
import io.github.branelia.lantea.item.BrotherhoodTileItem;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

/**
 * Draws the pedestal's tilted plate: the tiles on their seats, the seats pressing down and their
 * inlays lighting as the trial judges the lines through the centre, and the stone hands that rise
 * out of the print strips and close on the tester's wrists.
 */
public class BrotherhoodPedestalRenderer implements BlockEntityRenderer<BrotherhoodPedestalBlockEntity> {

    /** One stone hand, modelled for the left print strip, its wrist at the origin. */
    public static final ModelResourceLocation HAND = ModelResourceLocation.standalone(ResourceLocation
            .fromNamespaceAndPath("lantea", "block/brotherhood_pedestal_hand"));

    public static final List<ModelResourceLocation> MODELS = List.of(HAND);

    /** Marks a time that has not happened, as the block entity keeps it. */
    private static final long NEVER = Long.MIN_VALUE;

    /** Scale of a tile lying on its seat. */
    private static final float TILE_SCALE = 0.22F;
    /** How far the hands sit below the plate when down, in block units. */
    private static final float HAND_DROP = 0.25F;
    /** How far a hand turns in toward the wrist when it grips, in degrees. */
    private static final float HAND_GRIP = 35.0F;

    /** Inlay and line colours: lit, and gone dull after a failing line. */
    private static final int LIT = 0xFFE8D27A;
    private static final int DULL = 0xFF5A4636;
    /** Half the side of an inlay around a seat, and half the width of a line's strip. */
    private static final float INLAY_HALF = 0.12F;
    private static final float LINE_HALF = 0.012F;

    private final ItemRenderer items;

    public BrotherhoodPedestalRenderer(BlockEntityRendererProvider.Context context) {
        items = context.getItemRenderer();
    }

    @Override
    public void render(BrotherhoodPedestalBlockEntity pedestal, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (pedestal.getLevel() == null) {
            return;
        }
        long time = pedestal.getLevel().getGameTime();
        Direction facing = pedestal.getBlockState().getValue(BrotherhoodPedestalBlock.FACING);
        int[] laid = pedestal.tiles();
        // Ticks since the trial armed, or NaN when no trial is showing.
        float since = judged(pedestal, time, partialTick);

        pose.pushPose();
        // The block's own frame, the same one BrotherhoodPedestalBlock.onTop works in: x runs to
        // the right of FACING and z back toward the player.
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        pose.translate(-0.5, 0.0, -0.5);
        // The plate's frame: the plate tilts about the pivot line, and in this frame it lies flat
        // at height TOP with u along x and v along z.
        pose.translate(0.0, PedestalPlan.PIVOT_Y, 0.5);
        pose.mulPose(Axis.XP.rotationDegrees((float) PedestalPlan.TILT));
        pose.translate(0.0, -PedestalPlan.PIVOT_Y, -0.5);

        for (int seat = 0; seat < 9; seat++) {
            float down = pressed(pedestal, seat, time, partialTick);
            if (!Float.isNaN(since)) {
                down = Math.max(down, BrotherhoodTrial.sunk(laid, seat, since));
            }
            float y = (float) PedestalPlan.TOP - BrotherhoodTrial.DEPTH * down;
            if (!Float.isNaN(since)) {
                int inlay = BrotherhoodTrial.inlay(laid, seat, since);
                if (inlay != BrotherhoodTrial.INLAY_OFF) {
                    inlay(pose.last(), buffers, seat, y + 0.001F, inlay == BrotherhoodTrial.INLAY_LIT ? LIT : DULL,
                            inlay == BrotherhoodTrial.INLAY_LIT ? LightTexture.FULL_BRIGHT : light);
                }
            }
            if (laid[seat] != 0) {
                tile(pedestal, laid[seat], seat, y, pose, buffers, light);
            }
        }
        if (!Float.isNaN(since)) {
            // A line showing is drawn as a lit strip from seat to seat, over the tiles.
            for (int line = 0; line < BrotherhoodTrial.LINE_COUNT; line++) {
                if (BrotherhoodTrial.shows(laid, line, since)) {
                    int[] seats = BrotherhoodTrial.line(line);
                    strip(pose.last(), buffers, seats[0], seats[2], (float) PedestalPlan.TOP + 0.012F);
                }
            }
        }
        hands(pedestal, time, partialTick, pose, buffers, light, overlay);
        pose.popPose();
    }

    /**
     * Ticks since the trial armed, that is CLOSE ticks after the first touch, while it is judged
     * and until the pedestal opens again; NaN otherwise. After the verdict the time stays at the
     * verdict, so the plate keeps showing how it ended.
     */
    private static float judged(BrotherhoodPedestalBlockEntity pedestal, long time, float partialTick) {
        long touched = pedestal.touchedAt();
        // No trial, or one given up before the pedestal closed.
        if (touched == NEVER || pedestal.letGoAt() != NEVER) {
            return Float.NaN;
        }
        long ended = pedestal.endedAt();
        if (ended != NEVER && time - ended > BrotherhoodTrial.shutFor(pedestal.passed())) {
            return Float.NaN;
        }
        // Times are subtracted as longs first, so the float keeps its precision late in a world.
        float since = ended != NEVER && time >= ended
                ? ended - touched - BrotherhoodTrial.CLOSE
                : time - touched - BrotherhoodTrial.CLOSE + partialTick;
        return since < 0 ? Float.NaN : since;
    }

    /** How far a seat is pressed by a tile just laid: down and back up over PRESS ticks. */
    private static float pressed(BrotherhoodPedestalBlockEntity pedestal, int seat, long time, float partialTick) {
        long at = pedestal.pressedAt(seat);
        // A seat never pressed keeps 0, which is long past.
        float k = (time - at + partialTick) / BrotherhoodTrial.PRESS;
        return k < 0 || k >= 1 ? 0 : (float) Math.sin(Math.PI * k);
    }

    /** A tile lying flat on its seat, its number read from the player's side. */
    private void tile(BrotherhoodPedestalBlockEntity pedestal, int number, int seat, float y, PoseStack pose,
                      MultiBufferSource buffers, int light) {
        pose.pushPose();
        pose.translate(PedestalPlan.seatU(seat), y, PedestalPlan.seatV(seat));
        // Laid face up: the item's face turned from +Z to +Y. The half turn undoes the one in the
        // fixed display, as an item frame does.
        pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        pose.scale(TILE_SCALE, TILE_SCALE, TILE_SCALE);
        // The item's random seed comes from the block position, so each pedestal draws the same
        // way every frame.
        items.renderStatic(BrotherhoodTileItem.of(LanteaItems.BROTHERHOOD_TILE.get(), number),
                ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY, pose, buffers, pedestal.getLevel(),
                (int) pedestal.getBlockPos().asLong() + seat);
        pose.popPose();
    }

    /** The inlay around a seat, a square just above the seat's surface. */
    private static void inlay(PoseStack.Pose pose, MultiBufferSource buffers, int seat, float y, int colour,
                              int light) {
        VertexConsumer out = buffers.getBuffer(RenderType.text(MuralDrawing.INK));
        float u = (float) PedestalPlan.seatU(seat);
        float v = (float) PedestalPlan.seatV(seat);
        flat(out, pose, u - INLAY_HALF, v - INLAY_HALF, u + INLAY_HALF, v - INLAY_HALF,
                u + INLAY_HALF, v + INLAY_HALF, u - INLAY_HALF, v + INLAY_HALF, y, colour, light);
    }

    /** A lit strip from the centre of one seat to the centre of another. */
    private static void strip(PoseStack.Pose pose, MultiBufferSource buffers, int from, int to, float y) {
        VertexConsumer out = buffers.getBuffer(RenderType.text(MuralDrawing.INK));
        float u0 = (float) PedestalPlan.seatU(from), v0 = (float) PedestalPlan.seatV(from);
        float u1 = (float) PedestalPlan.seatU(to), v1 = (float) PedestalPlan.seatV(to);
        float du = u1 - u0, dv = v1 - v0;
        float length = (float) Math.sqrt(du * du + dv * dv);
        // The side offset is the direction turned a quarter, scaled to half the strip's width.
        float pu = -dv / length * LINE_HALF, pv = du / length * LINE_HALF;
        flat(out, pose, u0 - pu, v0 - pv, u1 - pu, v1 - pv, u1 + pu, v1 + pv, u0 + pu, v0 + pv, y, LIT,
                LightTexture.FULL_BRIGHT);
    }

    /** A flat quad on the plate at height {@code y}, facing up. */
    private static void flat(VertexConsumer out, PoseStack.Pose pose, float u0, float v0, float u1, float v1,
                             float u2, float v2, float u3, float v3, float y, int colour, int light) {
        // Corners are given clockwise seen from above, and emitted in the reverse order so the
        // quad faces up.
        out.addVertex(pose, u3, y, v3).setColor(colour).setUv(0, 1).setLight(light);
        out.addVertex(pose, u2, y, v2).setColor(colour).setUv(1, 1).setLight(light);
        out.addVertex(pose, u1, y, v1).setColor(colour).setUv(1, 0).setLight(light);
        out.addVertex(pose, u0, y, v0).setColor(colour).setUv(0, 0).setLight(light);
    }

    /**
     * The two hands at the print strips. They rise while the tester holds on and close once the
     * pedestal is shut; after a pass they sink when it opens again, after a failure once the
     * punishment is over, and when the tester lets go at once.
     */
    private static void hands(BrotherhoodPedestalBlockEntity pedestal, long time, float partialTick, PoseStack pose,
                              MultiBufferSource buffers, int light, int overlay) {
        long touched = pedestal.touchedAt();
        if (touched == NEVER) {
            return;
        }
        // The hands hold still from the moment the trial stops, then sink over SINK ticks.
        long stopped = pedestal.letGoAt() != NEVER ? pedestal.letGoAt()
                : pedestal.endedAt() != NEVER ? pedestal.endedAt() + BrotherhoodTrial.shutFor(pedestal.passed())
                : NEVER;
        float held = stopped != NEVER && time >= stopped ? stopped - touched : time - touched + partialTick;
        float sink = stopped == NEVER || time < stopped ? 0
                : Math.min(1, (time - stopped + partialTick) / BrotherhoodTrial.SINK);
        float up = BrotherhoodTrial.rising(held) * (1 - sink);
        if (up <= 0) {
            return;
        }
        float grip = BrotherhoodTrial.grip(held) * (1 - sink);
        BakedModel hand = Minecraft.getInstance().getModelManager().getModel(HAND);
        RandomSource random = RandomSource.create(42L);
        VertexConsumer out = buffers.getBuffer(RenderType.solid());
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            pose.translate(0.5 + side * PedestalPlan.PRINT_OFF, PedestalPlan.TOP - HAND_DROP * (1 - up),
                    PedestalPlan.WRIST_V);
            // The right hand is the left one turned about; both turn in over the wrist as they
            // grip.
            pose.mulPose(Axis.YP.rotationDegrees(side > 0 ? 180.0F : 0.0F));
            pose.mulPose(Axis.ZP.rotationDegrees(HAND_GRIP * grip));
            for (BakedQuad quad : hand.getQuads(pedestal.getBlockState(), null, random)) {
                out.putBulkData(pose.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay);
            }
            pose.popPose();
        }
    }

    @Override
    public AABB getRenderBoundingBox(BrotherhoodPedestalBlockEntity pedestal) {
        // One block of margin: the hands reach past the print strips, beyond the block's sides.
        return new AABB(pedestal.getBlockPos()).inflate(1.0);
    }
}
