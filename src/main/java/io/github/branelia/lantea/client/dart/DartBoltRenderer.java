package io.github.branelia.lantea.client.dart;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.dart.DartBolt;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The bolt: a short bright segment stretching back along its flight, a screen-facing ribbon —
 * elongated along the heading, drawn full-bright and emissive. Streak length scales with how long
 * the bolt has been flying, so the first frames of a shot don't draw a phantom tail back through
 * the muzzle.
 */
public final class DartBoltRenderer extends EntityRenderer<DartBolt> {

    /**
     * Eight looks, indexed by floorMod, so any look value picks one: -1 picks bolt_7 and 9 picks
     * bolt_1.
     */
    private static final ResourceLocation[] LOOKS = new ResourceLocation[8];

    static {
        for (int i = 0; i < LOOKS.length; i++) {
            LOOKS[i] = ResourceLocation.fromNamespaceAndPath("lantea",
                    "textures/entity/dart_bolt/bolt_" + i + ".png");
        }
    }

    public DartBoltRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(DartBolt bolt, Frustum frustum, double camX, double camY,
                                double camZ) {
        // Bolts that are spent or nearly still are never drawn. The visibility box stretches 6
        // back, matching the longest tail, and grows by 1.3 to cover the ribbon's width.
        if (bolt.spent() || bolt.getDeltaMovement().lengthSqr() < 1.0e-6) return false;
        return frustum.isVisible(bolt.getBoundingBox()
                .expandTowards(bolt.getDeltaMovement().normalize().scale(-6.0)).inflate(1.3));
    }

    @Override
    public void render(DartBolt bolt, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        Vec3 velocity = bolt.getDeltaMovement();
        // A near-zero velocity has no usable heading to normalize.
        if (velocity.lengthSqr() < 1.0e-6) return;
        Vec3 heading = velocity.normalize();
        Vec3 center = new Vec3(
                Mth.lerp(partialTick, bolt.xo, bolt.getX()),
                Mth.lerp(partialTick, bolt.yo, bolt.getY()),
                Mth.lerp(partialTick, bolt.zo, bolt.getZ()));

        // The ribbon's flat: across the heading and the eye both.
        Vec3 toEye = entityRenderDispatcher.camera.getPosition().subtract(center);
        // Degenerate when the eye looks straight along the heading. Then world up is used, and the
        // x axis if the heading is vertical too.
        Vec3 side = heading.cross(toEye);
        if (side.lengthSqr() < 1.0e-8) {
            side = heading.cross(new Vec3(0, 1, 0));
            if (side.lengthSqr() < 1.0e-8) side = new Vec3(1, 0, 0);
        }
        // A half-width of 0.65 makes the ribbon 1.3 across.
        side = side.normalize().scale(0.65);
        Vec3 normal = side.cross(heading).normalize();

        // Head at the entity origin; tail back along the trajectory, bounded so a fresh bolt near
        // the muzzle draws a short splash, not a laser back to the shooter.
        Vec3 head = Vec3.ZERO;
        // Distance flown so far, clamped to 0.5..6. For example, 2 ticks at speed 1.5 gives a
        // 3-block tail, and the very first frame gives 0.5.
        double flown = (bolt.tickCount + partialTick) * velocity.length();
        Vec3 tail = heading.scale(-Math.max(0.5, Math.min(6.0, flown)));

        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucentEmissive(
                LOOKS[Math.floorMod(bolt.look(), LOOKS.length)]));
        PoseStack.Pose pose = poseStack.last();
        // U runs from 0 at the tail to 1 at the head, with the corners in a fixed winding around
        // the quad.
        corner(vc, pose, tail.subtract(side), 0f, 0f, normal);
        corner(vc, pose, head.subtract(side), 1f, 0f, normal);
        corner(vc, pose, head.add(side), 1f, 1f, normal);
        corner(vc, pose, tail.add(side), 0f, 1f, normal);
        super.render(bolt, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private static void corner(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v,
                               Vec3 n) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }

    @Override
    public ResourceLocation getTextureLocation(DartBolt bolt) {
        // Uses the same index as render, so the reported texture matches the drawn one.
        return LOOKS[Math.floorMod(bolt.look(), LOOKS.length)];
    }
}
