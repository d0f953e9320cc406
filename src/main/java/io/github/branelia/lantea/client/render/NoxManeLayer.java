/*
 * Draws a mane over a townsperson's head as a render layer. definition() builds the mesh, the
 * constructor takes its "mane" part from the baked root, and render copies the parent model's head
 * pose onto that part before drawing it. Nox's opacity follows her veiled head through
 * NoxVeilLayer.headAlpha. Anyone else is either fully shown or, while invisible, skipped.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.entity.NoxEntity;
import io.github.branelia.lantea.entity.TownsfolkEntity;

import java.util.Objects;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

/**
 * A mane drawn over a townsperson's head, following the head's pose. For Nox it fades with her
 * head as the veil takes her; for everyone else it is hidden only while they are invisible.
 */
public final class NoxManeLayer extends RenderLayer<TownsfolkEntity, PlayerModel<TownsfolkEntity>> {
    /**
     * The location under which the mesh from definition() is registered and baked; the root passed
     * to the constructor must come from it.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "nox_mane")), "main");

    private final ModelPart mane;

    public NoxManeLayer(RenderLayerParent<TownsfolkEntity, PlayerModel<TownsfolkEntity>> parent, ModelPart root) {
        super(parent);
        // The name must match the child added in definition(), or getChild finds no part.
        this.mane = root.getChild("mane");
    }

    /** A cap over the top of the head, a lock at each side and a panel falling down the back. */
    public static LayerDefinition definition() {
        MeshDefinition mesh = new MeshDefinition();
        // Boxes are placed relative to the head's pivot, so the cap spans y -10 to -7 above the
        // head and the side locks and back panel hang down past it.
        mesh.getRoot().addOrReplaceChild("mane", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-5.0F, -10.0F, -5.0F, 10.0F, 3.0F, 10.0F)
                        .texOffs(0, 13).addBox(-6.0F, -9.0F, -4.0F, 2.0F, 12.0F, 9.0F)
                        .texOffs(22, 13)
                        .addBox(4.0F, -9.0F, -4.0F, 2.0F, 12.0F, 9.0F)
                        .texOffs(0, 34).addBox(-5.0F, -8.0F, 4.0F, 10.0F, 17.0F, 2.0F),
                PartPose.ZERO);
        // Each texOffs must fit the 64x64 sheet: the back panel at (0, 34) takes 2*(2+10)=24 by
        // 2+17=19 pixels, reaching row 53.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, TownsfolkEntity person,
                       float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
        float alpha = person instanceof NoxEntity nox
                ? NoxVeilLayer.headAlpha(nox, partialTick)
                : person.isInvisible() ? 0.0F : 1.0F;
        // Uses the same 0.01 cutoff below which NoxVeilLayer skips a part.
        if (alpha <= 0.01F) {
            return;
        }
        // Copying the head pose each frame must come before rendering so the mane turns and tilts
        // with the head.
        mane.copyFrom(getParentModel().head);
        ResourceLocation texture = Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "textures/entity/"
                + person.folk().id() + "/" + person.role().skin(person.variant()) + "_mane.png"));
        // Only a partly faded mane needs blending; at full opacity the cutout type draws both
        // faces without sorting.
        RenderType style = alpha < 1.0F ? RenderType.entityTranslucentCull(texture) : RenderType.entityCutoutNoCull(texture);
        mane.render(pose, buffers.getBuffer(style), light, LivingEntityRenderer.getOverlayCoords(person, 0.0F),
                FastColor.ARGB32.colorFromFloat(alpha, 1.0F, 1.0F, 1.0F));
    }
}
