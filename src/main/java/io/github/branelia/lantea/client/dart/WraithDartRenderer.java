package io.github.branelia.lantea.client.dart;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.client.dematerializer.DartBeamsClient;
import io.github.branelia.lantea.client.dematerializer.DartLens;
import io.github.branelia.lantea.client.jumper.HorizonClip;
import io.github.branelia.lantea.client.render.KeptMeshes;
import io.github.branelia.lantea.client.render.ObjMaterialRenderer;
import io.github.branelia.lantea.dart.WraithDart;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;

/** The wraith dart, drawn from three model layers: the body, the glow and a translucent membrane. */
public final class WraithDartRenderer extends EntityRenderer<WraithDart> {

    /** The three layers, under their model files' names. */
    static final ResourceLocation BODY = part("wraith_dart"),
                                  GLOW = part("wraith_dart_glow"),
                                  MEMBRANE = part("wraith_dart_membrane");
    static final List<ResourceLocation> MODELS = List.of(BODY, GLOW, MEMBRANE);

    /** Key for the body mesh with the cockpit cut out. */
    private static final ResourceLocation COCKPIT = part("wraith_dart_cockpit");
    /** The layers with the cockpit quads removed, cached per source list. */
    private static final Cut COCKPIT_BODY = new Cut(), COCKPIT_GLOW = new Cut(), COCKPIT_MEMBRANE = new Cut();

    private static ResourceLocation part(String name) {
        // tryBuild gives null for a name with invalid characters, so a bad name fails here, when
        // the class loads.
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "entity/wraith_dart/" + name));
    }

    /** Full-white tint: no shading. */
    private static final float[] UNSHADED = {1f, 1f, 1f, 1f};

    /** Hidden while taken in through a horizon; otherwise drawn only once shown. */
    @Override
    public boolean shouldRender(WraithDart dart, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Same horizon arguments as the clip in render, so the test for hiding and the cutting
        // agree.
        if (dart.takenIn() && HorizonClip.through(dart.level(), dart.getX(), dart.getY(), dart.getZ(), 5.525, 1.08))
            return false;
        // Nothing is drawn before shownYet, even inside the frustum.
        return dart.shownYet() && super.shouldRender(dart, frustum, camX, camY, camZ);
    }

    /** Opacity of the membrane layer. */
    private static final float MEMBRANE_ALPHA = 0.85f;
    /** Tint of the glow layer while the dart is stunned. */
    private static final float[] DARK_LENS = {0.30f, 0.30f, 0.30f, 1f};

    /** Drops every quad with a vertex in the cockpit box or inside {@link DartCockpitWall}. */
    private static final class Cut {

        /**
         * The cockpit box in model space: |x| < 1.25, y > 1.32, and z between 0.18 and 2.23.
         */
        private static final double MIDDLE = 1.25, ABOVE = 1.3199999999999998, BACK_FROM = 0.18000000000000016,
                BACK_TO = 2.23;

        /**
         * One cache entry per Cut. It is keyed on the list's identity, so a new list after a model
         * reload is filtered again. An equal copy of the list is filtered again too.
         */
        private List<BakedQuad> from = List.of(), kept = List.of();

        List<BakedQuad> of(List<BakedQuad> quads) {
            // Reference comparison, not equals: the check stays cheap on every frame.
            if (quads != from) {
                kept = quads.stream().filter(quad -> !inCockpit(quad)).toList();
                from = quads;
            }
            return kept;
        }

        /**
         * One vertex in the box or the wall is enough to drop the whole quad.
         */
        private static boolean inCockpit(BakedQuad quad) {
            int[] data = quad.getVertices();
            // Assumes four vertices per quad. The position is the first three ints of each vertex.
            int stride = data.length / 4;
            for (int i = 0; i < 4; i++) {
                float x = Float.intBitsToFloat(data[i * stride]);
                float y = Float.intBitsToFloat(data[i * stride + 1]);
                float z = Float.intBitsToFloat(data[i * stride + 2]);
                // && binds tighter than ||, so this is the box test or the wall test.
                if (Math.abs(x) < MIDDLE && y > ABOVE && z > BACK_FROM && z < BACK_TO
                    || DartCockpitWall.inside(x, y, z)) return true;
            }
            return false;
        }
    }

    public WraithDartRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
    }

    @Override
    public void render(WraithDart dart, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        // rotLerp takes the short way across the ±180° wrap.
        float yaw = Mth.rotLerp(partialTick, dart.yRotO, dart.getYRot());
        // One clip serves the whole render: body, lens, glow and membrane are cut alike.
        HorizonClip clip = HorizonClip.of(dart.level(), Mth.lerp(partialTick, dart.xo, dart.getX()),
            Mth.lerp(partialTick, dart.yo, dart.getY()), Mth.lerp(partialTick, dart.zo, dart.getZ()),
            poseStack.last().pose(), 5.525, 1.08, false);
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        // Bank and pitch about a fixed pivot in the model.
        double bank = dart.bank(partialTick), nose = dart.nose(partialTick);
        if (bank != 0 || nose != 0) {
            // Rotations about a pivot at (0, 1.46, 2.08): move to it, pitch, then bank, then move
            // back. Without the moves, the dart would swing about its origin.
            poseStack.translate(0, 1.46, 2.08);
            poseStack.mulPose(Axis.XP.rotationDegrees((float) -nose));
            poseStack.mulPose(Axis.ZP.rotationDegrees((float) -bank));
            poseStack.translate(0, -1.46, -2.08);
        }

        // Seen from a passenger's view, the cockpit quads are cut out.
        boolean inside = dart.hasPassenger(DartCanopyView::seenFrom);
        if (inside) DartCanopyView.queue(poseStack.last());
        List<BakedQuad> body = inside ? COCKPIT_BODY.of(quads(BODY)) : quads(BODY);
        // The lens only when fitted and not seen from inside.
        List<BakedQuad> lens = !inside && DartBeamsClient.fitted(dart) ? DartLens.quads() : List.of();
        // The cuts use the pose after yaw, bank and pitch, so the clip follows the drawn model.
        if (clip != null) {
            body = clip.cut(body, poseStack.last().pose());
            lens = clip.cut(lens, poseStack.last().pose());
        }
        // Kept meshes only when nothing is clipped; otherwise the quads are drawn one by one.
        if (clip == null && KeptMeshes.usable() && KeptMeshes.begin()) {
            // The cut body has its own key, so the kept mesh of the full body is not reused for
            // it.
            KeptMeshes.draw(inside ? COCKPIT : BODY, body, poseStack.last(), packedLight);
            if (!lens.isEmpty()) KeptMeshes.draw(DartLens.KEPT, lens, poseStack.last(), packedLight);
            KeptMeshes.end();
        } else {
            // The same packed light on all four vertices of each quad.
            int[] light = {packedLight, packedLight, packedLight, packedLight};
            VertexConsumer lit = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
            for (BakedQuad quad : body)
                ObjMaterialRenderer.drawQuad(poseStack.last(), lit, quad, UNSHADED, light, OverlayTexture.NO_OVERLAY);
            for (BakedQuad quad : lens)
                ObjMaterialRenderer.drawQuad(poseStack.last(), lit, quad, UNSHADED, light, OverlayTexture.NO_OVERLAY);
        }
        // The wall closes the cockpit cut.
        if (inside) DartCockpitWall.draw(poseStack.last(),
            buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS)), packedLight);
        List<BakedQuad> glow = inside ? COCKPIT_GLOW.of(quads(GLOW)) : quads(GLOW);

        // Body, lens and membrane are drawn the same way whether stunned or not.
        if (dart.stunned()) {
            // Stunned: the glow layer is drawn dark instead of emissive.
            int[] light = {packedLight, packedLight, packedLight, packedLight};
            VertexConsumer dark = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
            for (BakedQuad quad : clip == null ? glow : clip.cut(glow, poseStack.last().pose()))
                ObjMaterialRenderer.drawQuad(poseStack.last(), dark, quad, DARK_LENS, light, OverlayTexture.NO_OVERLAY);
        } else {
            // The emissive glow, on the block atlas.
            VertexConsumer bright = buffers.getBuffer(RenderType.eyes(InventoryMenu.BLOCK_ATLAS));
            for (BakedQuad quad : clip == null ? glow : clip.cut(glow, poseStack.last().pose()))
                ObjMaterialRenderer.drawGlow(poseStack.last(), bright, quad, 1f, OverlayTexture.NO_OVERLAY);
        }
        // The membrane, translucent.
        VertexConsumer clear = buffers.getBuffer(RenderType.entityTranslucentCull(InventoryMenu.BLOCK_ATLAS));
        List<BakedQuad> membrane = inside ? COCKPIT_MEMBRANE.of(quads(MEMBRANE)) : quads(MEMBRANE);
        for (BakedQuad quad : clip == null ? membrane : clip.cut(membrane, poseStack.last().pose()))
            clear.putBulkData(poseStack.last(), quad, 1f, 1f, 1f, MEMBRANE_ALPHA, packedLight,
                OverlayTexture.NO_OVERLAY, true);

        // Popped before super.render, so anything it draws is free of the dart's rotation.
        poseStack.popPose();
        super.render(dart, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * With a null state and side, all quads come back, whatever their face. The fixed seed picks
     * the same quads every frame.
     */
    private static List<BakedQuad> quads(ResourceLocation part) {
        return Minecraft.getInstance().getModelManager().getModel(ModelResourceLocation.standalone(part))
            .getQuads(null, null, RandomSource.create(42L));
    }

    @Override
    public ResourceLocation getTextureLocation(WraithDart entity) {
        // The model quads take their UVs from the block atlas.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
