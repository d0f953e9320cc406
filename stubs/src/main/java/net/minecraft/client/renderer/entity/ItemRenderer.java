// Part of the stand-in for the game.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class ItemRenderer {
    private final Minecraft minecraft;
    private final TextureManager textureManager;
    private final ModelManager modelManager;
    private final BlockEntityWithoutLevelRenderer blockEntityRenderer;

    public ItemRenderer(Minecraft minecraft, TextureManager textureManager, ModelManager modelManager) {
        this.minecraft = minecraft;
        this.textureManager = textureManager;
        this.modelManager = modelManager;
        this.blockEntityRenderer = new BlockEntityWithoutLevelRenderer(null, null);
    }

    public BlockEntityWithoutLevelRenderer getBlockEntityRenderer() {
        return blockEntityRenderer;
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        BakedModel model = modelManager.getModel(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        // Returns whatever resolve gives, null included, where Minecraft falls back to the missing
        // model; the trident and spyglass hand models that Minecraft swaps in are not used either.
        return model.getOverrides().resolve(model, stack, level instanceof net.minecraft.client.multiplayer.ClientLevel client ? client : null, entity, seed);
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
            PoseStack poseStack, MultiBufferSource bufferSource, Level level, int seed) {
        renderStatic(null, stack, displayContext, false, poseStack, bufferSource, level, packedLight, packedOverlay, seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
            PoseStack poseStack, MultiBufferSource bufferSource, Level level, int packedLight, int packedOverlay, int seed) {
        if (stack.isEmpty()) return;
        render(stack, displayContext, leftHand, poseStack, bufferSource, packedLight, packedOverlay, getModel(stack, level, entity, seed));
    }

    public void render(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay, BakedModel model) {
        if (stack.isEmpty()) return;
        poseStack.pushPose();
        model = ClientHooks.handleCameraTransforms(poseStack, model, displayContext, leftHand);
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        if (model.isCustomRenderer()) {
            IClientItemExtensions.of(stack).getCustomRenderer().renderByItem(stack, displayContext, poseStack, bufferSource,
                    packedLight, packedOverlay);
        } else {
            for (BakedModel pass : model.getRenderPasses(stack, true)) {
                for (RenderType type : pass.getRenderTypes(stack, true)) {
                    renderModelLists(pass, stack, packedLight, packedOverlay, poseStack,
                            getFoilBufferDirect(bufferSource, type, true, stack.hasFoil()));
                }
            }
        }
        poseStack.popPose();
    }

    public void renderModelLists(BakedModel model, ItemStack stack, int packedLight, int packedOverlay, PoseStack poseStack,
            VertexConsumer buffer) {
        for (Direction direction : Direction.values())
            renderQuadList(poseStack, buffer, model.getQuads(null, direction, RandomSource.create(42L)), stack, packedLight, packedOverlay);
        renderQuadList(poseStack, buffer, model.getQuads(null, null, RandomSource.create(42L)), stack, packedLight, packedOverlay);
    }

    public void renderQuadList(PoseStack poseStack, VertexConsumer buffer, List<BakedQuad> quads, ItemStack stack,
            int packedLight, int packedOverlay) {
        PoseStack.Pose pose = poseStack.last();
        for (BakedQuad quad : quads) {
            int color = -1;
            if (!stack.isEmpty() && quad.isTinted()) color = minecraft.getItemColors().getColor(stack, quad.getTintIndex());
            float alpha = (color >> 24 & 0xFF) / 255.0F, red = (color >> 16 & 0xFF) / 255.0F;
            float green = (color >> 8 & 0xFF) / 255.0F, blue = (color & 0xFF) / 255.0F;
            buffer.putBulkData(pose, quad, red, green, blue, alpha, packedLight, packedOverlay, true);
        }
    }

    /**
     * Ignores both flags and adds no glint, unlike Minecraft, which layers a glint buffer over the
     * item buffer when withGlint is set.
     */
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource bufferSource, RenderType renderType,
            boolean noEntity, boolean withGlint) {
        return bufferSource.getBuffer(renderType);
    }

    public static VertexConsumer getFoilBuffer(MultiBufferSource bufferSource, RenderType renderType, boolean isItem,
            boolean glint) {
        // Ignores the glint flag as well, while Minecraft adds a glint buffer when it is set.
        return bufferSource.getBuffer(renderType);
    }
}
