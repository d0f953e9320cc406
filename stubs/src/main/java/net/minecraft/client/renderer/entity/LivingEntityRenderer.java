// Part of the stand-in for the game.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, poseStack, buffer, packedLight)).isCanceled())
            return;
        poseStack.pushPose();
        model.attackTime = entity.oAttackAnim + (entity.attackAnim - entity.oAttackAnim) * partialTick;
        model.riding = entity.isPassenger();
        model.young = entity.isBaby();
        float bodyRot = rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = rotLerp(partialTick, entity.yHeadRotO, entity.getYHeadRot());
        float netHeadYaw = headRot - bodyRot;
        float headPitch = entity.xRotO + (entity.getXRot() - entity.xRotO) * partialTick;
        float ageInTicks = entity.tickCount + partialTick;
        // Only body yaw is applied here, and Minecraft's setupRotations, which also tips over
        // dying and sleeping entities, is not called.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, poseStack, partialTick);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        // Both stay at zero, unlike Minecraft, which reads them from the walk animation, so mobs
        // render without moving their legs.
        float limbSwingAmount = 0.0F, limbSwing = 0.0F;
        model.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        model.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        boolean visible = !entity.isInvisible();
        // Translucent and glowing are always false, unlike Minecraft, which sets them from
        // visibility to the player and from glow state, so an invisible entity draws no body here.
        RenderType type = getRenderType(entity, visible, false, false);
        if (type != null) {
            int overlay = getOverlayCoords(entity, getWhiteOverlayProgress(entity, partialTick));
            model.renderToBuffer(poseStack, buffer.getBuffer(type), packedLight, overlay, visible ? -1 : 0x26FFFFFF);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers)
                layer.render(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, poseStack, buffer, packedLight));
    }

    private static float rotLerp(float delta, float start, float end) {
        float difference = end - start;
        while (difference < -180.0F) difference += 360.0F;
        while (difference >= 180.0F) difference -= 360.0F;
        return start + delta * difference;
    }

    protected RenderType getRenderType(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        if (translucent) return RenderType.entityTranslucent(getTextureLocation(entity));
        if (bodyVisible) return model.renderType(getTextureLocation(entity));
        return glowing ? RenderType.entityTranslucentCull(getTextureLocation(entity)) : null;
    }

    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress), OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
    }

    protected float getWhiteOverlayProgress(T entity, float partialTick) {
        return 0.0F;
    }

    protected void scale(T entity, PoseStack poseStack, float partialTick) {
    }
}
