/*
 * Previews a whole gate while the player holds a stargate or gate-frame item and aims at a block.
 * Each frame, at the after-translucent-blocks stage, it builds the same placement context a real
 * use would build. It asks the frame item, or StargateWholeBuild for a stargate item, for a plan.
 * It draws the gate model translucent at the plan's controller, turned to the plan's facing. If
 * the plan is not clear, it then outlines each blocked cell in red lines.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.item.GateFrameItem;
import io.github.branelia.lantea.item.StargateItem;
import io.github.branelia.lantea.server.structure.StargateWholeBuild;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The complete-ring preview for the stargate and gate-frame items: with one in hand the ghost shows
 * the ring that would be built ({@link StargateWholeBuild#plan}), with the blocking cells outlined in red.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class WholeGateGhost {
    /**
     * 0xF000F0 is full block and sky light in packed form, so the ghost looks the same in dark and
     * bright places.
     */
    private static final int[] FULL_BRIGHT = {0xF000F0, 0xF000F0, 0xF000F0, 0xF000F0};
    /**
     * Per-vertex shade of 1 leaves the quads without directional shading.
     */
    private static final float[] UNSHADED = {1.0F, 1.0F, 1.0F, 1.0F};

    private WholeGateGhost() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawn after translucent blocks; the ghost and the outlines are each flushed in their own batch.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        // Nothing is shown for spectators or when the crosshair is not on a block.
        if (level == null || player == null || player.isSpectator()
                || !(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        InteractionHand hand = null;
        // InteractionHand.values() lists the main hand first, so it wins when both hands hold a
        // gate item.
        for (InteractionHand each : InteractionHand.values()) {
            if (player.getItemInHand(each).getItem() instanceof StargateItem
                    || player.getItemInHand(each).getItem() instanceof GateFrameItem) {
                hand = each;
                break;
            }
        }
        if (hand == null) {
            return;
        }
        ItemStack stack = player.getItemInHand(hand);
        BlockPlaceContext context = new BlockPlaceContext(player, hand, stack, hit);
        GateKind kind = stack.getItem() instanceof GateFrameItem frame
                ? frame.kind() : ((StargateItem) stack.getItem()).kind();
        StargateWholeBuild.Plan plan = stack.getItem() instanceof GateFrameItem frame
                ? frame.plan(level, context) : StargateWholeBuild.plan(level, context);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        BlockPos controller = plan.controller();
        poseStack.pushPose();
        // The pose stack here is camera-relative, so the controller's position has the camera
        // subtracted.
        poseStack.translate(controller.getX() - camera.x, controller.getY() - camera.y,
                controller.getZ() - camera.z);
        // Turning about the block's centre column, not its corner, keeps the model on its block
        // for every facing.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(GateMesh.yaw(plan.facing())));
        poseStack.translate(-0.5, 0.0, -0.5);
        VertexConsumer faint = new ReactorGhost.Faint(buffers.getBuffer(RenderType.translucent()));
        for (BakedQuad quad : StargateItemRenderer.quads(kind)) {
            ObjMaterialRenderer.drawQuad(poseStack.last(), faint, quad, UNSHADED, FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY);
        }
        poseStack.popPose();
        // The ghost's batch is flushed before the lines buffer is requested, so the two draw
        // separately.
        buffers.endBatch(RenderType.translucent());

        if (!plan.clear()) {
            poseStack.pushPose();
            poseStack.translate(-camera.x, -camera.y, -camera.z);
            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            for (BlockPos pos : plan.blocked()) {
                LevelRenderer.renderLineBox(poseStack, lines,
                        new AABB(pos).inflate(0.005), 1.0F, 0.25F, 0.2F, 1.0F);
            }
            poseStack.popPose();
            buffers.endBatch(RenderType.lines());
        }
    }
}
