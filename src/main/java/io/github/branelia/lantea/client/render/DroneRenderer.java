/*
 * Renders drone entities in one of two modes, chosen by spent(). A flying drone gets camera-facing
 * glow quads and trail ribbons, built from its interpolated yaw, pitch and speed, and then its
 * body and shell models under the same rotation. A spent drone is drawn as its item model, through
 * KeptMeshes where possible and otherwise through the item renderer. Outside shader-pack use,
 * spent drones are queued in Lying's shared static list while entities render, and onRenderLevel
 * flushes and clears that queue at the AFTER_ENTITIES stage. Lying also caches the split of the
 * item model's quads, keyed on the identity of the returned quad list.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.core.chair.LaunchPads;
import io.github.branelia.lantea.entity.DroneEntity;
import io.github.branelia.lantea.integration.iris.ShaderPacks;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.NeoForgeRenderTypes;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/// A flying drone is drawn as a ball of light: a soft bloom, a hot core and a trail built from textured
/// camera-facing ribbons, around its body and glowing shell. A spent drone lies as its item.
public final class DroneRenderer extends EntityRenderer<DroneEntity> {
    /**
     * Standalone model for the flying drone's body, fetched from the model manager each frame. It
     * is queried with a null side, so only its unculled quads are drawn.
     */
    public static final ModelResourceLocation MODEL =
            ModelResourceLocation.standalone(id("entity/drone"));

    public static final ModelResourceLocation SHELL =
            ModelResourceLocation.standalone(id("entity/drone_shell"));

    /**
     * tryBuild returns null for an invalid path, and requireNonNull turns that into an exception
     * when the constants are built rather than a null later on.
     */
    private static ResourceLocation id(String path) {
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", path));
    }

    private static final ResourceLocation HALO = id("textures/entity/drone_halo.png");

    private static final ResourceLocation TRAIL = id("textures/entity/drone_trail.png");

    /**
     * Four per-corner colour factors, all one, passed together with FULL_BRIGHT for every model
     * quad.
     */
    private static final float[] UNSHADED = {1.0F, 1.0F, 1.0F, 1.0F};

    /**
     * 0xF000F0 packs block and sky light at their maximum of 15, the same value as
     * LightTexture.FULL_BRIGHT, with one entry per quad corner.
     */
    private static final int[] FULL_BRIGHT = {0xF000F0, 0xF000F0, 0xF000F0, 0xF000F0};

    private static final float REST_NOSE = -0.215F;

    /**
     * The tail is speed times 3, clamped to the range 0.6 to 5.0. For example, 0.5 blocks per tick
     * gives 1.5, while 0.1 gives 0.3, which is raised to 0.6.
     */
    private static final float TAIL_PER_SPEED = 3.0F;

    private static final float TAIL_LEAST = 0.6F;

    private static final float TAIL_MOST = 5.0F;

    private final ItemRenderer items;

    /**
     * One stack reused every frame, both to look up the spent drone's item model and for the
     * fallback item draw.
     */
    private final ItemStack atRest = new ItemStack(LanteaItems.DRONE.get());

    public DroneRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A shadow radius of zero keeps the base renderer from drawing a shadow under the drone.
        this.shadowRadius = 0.0F;
        this.items = context.getItemRenderer();
    }

    @Override
    public void render(
            DroneEntity drone,
            float entityYaw,
            float partialTick,
            PoseStack poses,
            MultiBufferSource buffers,
            int light) {
        // Yaw uses rotLerp, so a wrap from 359 to 1 degrees interpolates the short way. Pitch does
        // not wrap, so a plain lerp is enough.
        float yaw = Mth.rotLerp(partialTick, drone.yRotO, drone.getYRot());
        float pitch = Mth.lerp(partialTick, drone.xRotO, drone.getXRot());
        // Seconds since spawn, counted at 20 ticks per second and smoothed by the partial tick. It
        // drives the pulse.
        float time = (drone.age() + partialTick) / 20.0F;

        ModelManager models = Minecraft.getInstance().getModelManager();
        // A fixed seed makes the model quad lookups repeat identically every frame.
        RandomSource random = RandomSource.create(7L);

        poses.pushPose();
        // Moves the origin to the middle of the bounding box, so every later rotation and scale
        // pivots about the drone's centre.
        poses.translate(0.0, (double) drone.getBbHeight() / 2.0, 0.0);

        // While the drone rises (risen() is non-negative), the whole drone is scaled by
        // LaunchPads.grown of the fractional rise. Spent drones skip this.
        if (drone.risen() >= 0 && !drone.spent()) {
            float grown = (float) LaunchPads.grown(drone.risen() + partialTick);
            poses.scale(grown, grown, grown);
        }

        // A spent drone gets the same yaw-then-pitch rotation as a flying body. If lie declines,
        // the item renderer draws the stack directly.
        if (drone.spent()) {
            poses.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
            poses.mulPose(Axis.XP.rotationDegrees(-pitch));
            poses.translate(0.0F, 0.0F, -0.08500001F);

            if (!lie(drone, poses, buffers, light)) {
                this.items.renderStatic(
                        this.atRest,
                        ItemDisplayContext.NONE,
                        light,
                        OverlayTexture.NO_OVERLAY,
                        poses,
                        buffers,
                        drone.level(),
                        drone.getId());
            }

            // The early return must pop the push from the top before calling super, so the base
            // renderer sees a balanced pose stack.
            poses.popPose();
            super.render(drone, entityYaw, partialTick, poses, buffers, light);
            return;
        }

        // The pulse swings between 0.76 and 1.0 at 9 radians per second, which is about 1.43
        // cycles per second.
        float pulse = 0.88F + 0.12F * Mth.sin(time * 9.0F);

        // The nose points along -Z rotated by the turn. With yaw and pitch at 0, the 180 degree
        // turn about Y maps -Z to +Z.
        Quaternionf turn = Axis.YP.rotationDegrees(180.0F - yaw).mul(Axis.XP.rotationDegrees(-pitch));
        Vector3f forward = turn.transform(new Vector3f(0.0F, 0.0F, -1.0F));

        // The glow and trail are built before the turn is applied. Forward and view must therefore
        // share the unrotated, camera-relative axes, and view runs from the eye to the drone's
        // centre.
        Vec3 eye = this.entityRenderDispatcher.camera.getPosition();
        Vec3 at = drone.getPosition(partialTick).add(0.0, (double) drone.getBbHeight() / 2.0, 0.0);
        Vector3f view = new Vector3f(
                (float) (at.x - eye.x),
                (float) (at.y - eye.y),
                (float) (at.z - eye.z));

        // With the camera at the drone's centre, the view vector is nearly zero and normalizing it
        // would give NaN, so the forward direction is used instead.
        if (view.lengthSquared() < 1.0E-6F) {
            view.set(forward);
        }

        view.normalize();
        Matrix4f world = poses.last().pose();

        // Three additive billboards. A wide orange bloom and a narrower warm layer sit just behind
        // the centre, both scaled by the pulse. A small unpulsed core sits 0.24 ahead; its equal
        // half sizes keep it round from any angle.
        VertexConsumer halo = buffers.getBuffer(RenderType.eyes(HALO));
        Vector3f middle = new Vector3f(forward).mul(-0.05F);
        glow(halo, world, middle, forward, view, 0.95F, 0.45F, 170.0F * pulse, 78.0F * pulse, 20.0F * pulse);
        glow(halo, world, middle, forward, view, 0.62F, 0.24F, 255.0F * pulse, 212.0F * pulse, 140.0F * pulse);
        glow(halo, world, new Vector3f(forward).mul(0.24F), forward, view, 0.20F, 0.20F, 255.0F, 238.0F, 200.0F);

        float tail = Mth.clamp((float) drone.getDeltaMovement().length() * TAIL_PER_SPEED, TAIL_LEAST, TAIL_MOST);

        // Two ribbons start 0.2 behind the centre: an outer one with half-width 0.2, and a hotter
        // inner one with half-width 0.07 at 85 percent of the length.
        VertexConsumer trail = buffers.getBuffer(RenderType.eyes(TRAIL));
        Vector3f head = new Vector3f(forward).mul(-0.20F);
        tail(trail, world, head, forward, view, tail, 0.20F, 200.0F, 105.0F, 35.0F);
        tail(trail, world, head, forward, view, tail * 0.85F, 0.07F, 255.0F, 236.0F, 190.0F);

        // From here on, drawing happens in the drone's own rotated frame.
        poses.mulPose(turn);

        List<BakedQuad> body = models.getModel(MODEL).getQuads(null, null, random);

        // begin runs only if usable() is true, and end runs only after begin succeeds, so
        // KeptMeshes is always closed when it was opened.
        if (KeptMeshes.usable() && KeptMeshes.begin()) {
            KeptMeshes.draw(MODEL.id(), body, poses.last(), LightTexture.FULL_BRIGHT);
            KeptMeshes.end();
        } else {
            // The fallback draws each body quad from the block atlas with cutout and no back-face
            // culling, at full brightness.
            VertexConsumer solid =
                    buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

            for (BakedQuad quad : body) {
                ObjMaterialRenderer.drawQuad(poses.last(), solid, quad, UNSHADED, FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
        }

        // The shell quads are drawn twice: a translucent glass pass, then an emissive pass over
        // the same quads at 0.45 times the pulse, so between about 0.34 and 0.45.
        List<BakedQuad> shell = models.getModel(SHELL).getQuads(null, null, random);
        VertexConsumer glass = buffers.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));

        for (BakedQuad quad : shell) {
            ObjMaterialRenderer.drawQuad(poses.last(), glass, quad, UNSHADED, FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }

        VertexConsumer burn = buffers.getBuffer(RenderType.eyes(InventoryMenu.BLOCK_ATLAS));

        for (BakedQuad quad : shell) {
            ObjMaterialRenderer.drawGlow(poses.last(), burn, quad, 0.45F * pulse, OverlayTexture.NO_OVERLAY);
        }

        poses.popPose();
        super.render(drone, entityYaw, partialTick, poses, buffers, light);
    }

    /**
     * Returns false when KeptMeshes is unusable or the item model cannot be split, and the caller
     * then draws the plain item. On true, the drone was either drawn now or queued for later.
     */
    private boolean lie(DroneEntity drone, PoseStack poses, MultiBufferSource buffers, int light) {
        if (!KeptMeshes.usable()) {
            return false;
        }

        BakedModel model = this.items.getModel(this.atRest, drone.level(), null, drone.getId());

        poses.pushPose();
        // Applies the item model's NONE display transform to the pose, which may also swap the
        // model. The -0.5 shift then centres the model's unit cube on the origin.
        model = ClientHooks.handleCameraTransforms(poses, model, ItemDisplayContext.NONE, false);
        poses.translate(-0.5F, -0.5F, -0.5F);

        Lying.Parts parts = Lying.parts(model);

        // Pops before returning so the caller's pose stack stays balanced.
        if (parts == null) {
            poses.popPose();
            return false;
        }

        // With a shader pack, the drone is drawn immediately. The body goes through culled
        // KeptMeshes if it can begin, and the glass goes through the layered translucent buffer.
        // Otherwise a copy of the pose is queued, because the stack's live pose is popped and
        // reused after this call.
        if (ShaderPacks.inUse()) {
            if (KeptMeshes.beginCulled()) {
                KeptMeshes.drawSmall(Lying.BODY, parts.body(), poses.last(), light);
                KeptMeshes.end();
            } else {
                Lying.asBefore(buffers, parts.body(), poses.last(), light);
            }

            Lying.asBefore(buffers, parts.glass(), poses.last(), light);
        } else {
            Lying.seen(poses.last().copy(), parts, light);
        }

        poses.popPose();

        return true;
    }

    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only this stage flushes the queue, so drones queued during a frame's entity pass are
        // drawn once that pass ends.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            Lying.draw();
        }
    }

    // Lying drones are split into body and glass quads, collected while entities render and drawn together
    // after them, with the glass sorted back to front.
    private static final class Lying {
        /**
         * Keys passed to KeptMeshes for the body and glass draws of lying drones.
         */
        static final ResourceLocation BODY = id("lying_drone_body");

        static final ResourceLocation GLASS = id("lying_drone_glass");

        /**
         * Quads whose sprite has this name count as glass; every other quad counts as body.
         */
        private static final ResourceLocation GLASS_SPRITE = id("entity/drone_item_glass");

        /**
         * Shared generator, reseeded to 42 before each getQuads so the quads returned repeat
         * between calls.
         */
        private static final RandomSource RANDOM = RandomSource.create();

        /**
         * Filled by seen during entity rendering and emptied at the end of draw.
         */
        private static final List<Seen> SEEN = new ArrayList<>();

        /**
         * middle is the average corner position of the glass quads, in model space.
         */
        private record Parts(List<BakedQuad> body, List<BakedQuad> glass, Vector3f middle) {}

        /**
         * distance is the squared length of the transformed glass middle, and it is used only to
         * order the glass.
         */
        private record Seen(PoseStack.Pose pose, Parts parts, int light, float distance) {}

        @Nullable
        static Parts parts(BakedModel model) {
            // Any face-culled quad on any side makes the model unsupported, and the method returns
            // null.
            for (Direction side : Direction.values()) {
                RANDOM.setSeed(42L);

                if (!model.getQuads(null, side, RANDOM).isEmpty()) {
                    return null;
                }
            }

            RANDOM.setSeed(42L);

            List<BakedQuad> quads = model.getQuads(null, null, RANDOM);

            // The split is redone only when the model returns a different list object; the same
            // list reuses the cached parts. A tinted quad returns null before the cache is
            // updated, so the next call scans again.
            if (quads != from) {
                List<BakedQuad> body = new ArrayList<>();
                List<BakedQuad> glass = new ArrayList<>();
                Vector3f middle = new Vector3f();

                for (BakedQuad quad : quads) {
                    if (quad.isTinted()) {
                        return null;
                    }

                    if (GLASS_SPRITE.equals(quad.getSprite().contents().name())) {
                        glass.add(quad);
                        int[] corners = quad.getVertices();
                        // The vertex array holds four equal-sized corners, and the first three
                        // ints of each corner are position floats stored as raw bits. For example,
                        // 32 ints give a stride of 8.
                        int stride = corners.length / 4;

                        for (int corner = 0; corner < 4; corner++) {
                            middle.add(
                                    Float.intBitsToFloat(corners[corner * stride]),
                                    Float.intBitsToFloat(corners[corner * stride + 1]),
                                    Float.intBitsToFloat(corners[corner * stride + 2]));
                        }
                    } else {
                        body.add(quad);
                    }
                }

                // Divides the summed corners down to an average. For example, two glass quads give
                // 8 corners. max(1, ...) keeps a model with no glass from dividing by zero, which
                // leaves middle at the origin.
                middle.div(Math.max(1, glass.size() * 4));
                from = quads;
                parts = new Parts(body, glass, middle);
            }

            return parts;
        }

        static void seen(PoseStack.Pose pose, Parts parts, int light) {
            // Moves the glass middle into the pose's space, so its squared length orders the
            // drones by depth.
            Vector3f middle = pose.pose().transformPosition(parts.middle(), new Vector3f());
            SEEN.add(new Seen(pose, parts, light, middle.lengthSquared()));
        }

        /**
         * Draws every body first and then the glass, so translucent glass blends over what is
         * behind it. Both fallbacks use the main buffer source and end its layered translucent
         * batch at once.
         */
        static void draw() {
            if (SEEN.isEmpty()) {
                return;
            }

            if (KeptMeshes.beginCulled()) {
                for (Seen seen : SEEN) {
                    KeptMeshes.drawSmall(BODY, seen.parts().body(), seen.pose(), seen.light());
                }

                KeptMeshes.end();
            } else {
                MultiBufferSource.BufferSource buffers =
                        Minecraft.getInstance().renderBuffers().bufferSource();

                for (Seen seen : SEEN) {
                    asBefore(buffers, seen.parts().body(), seen.pose(), seen.light());
                }

                buffers.endBatch(NeoForgeRenderTypes.ITEM_LAYERED_TRANSLUCENT.get());
            }

            // The comparator compares second to first, which sorts by descending distance. For
            // example, distance 9 is drawn before distance 4, so the far glass goes down first.
            SEEN.sort((first, second) -> Float.compare(second.distance(), first.distance()));

            if (KeptMeshes.beginSeeThrough()) {
                for (Seen seen : SEEN) {
                    KeptMeshes.drawSeeThrough(
                            GLASS, seen.parts().glass(), seen.pose(), seen.light(), seen.parts().middle());
                }

                KeptMeshes.end();
            } else {
                MultiBufferSource.BufferSource buffers =
                        Minecraft.getInstance().renderBuffers().bufferSource();

                for (Seen seen : SEEN) {
                    asBefore(buffers, seen.parts().glass(), seen.pose(), seen.light());
                }

                buffers.endBatch(NeoForgeRenderTypes.ITEM_LAYERED_TRANSLUCENT.get());
            }

            // Clearing here gives each frame an empty queue.
            SEEN.clear();
        }


        /**
         * Writes the quads into the layered translucent item buffer with a white tint, the given
         * light and no overlay.
         */
        static void asBefore(
                MultiBufferSource buffers, List<BakedQuad> quads, PoseStack.Pose pose, int light) {
            VertexConsumer out = buffers.getBuffer(NeoForgeRenderTypes.ITEM_LAYERED_TRANSLUCENT.get());

            for (BakedQuad quad : quads) {
                out.putBulkData(
                        pose, quad, 1.0F, 1.0F, 1.0F, 1.0F, light, OverlayTexture.NO_OVERLAY, true);
            }
        }

        /**
         * The last quad list seen, compared by identity, together with the split made from it.
         */
        @Nullable
        private static List<BakedQuad> from;

        @Nullable
        private static Parts parts;
    }

    /**
     * Draws a camera-facing quad stretched along the axis. along is the axis with its view
     * component removed, so side is the sine of the angle between them. The half-length blends
     * from halfWidth seen nose-on to halfLength seen side-on. For example, 0.45 + 0.5 × 0.5 = 0.70
     * when side is 0.5.
     */
    private static void glow(
            VertexConsumer out,
            Matrix4f pose,
            Vector3f centre,
            Vector3f axis,
            Vector3f view,
            float halfLength,
            float halfWidth,
            float r,
            float g,
            float b) {
        Vector3f along = new Vector3f(axis).sub(new Vector3f(view).mul(axis.dot(view)));
        float side = along.length();

        // When the axis nearly matches the view, any vector perpendicular to the view will do.
        // World up is used unless the view is near vertical, in which case +X is used, and side is
        // zeroed so the quad stays round.
        if (side < 0.001F) {
            along = new Vector3f(view).cross(Math.abs(view.y) < 0.9F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0));
            side = 0.0F;
        }

        along.normalize();
        // across is perpendicular to both along and the view, so the quad lies flat toward the
        // camera.
        Vector3f across = new Vector3f(along).cross(view).normalize().mul(halfWidth);
        along.mul(halfWidth + (halfLength - halfWidth) * side);
        quad(out, pose, centre, along, across, r, g, b);
    }

    private static void tail(
            VertexConsumer out,
            Matrix4f pose,
            Vector3f head,
            Vector3f forward,
            Vector3f view,
            float length,
            float halfWidth,
            float r,
            float g,
            float b) {
        // The ribbon runs from head backward along -forward for the given length. Its width is
        // perpendicular to both the ribbon and the view, and it is skipped when looking straight
        // down the trail.
        Vector3f back = new Vector3f(forward).negate();
        Vector3f across = new Vector3f(back).cross(view);

        if (across.lengthSquared() < 1.0E-6F) {
            return;
        }

        across.normalize().mul(halfWidth);
        Vector3f end = new Vector3f(back).mul(length).add(head);
        int red = (int) r;
        int green = (int) g;
        int blue = (int) b;
        // V runs from 0 at the head to 1 at the far end, stretching the trail texture along the
        // ribbon.
        corner(out, pose, new Vector3f(head).sub(across), 0.0F, 0.0F, red, green, blue);
        corner(out, pose, new Vector3f(end).sub(across), 0.0F, 1.0F, red, green, blue);
        corner(out, pose, new Vector3f(end).add(across), 1.0F, 1.0F, red, green, blue);
        corner(out, pose, new Vector3f(head).add(across), 1.0F, 0.0F, red, green, blue);
    }

    private static void quad(
            VertexConsumer out,
            Matrix4f pose,
            Vector3f centre,
            Vector3f along,
            Vector3f across,
            float r,
            float g,
            float b) {
        // Colours are clamped to 0–255 after the pulse scaling. The corners then go around the
        // quad with UVs spanning the whole texture.
        int red = Mth.clamp((int) r, 0, 255);
        int green = Mth.clamp((int) g, 0, 255);
        int blue = Mth.clamp((int) b, 0, 255);
        corner(out, pose, new Vector3f(centre).sub(along).sub(across), 0.0F, 0.0F, red, green, blue);
        corner(out, pose, new Vector3f(centre).add(along).sub(across), 1.0F, 0.0F, red, green, blue);
        corner(out, pose, new Vector3f(centre).add(along).add(across), 1.0F, 1.0F, red, green, blue);
        corner(out, pose, new Vector3f(centre).sub(along).add(across), 0.0F, 1.0F, red, green, blue);
    }

    private static void corner(
            VertexConsumer out, Matrix4f pose, Vector3f at, float u, float v, int r, int g, int b) {
        // Each vertex is opaque, fully lit, has no overlay and uses a fixed up normal.
        out.addVertex(pose, at.x, at.y, at.z)
                .setColor(r, g, b, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(DroneEntity drone) {
        // Only the base renderer uses this texture; the draws above choose their own textures.
        return HALO;
    }
}
