package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.blockentity.NaquadahGeneratorConnectorBlockEntity;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Draws the connector's cable arms: one arm model, built pointing up, turned onto every face the
 * block entity reports as grown ({@link NaquadahGeneratorConnectorBlockEntity#arms()}).
 */
public final class NaquadahGeneratorConnectorRenderer
        implements BlockEntityRenderer<NaquadahGeneratorConnectorBlockEntity> {

    public static final ModelResourceLocation ARM_MODEL = ModelResourceLocation.standalone(
            Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "block/naquadah_generator_connector_arm")));

    /** Every standalone model of the connector. */
    public static final List<ModelResourceLocation> MODELS = List.of(ARM_MODEL);

    public NaquadahGeneratorConnectorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(NaquadahGeneratorConnectorBlockEntity connector, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        var level = connector.getLevel();
        if (level == null) {
            return;
        }
        boolean[] arms = connector.arms();
        BakedModel arm = Minecraft.getInstance().getModelManager().getModel(ARM_MODEL);
        VertexConsumer consumer = buffers.getBuffer(RenderType.solid());
        int[] lights = {packedLight, packedLight, packedLight, packedLight};
        for (Direction side : Direction.values()) {
            if (!arms[side.get3DDataValue()]) {
                continue;
            }
            poseStack.pushPose();
            // Turned about the block's centre, so the arm leaves through the middle of that face.
            poseStack.translate(0.5, 0.5, 0.5);
            poseStack.mulPose(side.getRotation());
            poseStack.translate(-0.5, -0.5, -0.5);
            // Faces are shaded by the world direction they end up facing.
            for (var quad : arm.getQuads(null, null, RandomSource.create(42L))) {
                float shade = quad.isShade() ? level.getShade(turned(quad.getDirection(), side), true) : 1f;
                ObjMaterialRenderer.drawQuad(poseStack.last(), consumer, quad,
                        new float[] {shade, shade, shade, shade}, lights, packedOverlay);
            }
            poseStack.popPose();
        }
    }

    /** Where a model face pointing {@code direction} ends up once the up-pointing arm faces {@code side}. */
    private static Direction turned(Direction direction, Direction side) {
        var normal = direction.step();
        normal.rotate(side.getRotation());
        return Direction.getNearest(normal.x(), normal.y(), normal.z());
    }
}
