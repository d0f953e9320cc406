// Part of the stand-in for the game.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        // Adds no armor, held-item, cape or other layers, unlike Minecraft's constructor.
        super(context, new PlayerModel<>(context.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
    }

    @Override
    public void render(AbstractClientPlayer entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(entity, this, partialTick, poseStack, buffer, packedLight)).isCanceled())
            return;
        // Minecraft calls setModelProperties first to set arm poses and part visibility, and this
        // stub does not.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(entity, this, partialTick, poseStack, buffer, packedLight));
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer entity) {
        return entity.getSkin().texture();
    }
}
