/*
 * Draws a formed reactor controller's fuel as a lit, textured column beside the block, and draws
 * nothing when unformed or empty. render checks the block state and fuel share, then turns the
 * pose to the block's facing and picks a grey tint from heat. It hands off to column, which stacks
 * one-block slices of four walls and caps them with a lid. side and vertex emit the quads at full
 * brightness.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.block.NaquadahReactorBlock;
import io.github.branelia.lantea.blockentity.NaquadahReactorControllerBlockEntity;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Renders the formed reactor's fuel as a glowing liquid column whose height follows
 * the fuel share and whose brightness follows the heat.
 */
public final class NaquadahReactorRenderer
        implements BlockEntityRenderer<NaquadahReactorControllerBlockEntity> {

    /** Extra models to register; empty, the column is drawn procedurally. */
    public static final List<ModelResourceLocation> MODELS = List.of();

    /**
     * requireNonNull fails at class load if the location cannot be built, instead of failing later
     * during drawing.
     */
    private static final ResourceLocation LIQUID = Objects.requireNonNull(
            ResourceLocation.tryBuild("lantea", "block/naquadah_reactor/liquid"));

    /** The column's centre, half width, base height and full height, in block units. */
    private static final double CENTRE_X = 0.5, CENTRE_Z = 1.5;
    /**
     * The full width of 0.625 equals the 0.1875 to 0.8125 strip of the sprite that column samples,
     * so texels keep their size.
     */
    private static final double HALF = 0.3125D;
    private static final double BOTTOM = 1.02D;
    private static final double HEIGHT = 1.96D;
    /** Smallest fill drawn while any fuel is present. */
    private static final float MIN_SHARE = 2.0F / 64.0F;

    /**
     * The renderer holds no state, so the context is not used.
     */
    public NaquadahReactorRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public AABB getRenderBoundingBox(final NaquadahReactorControllerBlockEntity be) {
        // The column reaches at most 1.02 + 1.96 = 2.98 above the controller, which stays inside
        // this 4-block-high box.
        return new AABB(be.getBlockPos()).inflate(3.0D, 0.0D, 3.0D).expandTowards(0.0D, 4.0D, 0.0D);
    }

    @Override
    public boolean shouldRenderOffScreen(final NaquadahReactorControllerBlockEntity be) {
        // Keeps drawing while the controller block is off screen but the column beside it is still
        // visible.
        return true;
    }

    @Override
    public void render(final NaquadahReactorControllerBlockEntity be, final float partialTick,
            final PoseStack pose, final MultiBufferSource buffer, final int light, final int overlay) {
        final BlockState state = be.getBlockState();
        // hasProperty guards getValue, which throws on a state without FORMED.
        if (!state.hasProperty(NaquadahReactorBlock.FORMED) || !state.getValue(NaquadahReactorBlock.FORMED)) {
            return;
        }
        final float share = be.fuelShare();
        if (share <= 0.0F) {
            return;
        }
        final Direction facing = state.getValue(NaquadahReactorBlock.FACING);
        pose.pushPose();
        // Rotating about the block centre moves the offset column (z 1.5) around with the facing.
        pose.translate(0.5D, 0.0D, 0.5D);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot() + 180.0F));
        pose.translate(-0.5D, 0.0D, -0.5D);
        // Heat 0 gives 0.55 and heat 100 gives 1.0; at 50 percent heat the strength is 0.775.
        final float strength = 0.55F + 0.45F * be.heatPercent() / 100.0F;
        final VertexConsumer vertices = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Raising the share to MIN_SHARE keeps a trace of fuel visible: 2/64 gives a top at 1.02 +
        // 0.06125 = 1.08125.
        column(pose, vertices, Math.max(share, MIN_SHARE), strength);
        pose.popPose();
    }

    /** The liquid column: four sides built one block-high slice at a time, then a lid. */
    private static void column(final PoseStack pose, final VertexConsumer vertices, final float share, final float strength) {
        final TextureAtlasSprite side = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(LIQUID);
        final PoseStack.Pose last = pose.last();
        final float minX = (float) (CENTRE_X - HALF), maxX = (float) (CENTRE_X + HALF);
        final float minZ = (float) (CENTRE_Z - HALF), maxZ = (float) (CENTRE_Z + HALF);
        final float u0 = side.getU(0.1875F), u1 = side.getU(0.8125F);
        // A full share gives top 2.98, which the loop draws as slices 1.02 to 2.02 and 2.02 to
        // 2.98.
        final double top = BOTTOM + HEIGHT * share;
        // The small margin stops float error from adding an almost zero-height slice.
        for (double y = BOTTOM; y < top - 1.0e-4D; y += 1.0D) {
            final float y0 = (float) y;
            final float y1 = (float) Math.min(top, y + 1.0D);
            // V runs up from the sprite's bottom edge by the slice height, so a short slice shows
            // the lower part of the texture and is not stretched.
            final float vBot = side.getV(1.0F), vTop = side.getV(1.0F - (y1 - y0));
            // The four sides face -z, +z, -x and +x, each with its outward normal.
            side(vertices, last, minX, minZ, maxX, minZ, y0, y1, u0, u1, vBot, vTop, strength, 0.0F, -1.0F);
            side(vertices, last, maxX, maxZ, minX, maxZ, y0, y1, u0, u1, vBot, vTop, strength, 0.0F, 1.0F);
            side(vertices, last, minX, maxZ, minX, minZ, y0, y1, u0, u1, vBot, vTop, strength, -1.0F, 0.0F);
            side(vertices, last, maxX, minZ, maxX, maxZ, y0, y1, u0, u1, vBot, vTop, strength, 1.0F, 0.0F);
        }
        // the lid is drawn a little brighter than the sides
        final float lift = Math.min(1.0F, strength * 1.25F);
        // The lid sits at the column's top and uses the same centre strip in V as in U. Its
        // brightness is capped at 1, so any strength of 0.8 or more gives a full-white lid.
        final float topY = (float) top;
        final float v0 = side.getV(0.1875F), v1 = side.getV(0.8125F);
        vertex(vertices, last, minX, topY, minZ, u0, v0, lift, 0.0F, 1.0F, 0.0F);
        vertex(vertices, last, minX, topY, maxZ, u0, v1, lift, 0.0F, 1.0F, 0.0F);
        vertex(vertices, last, maxX, topY, maxZ, u1, v1, lift, 0.0F, 1.0F, 0.0F);
        vertex(vertices, last, maxX, topY, minZ, u1, v0, lift, 0.0F, 1.0F, 0.0F);
    }

    private static void side(final VertexConsumer vertices, final PoseStack.Pose pose,
            final float x0, final float z0, final float x1, final float z1,
            final float y0, final float y1, final float u0, final float u1, final float vBot, final float vTop,
            final float strength, final float normalX, final float normalZ) {
        // Corners run bottom, top, top, bottom from (x0, z0) to (x1, z1).
        vertex(vertices, pose, x0, y0, z0, u0, vBot, strength, normalX, 0.0F, normalZ);
        vertex(vertices, pose, x0, y1, z0, u0, vTop, strength, normalX, 0.0F, normalZ);
        vertex(vertices, pose, x1, y1, z1, u1, vTop, strength, normalX, 0.0F, normalZ);
        vertex(vertices, pose, x1, y0, z1, u1, vBot, strength, normalX, 0.0F, normalZ);
    }

    private static void vertex(final VertexConsumer vertices, final PoseStack.Pose pose,
            final float x, final float y, final float z, final float u, final float v, final float strength,
            final float normalX, final float normalY, final float normalZ) {
        // Strength tints all three colour channels equally, keeping the texture's hue, and alpha
        // stays opaque.
        vertices.addVertex(pose, x, y, z)
                .setColor(strength, strength, strength, 1.0F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)   // full brightness
                .setNormal(pose, normalX, normalY, normalZ);
    }
}
