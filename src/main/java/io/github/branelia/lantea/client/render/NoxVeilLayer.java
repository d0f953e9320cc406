package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.core.nox.Veil;
import io.github.branelia.lantea.entity.NoxEntity;
import io.github.branelia.lantea.entity.TownsfolkEntity;

import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.FastColor;

/**
 * Draws Nox while her veil is going or coming: legs, body, arms and head each at their own
 * visibility, translucent.
 *
 * <p>While shimmering, two faint copies are drawn offset to either side, trembling.
 */
public final class NoxVeilLayer extends RenderLayer<TownsfolkEntity, PlayerModel<TownsfolkEntity>> {
    /** Sideways offset of the copies at full shimmer, in blocks. */
    private static final float TREMBLE = 0.06F;
    /** How visible the copies are at full shimmer. */
    private static final float COPY = 0.28F;

    public NoxVeilLayer(RenderLayerParent<TownsfolkEntity, PlayerModel<TownsfolkEntity>> parent) {
        super(parent);
    }

    /** Her head's current visibility, which the props on her head follow. */
    static float headAlpha(NoxEntity nox, float partialTick) {
        return partAlpha(nox, Veil.Part.HEAD, partialTick);
    }

    /** A part's visibility for the current veil state, via the shared map in core. */
    static float partAlpha(NoxEntity nox, Veil.Part part, float partialTick) {
        // COMING feeds reversed progress into the same alpha curve, so appearing plays the
        // vanishing backwards.
        return switch (nox.veil()) {
            case SHOWN -> 1.0F;
            case GONE -> 0.0F;
            case GOING -> Veil.alpha(part, nox.veilProgress(partialTick));
            case COMING -> Veil.alpha(part, 1.0 - nox.veilProgress(partialTick));
        };
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, TownsfolkEntity person,
                       float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
        // Only the GOING and COMING transitions draw here; other states return immediately.
        if (!(person instanceof NoxEntity nox)
                || nox.veil() != Veil.State.GOING && nox.veil() != Veil.State.COMING) {
            return;
        }
        PlayerModel<TownsfolkEntity> model = getParentModel();
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucentCull(getTextureLocation(person)));
        int overlay = LivingEntityRenderer.getOverlayCoords(person, 0.0F);
        // Runs from 0 (fully shown) to 1 (fully gone) in both directions.
        double gone = nox.veil() == Veil.State.GOING ? nox.veilProgress(partialTick) : 1.0 - nox.veilProgress(partialTick);

        // The main figure is drawn at full weight and the copies at a fraction of it.
        drawBody(model, nox, pose, consumer, light, overlay, partialTick, 1.0F);

        float shimmer = Veil.shimmer(gone);
        if (shimmer > 0.05F) {
            for (float side : new float[]{1.0F, -1.0F}) {
                pose.pushPose();
                // Between 0.75 and 1.25. Each side has its own phase, so the copies tremble out of
                // step.
                float shake = 1.0F + 0.25F * (float) Math.sin((age + side * 3.0F) * 1.7F);
                // At full shimmer the copies sit 0.045–0.075 blocks to each side and 0.012 up or
                // down. The push and pop keep the offset from reaching later layers.
                pose.translate(side * TREMBLE * shimmer * shake, side * 0.012F * shimmer, 0.0F);
                // The copy weight of 0.28 × shimmer multiplies each part's own visibility.
                drawBody(model, nox, pose, consumer, light, overlay, partialTick, COPY * shimmer);
                pose.popPose();
            }
        }
    }

    /** Her body with each group at its own visibility, all scaled by the weight given. */
    private static void drawBody(PlayerModel<TownsfolkEntity> model, NoxEntity nox, PoseStack pose,
                                 VertexConsumer consumer, int light, int overlay, float partialTick, float weight) {

        draw(List.of(model.rightLeg, model.leftLeg, model.rightPants, model.leftPants),
                partAlpha(nox, Veil.Part.LEGS, partialTick) * weight, pose, consumer, light, overlay);
        draw(List.of(model.body, model.jacket), partAlpha(nox, Veil.Part.BODY, partialTick) * weight,
                pose, consumer, light, overlay);
        draw(List.of(model.rightArm, model.leftArm, model.rightSleeve, model.leftSleeve),
                partAlpha(nox, Veil.Part.ARMS, partialTick) * weight, pose, consumer, light, overlay);
        draw(List.of(model.head, model.hat), partAlpha(nox, Veil.Part.HEAD, partialTick) * weight,
                pose, consumer, light, overlay);
    }

    private static void draw(List<ModelPart> parts, float alpha, PoseStack pose,
                             VertexConsumer consumer, int light, int overlay) {
        // Nearly invisible groups are skipped rather than drawn at zero alpha.
        if (alpha <= 0.01F) {
            return;
        }
        int colour = FastColor.ARGB32.colorFromFloat(alpha, 1.0F, 1.0F, 1.0F);
        for (ModelPart part : parts) {
            part.render(pose, consumer, light, overlay, colour);
        }
    }
}
