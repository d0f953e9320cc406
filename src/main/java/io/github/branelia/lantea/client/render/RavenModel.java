package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.entity.spirits.RavenEntity;

import java.util.Objects;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The spirit raven: a body with head and beak, two wings, a tail and two legs. Perched, the wings
 * lie folded along the body and the legs stand; in flight the wings spread and beat and the legs
 * tuck back. The flight factor eases between the two.
 */
public final class RavenModel extends EntityModel<RavenEntity> {
    /**
     * `tryBuild` yields null for an invalid name, so this fails at class load rather than later.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "raven")), "main");

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart leftWing;
    private final ModelPart rightWing;
    private final ModelPart tail;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;

    /** 0 perched, 1 in flight, for the frame being drawn. */
    private float flight;

    public RavenModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = root.getChild("head");
        this.leftWing = root.getChild("left_wing");
        this.rightWing = root.getChild("right_wing");
        this.tail = root.getChild("tail");
        this.leftLeg = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
    }

    /** Sizes are in pixels; the feet stand on the ground at y 24. The texture is 32×32. */
    public static LayerDefinition definition() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        parts.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1.5F, -1.5F, -3.0F, 3.0F, 3.0F, 6.0F),
                PartPose.offset(0.0F, 19.5F, 0.0F));
        parts.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(0, 9).addBox(-1.0F, -2.0F, -2.0F, 2.0F, 2.0F, 2.0F)
                        .texOffs(8, 9).addBox(-0.5F, -1.5F, -4.0F, 1.0F, 1.0F, 2.0F),
                PartPose.offset(0.0F, 18.5F, -3.0F));
        parts.addOrReplaceChild("left_wing", CubeListBuilder.create()
                        .texOffs(0, 14).addBox(0.0F, 0.0F, -2.5F, 1.0F, 6.0F, 5.0F),
                PartPose.offset(1.5F, 18.0F, 0.0F));
        parts.addOrReplaceChild("right_wing", CubeListBuilder.create()
                        .texOffs(12, 14).mirror().addBox(-1.0F, 0.0F, -2.5F, 1.0F, 6.0F, 5.0F),
                PartPose.offset(-1.5F, 18.0F, 0.0F));
        parts.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(18, 0).addBox(-1.5F, 0.0F, 0.0F, 3.0F, 1.0F, 4.0F),
                PartPose.offset(0.0F, 19.0F, 3.0F));
        parts.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(24, 9).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 3.0F, 1.0F),
                PartPose.offset(0.8F, 21.0F, 0.5F));
        parts.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(28, 9).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 3.0F, 1.0F),
                PartPose.offset(-0.8F, 21.0F, 0.5F));
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public void prepareMobModel(RavenEntity raven, float limbSwing, float limbSwingAmount, float partialTick) {
        flight = raven.flight(partialTick);
    }

    @Override
    public void setupAnim(RavenEntity raven, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        // Folded, a wing hangs straight down the flank; spread, it reaches out level and beats
        // about a quarter turn, two beats a second.
        float beat = Mth.sin(ageInTicks * 0.63F) * 0.45F * flight;
        float spread = flight * Mth.HALF_PI;
        leftWing.zRot = -spread - beat;
        rightWing.zRot = spread + beat;
        // The body levels out in flight; perched it sits a little nose up, the tail down.
        body.xRot = (1.0F - flight) * -0.25F;
        tail.xRot = (1.0F - flight) * 0.45F;
        // The legs tuck back in flight.
        leftLeg.xRot = flight * 1.2F;
        rightLeg.xRot = flight * 1.2F;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
