package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.block.AtlantisDoorBlock;
import io.github.branelia.lantea.blockentity.AtlantisDoorBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/// The Atlantean door, drawn as two leaves across a three-block opening that slide apart as
/// [io.github.branelia.lantea.blockentity.AtlantisDoorBlockEntity.apart] opens.
public class AtlantisDoorRenderer implements BlockEntityRenderer<AtlantisDoorBlockEntity> {

    // Texture sheet per door block, resolved once.
    private static final Map<net.minecraft.world.level.block.Block, ResourceLocation> SHEETS = new HashMap<>();
    // Texture sheet size in pixels.
    private static final float SW = 512f, SH = 256f;
    private static final float PX_PER_BLOCK = 64f; // sheet pixels per block
    private static final float LEAF = 3 / 32f; // half the leaf's thickness
    private static final float J = 0.5f;
    private static final float LEAF_HEIGHT = 3.25f; // the leaf's height in blocks
    private static final float BRONZE_X = 256f; // x on the sheet where the edge texture starts

    public AtlantisDoorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(AtlantisDoorBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers, int light,
        int overlay) {
        Level level = be.getLevel();
        if (level == null || !(be.getBlockState().getBlock() instanceof AtlantisDoorBlock)) {
            return;
        }
        Direction f = be.getBlockState().getValue(AtlantisDoorBlock.FACING);
        AtlantisDoorBlock.Side hinge = be.getBlockState().getValue(AtlantisDoorBlock.SIDE);
        // The incoming light is replaced by the brightest light found around the door.
        light = light(level, be.getBlockPos(), f);
        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(sheet(
            be.getBlockState().getBlock())));
        // The leaf's plane along the depth axis, set by the hinge side. Each face sits LEAF either
        // side of it, so a leaf is 3/16 of a block thick.
        float stile = (float) hinge.leafMiddle();
        pose.pushPose();
        // Turn to the door's facing, with the origin at the left edge of its three-block width.
        pose.translate(0.5f, 0, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(-f.toYRot()));
        pose.translate(-1.5f, 0, 0);
        PoseStack.Pose last = pose.last();
        // At slide 0 the leaves meet at x = 1.5: the left one spans 0.5 to 1.5 and the right one
        // 1.5 to 2.5. At slide 1 each leaf is half clipped, spanning 0 to 0.5 and 2.5 to 3.
        float slide = be.apart(pt);
        leaf(solid, last, light, 0.5f - slide, false, stile); //  left leaf, clipped at x = 0
        leaf(solid, last, light, 1.5f + slide, true, stile); //  right leaf, clipped at x = 3
        pose.popPose();
    }

    /// The door's texture, named after its block's registry path.
    private static ResourceLocation sheet(Block block) {
        // Throws if the built location is invalid. A block with path p resolves to
        // lantea:textures/entity/p.png.
        return SHEETS.computeIfAbsent(block, b -> Objects.requireNonNull(
            ResourceLocation.tryBuild("lantea", "textures/entity/" + BuiltInRegistries.BLOCK.getKey(b)
                .getPath() + ".png")));
    }

    /// One leaf, one block wide starting at `west`, clipped to the opening (0 to 3).
    private static void leaf(VertexConsumer out, PoseStack.Pose pose, int light, float west, boolean mirrored, float stile) {
        // For example, west = -0.3 gives u0 = 0 and u1 = 0.7.
        float u0 = Math.max(west, 0f), u1 = Math.min(west + 1, 3f);
        // The leaf lies entirely outside 0 to 3, so it has no width left to draw.
        if (u1 - u0 < 1e-4f) {
            return; // nothing left to draw
        }
        // Sheet x 192 to 256 covers the leaf's one block at PX_PER_BLOCK = 64 px. With mirrored set
        // the texture is mirrored. For west = -0.3 unmirrored, tA = 192 + 0.3 × 64 = 211.2 and tB = 256.
        float tA = mirrored ? 192 + (1 - (u0 - west)) * PX_PER_BLOCK : 192 + (u0 - west) * PX_PER_BLOCK;
        float tB = mirrored ? 192 + (1 - (u1 - west)) * PX_PER_BLOCK : 192 + (u1 - west) * PX_PER_BLOCK;
        // Front and back faces.
        faceUv(out, pose, light, u0, u1, 0, LEAF_HEIGHT, stile + LEAF, tA, tB, BRONZE_X, 48f, 1);
        // The back face shares the front's texture but has its normal reversed. Sheet y runs from
        // 256 at the bottom to 48 at the top, which is 208 px, or LEAF_HEIGHT × PX_PER_BLOCK.
        faceUv(out, pose, light, u0, u1, 0, LEAF_HEIGHT, stile - LEAF, tA, tB, BRONZE_X, 48f, -1);
        // The leaf's inner edge, drawn while it stands inside the opening.
        float edgeU = mirrored ? west : west + 1;
        // At slide 1 the edge reaches 0.5 or 2.5 and stops being drawn. The small margins keep
        // that boundary case out.
        if (edgeU > 0.5001f && edgeU < 2.4999f) {
            // The point order sets the side normal. It faces +x for the left leaf and -x for the
            // mirrored right leaf.
            float[][] edge = mirrored ? new float[][] {{edgeU, LEAF_HEIGHT}, {edgeU, 0f}} : new float[][] {{edgeU, 0f}, {edgeU, LEAF_HEIGHT}};
            sides(out, pose, light, edge, stile - LEAF, stile + LEAF, BRONZE_X);
        }
    }

    // One flat face from (u0, v0) to (u1, v1) at depth d, with sheet x from aS to bS and sheet y from aT to bT.
    private static void faceUv(
        VertexConsumer out,
        PoseStack.Pose pose,
        int light,
        float u0,
        float u1,
        float v0,
        float v1,
        float d,
        float aS,
        float bS,
        float aT,
        float bT,
        float nz) {
        vertex(out, pose, u0, v0, d, aS / SW, aT / SH, light, 0, 0, nz);
        vertex(out, pose, u1, v0, d, bS / SW, aT / SH, light, 0, 0, nz);
        vertex(out, pose, u1, v1, d, bS / SW, bT / SH, light, 0, 0, nz);
        vertex(out, pose, u0, v1, d, aS / SW, bT / SH, light, 0, 0, nz);
    }

    // One quad per segment of the perimeter, spanning depth d1 to d2, textured from sheet x aSide.
    private static void sides(
        VertexConsumer out,
        PoseStack.Pose pose,
        int light,
        float[][] perimeter,
        float d1,
        float d2,
        float aSide) {
        // The leaf's thickness in sheet pixels: 2 × LEAF × 64 = 12.
        float thickness = (d2 - d1) * PX_PER_BLOCK;
        for (int i = 0, segments = perimeter.length - 1; i < segments; i++) {
            float u1 = perimeter[i][0], v1 = perimeter[i][1], u2 = perimeter[i + 1][0], v2 = perimeter[i + 1][1];
            float du = u2 - u1, dv = v2 - v1;
            float length = (float) Math.sqrt(du * du + dv * dv);
            if (length < 1e-5f) {
                continue; // duplicate points: degenerate normal
            }
            // The segment direction turned a quarter clockwise. (0, LEAF_HEIGHT) gives (1, 0).
            float nu = dv / length, nv = -du / length;
            // Capped at the sheet height so v never passes 1. A full LEAF_HEIGHT edge is 208 px.
            float sheetLength = Math.min(length * PX_PER_BLOCK, SH);
            float bSide = aSide + thickness;
            vertex(out, pose, u1, v1, d1, aSide / SW, 0, light, nu, nv, 0);
            vertex(out, pose, u2, v2, d1, aSide / SW, sheetLength / SH, light, nu, nv, 0);
            vertex(out, pose, u2, v2, d2, bSide / SW, sheetLength / SH, light, nu, nv, 0);
            vertex(out, pose, u1, v1, d2, bSide / SW, 0, light, nu, nv, 0);
        }
    }

    private static void vertex(
        VertexConsumer out,
        PoseStack.Pose pose,
        float x,
        float y,
        float z,
        float u,
        float v,
        int light,
        float nx,
        float ny,
        float nz) {
        out.addVertex(pose, x, y, z).setColor(1f, 1f, 1f, 1f).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(
            light).setNormal(pose, nx, ny, nz);
    }

    /// The brightest block and sky light around the door: its own block, the blocks on either side of it,
    /// and the blocks on either side two above.
    private static int light(Level level, BlockPos master, Direction f) {
        // Block and sky light are maximised separately, so each may come from a different
        // position.
        int block = 0, sky = 0;
        for (BlockPos read : new BlockPos[] {master, master.relative(f), master.relative(f.getOpposite()),
            master.above(2).relative(f), master.above(2).relative(f.getOpposite())}) {
            int p = LevelRenderer.getLightColor(level, read);
            block = Math.max(block, LightTexture.block(p));
            sky = Math.max(sky, LightTexture.sky(p));
        }
        return LightTexture.pack(block, sky);
    }

    // The door reaches past its own block.
    @Override
    public boolean shouldRenderOffScreen(AtlantisDoorBlockEntity be) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(AtlantisDoorBlockEntity be) {
        // The block entity decides how far the door reaches.
        return be.renderBox();
    }
}
