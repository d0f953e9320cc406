package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.branelia.lantea.blockentity.ZpmHubBlockEntity;
import io.github.branelia.lantea.core.hub.HubMotion;
import io.github.branelia.lantea.core.hub.HubPlan;
import io.github.branelia.lantea.energy.PowerSources;
import io.github.branelia.lantea.integration.iris.ShaderPacks;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the modules in the hub's three sockets: per occupied socket the module or the empty
 * shell, its glow, the blades over the socket and the seal glow.
 */
public final class ZpmHubRenderer implements BlockEntityRenderer<ZpmHubBlockEntity> {

    public static final ModelResourceLocation BODY_MODEL = model("block/zpm_hub_body");
    public static final ModelResourceLocation BLADE_MODEL = model("block/zpm_hub_blade");
    public static final ModelResourceLocation MODULE_MODEL = model("block/zpm_hub_module");
    public static final ModelResourceLocation MODULE_GLOW = model("block/zpm_hub_glow_module");
    public static final ModelResourceLocation SEAL_GLOW = model("block/zpm_hub_glow_seal");
    public static final ModelResourceLocation SHELL_MODEL = model("block/zpm_hub_shell");

    /** Every standalone model of the hub. */
    public static final List<ModelResourceLocation> MODELS =
            List.of(BODY_MODEL, BLADE_MODEL, MODULE_MODEL, MODULE_GLOW, SEAL_GLOW, SHELL_MODEL);

    /** Scale the module mesh is drawn at. */
    private static final float MODULE_SCALE = 1.19894f;
    private static final double MODULE_DOWN = 0.0055;

    /** How far the blade set is flattened in height. */
    private static final float BLADES_THIN = 0.3f;
    /** Height the blade set is flattened about. */
    private static final double BLADES_FROM = 1.2999;
    /** Tint of a module that is not lit at all. */
    private static final double UNLIT_TINT = 5;
    /** Kept-mesh id of the seal glow. */
    private static final net.minecraft.resources.ResourceLocation SEAL_ID =
            Objects.requireNonNull(net.minecraft.resources.ResourceLocation.tryBuild("lantea", "zpm_hub_seal_glow"));

    /** Kept-mesh ids of the module, the shell and the module glow. */
    private static final net.minecraft.resources.ResourceLocation KEPT_MODULE =
            Objects.requireNonNull(net.minecraft.resources.ResourceLocation.tryBuild("lantea", "zpm_hub_module"));
    private static final net.minecraft.resources.ResourceLocation KEPT_SHELL =
            Objects.requireNonNull(net.minecraft.resources.ResourceLocation.tryBuild("lantea", "zpm_hub_shell"));
    private static final net.minecraft.resources.ResourceLocation KEPT_GLOW =
            Objects.requireNonNull(net.minecraft.resources.ResourceLocation.tryBuild("lantea", "zpm_hub_module_glow"));

    /** The last module mesh measured, and the height of its top. */
    private static BakedModel topOf;
    /**
     * One cache slot, compared by reference; only a different mesh object triggers a new
     * measurement.
     */
    private static float meshTop;

    public ZpmHubRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public AABB getRenderBoundingBox(ZpmHubBlockEntity hub) {
        return hub.renderBounds();
    }

    private static ModelResourceLocation model(String path) {
        return ModelResourceLocation.standalone(Objects.requireNonNull(ResourceLocation.tryBuild("lantea", path)));
    }

    @Override
    public void render(ZpmHubBlockEntity hub, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        var level = hub.getLevel();
        if (level == null) {
            return;
        }
        var models = Minecraft.getInstance().getModelManager();
        var random = RandomSource.create(42L);
        var light = LevelRenderer.getLightColor(level, hub.getBlockPos().above());
        var lights = new int[]{light, light, light, light};
        var facing = HubPlan.modelTurn(hub.facing().toYRot());
        var turn = Axis.YP.rotationDegrees(facing);
        var shades = shades(level, turn);
        // Game time plus partialTick, so every socket's animation moves smoothly between ticks.
        double now = (double) level.getGameTime() + partialTick;
        float seconds = io.github.branelia.lantea.core.util.DrawClock.seconds(level.getGameTime(), partialTick);

        // The hub's middle relative to its own block, so the whole set turns about that point
        // rather than about the block origin.
        var middle = hub.middle().subtract(Vec3.atLowerCornerOf(hub.getBlockPos()));
        poseStack.pushPose();
        poseStack.translate(middle.x, middle.y, middle.z);
        poseStack.mulPose(turn);

        // Sockets 0 to 2 each run on their own animation clock; an empty socket draws nothing, not
        // even blades or seal.
        for (int socket = 0; socket < 3; socket++) {
            var module = hub.module(socket);
            if (module.isEmpty()) {
                continue;
            }
            var inbound = !hub.leaving(socket);
            var ticks = now - hub.since(socket);
            // The socket's horizontal offset as x then z, applied inside the turned frame.
            var position = HubPlan.socket(socket);
            var charge = (float) hub.fraction(socket);
            var closed = HubMotion.closed(ticks, inbound);
            var lift = HubMotion.lift(ticks, inbound);
            // A drained module gets no seal light, so it keeps the full unlit tint and no module
            // glow.
            var lit = charge > 0 ? HubMotion.seal(ticks, inbound) : 0.0;
            boolean hollow = PowerSources.isShell(module); // a shell is never darkened

            poseStack.pushPose();
            poseStack.translate(position[0], 0, position[1]);

            // The module, seated on the socket and lifted by the insert animation; it stays dark
            // until the seal lights it. The seat height always comes from the module mesh.
            var mesh = models.getModel(hollow ? SHELL_MODEL : MODULE_MODEL);
            // lit 0 gives a tint of 5, lit 1 gives 1, and a shell always uses 1.
            float tint = hollow ? 1f : (float) (1 + (UNLIT_TINT - 1) * (1 - lit));
            poseStack.pushPose();
            // The seat is always measured on the module mesh, so a shell stands at the same
            // height; the insert lift is added on top.
            poseStack.translate(0, seating(models.getModel(MODULE_MODEL), hub, random) + lift, 0);
            poseStack.scale(ZpmHubRenderer.MODULE_SCALE, ZpmHubRenderer.MODULE_SCALE, ZpmHubRenderer.MODULE_SCALE);
            if (!kept(hollow ? KEPT_SHELL : KEPT_MODULE, mesh, hub, poseStack, random, light, tint)) {
                drawTinted(mesh, hub, poseStack, buffers, random, shades, lights, tint, packedOverlay);
            }
            if (lit > 0) {
                // The glow strength here is lit * (0.7 + 0.3 * charge): lit 1 at charge 0.5 gives
                // 0.85.
                glow(KEPT_GLOW, models.getModel(MODULE_GLOW), hub, poseStack, buffers, random,
                        (float) lit * (0.7f + 0.3f * charge), packedOverlay);
            }
            poseStack.popPose();

            // The six blades over the socket, flattened and swung open as the closing animation
            // runs back.
            if (closed > 0.001) {
                // The swing angle is 0 degrees when closed is 1 and -70 degrees when closed is 0. At
                // or below 0.001 no blades are drawn.
                float angle = (float) Math.toRadians(-70 * (1 - closed));
                poseStack.pushPose();
                poseStack.translate(0, BLADES_FROM, 0);
                // Only height is squeezed, to 30%, about BLADES_FROM, which keeps its own place.
                poseStack.scale(1, BLADES_THIN, 1);
                poseStack.translate(0, -BLADES_FROM, 0);
                for (int blade = 0; blade < 6; blade++) {
                    poseStack.pushPose();
                    // Each blade sits 0.0016 above the one before, so overlapping blades do not
                    // share the same depth.
                    poseStack.translate(0, 1.3 + blade * 0.0016, 0);
                    // The six blades are 60 degrees apart. Each moves 0.118 out from the socket
                    // axis and then pivots there by the swing angle.
                    poseStack.mulPose(Axis.YP.rotation((float) (Math.PI * blade / 3)));
                    poseStack.translate(-0.118, 0, 0);
                    poseStack.mulPose(Axis.YP.rotation(angle));
                    draw(models.getModel(BLADE_MODEL), hub, poseStack, buffers, random, shades, lights, packedOverlay);
                    poseStack.popPose();
                }
                poseStack.popPose();
            }

            // The seal glow breathes slowly and swells with the charge inside.
            double seal = HubMotion.seal(ticks, inbound);
            if (seal > 0 && charge > 0) {
                // The breath runs from 0.6 to 1.0 with a period of about 3.9 seconds. The socket
                // term offsets its phase, so the three sockets do not pulse in step.
                float breath = 0.8f + 0.2f * Mth.sin(seconds * 1.6f + socket * 2.1f);
                // Charge enters through its square root: charge 0.25 gives a factor of 0.25 + 0.75
                // * 0.5 = 0.625, and full charge gives 1.
                float strength = (float) seal * breath * (0.25f + 0.75f * Mth.sqrt(charge));
                poseStack.pushPose();
                poseStack.translate(0, 1.3, 0);
                glow(SEAL_ID, models.getModel(SEAL_GLOW), hub, poseStack, buffers, random, strength, packedOverlay);
                poseStack.popPose();
            }

            poseStack.popPose();
        }
        poseStack.popPose();
    }

    /**
     * The world's directional shade for each face of the turned model, blended from the shades
     * along the rotated face normal.
     */
    private static float[][] shades(Level level, Quaternionf rotation) {
        var shades = new float[6][];
        for (var direction : Direction.values()) {
            var normal = new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ()).rotate(rotation);
            float shade = normal.x * normal.x * level.getShade(normal.x >= 0 ? Direction.EAST : Direction.WEST, true)
                    + normal.y * normal.y * level.getShade(normal.y >= 0 ? Direction.UP : Direction.DOWN, true)
                    + normal.z * normal.z * level.getShade(normal.z >= 0 ? Direction.SOUTH : Direction.NORTH, true);
            shades[direction.ordinal()] = new float[]{shade, shade, shade, shade};
        }
        return shades;
    }

    private static void draw(BakedModel model, ZpmHubBlockEntity hub, PoseStack poseStack,
                             MultiBufferSource buffers, RandomSource random, float[][] shades,
                             int[] lights, int overlay) {
        var consumer = buffers.getBuffer(RenderType.solid());
        for (var quad : model.getQuads(hub.getBlockState(), null, random)) {
            ObjMaterialRenderer.drawQuad(poseStack.last(), consumer, quad, shades[quad.getDirection().ordinal()], lights, overlay);
        }
    }

    /**
     * The height at which a module stands on its seat, from the top of the scaled module mesh.
     * The top is measured once per mesh.
     */
    private static double seating(BakedModel mesh, ZpmHubBlockEntity hub, RandomSource random) {
        // The cached top is only measured again when a different mesh object is passed in.
        if (mesh != topOf) {
            meshTop = QuadCut.top(mesh.getQuads(hub.getBlockState(), null, random));
            topOf = mesh;
        }
        // With a mesh top of 0.2 the seat is 1.2945 - 1.19894 * 0.2, about 1.0547.
        return 1.2945 - MODULE_SCALE * meshTop;
    }

    /**
     * Draws through the kept meshes when they are usable; a tinted mesh skips them while a shader
     * pack is in use. Returns false when the caller has to draw the model itself.
     */
    private static boolean kept(net.minecraft.resources.ResourceLocation id, BakedModel model, ZpmHubBlockEntity hub,
                                PoseStack poseStack, RandomSource random, int light, float tint) {
        // A shell's tint of 1 passes the tint test, so only a tinted module falls back to the
        // ordinary draw while a shader pack is in use.
        if (!KeptMeshes.usable()
                || tint > 1.001F && ShaderPacks.inUse()
                || !KeptMeshes.begin()) {
            return false;
        }
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(tint, tint, tint, 1);
        KeptMeshes.drawSmall(id, model.getQuads(hub.getBlockState(), null, random), poseStack.last(), light);
        // The shader colour is reset so later draws are not tinted.
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
        KeptMeshes.end();
        return true;
    }

    private static void drawTinted(BakedModel model, ZpmHubBlockEntity hub, PoseStack poseStack,
                                   MultiBufferSource buffers, RandomSource random, float[][] shades,
                                   int[] lights, float tint, int overlay) {
        var consumer = buffers.getBuffer(RenderType.solid());
        for (var quad : model.getQuads(hub.getBlockState(), null, random)) {
            consumer.putBulkData(poseStack.last(), quad, shades[quad.getDirection().ordinal()],
                    tint, tint, tint, 1, lights, overlay, true);
        }
    }

    /** Queues a glowing part for later when possible, otherwise draws it lifted right away. */
    private static void glow(net.minecraft.resources.ResourceLocation id, BakedModel model, ZpmHubBlockEntity hub,
                             PoseStack poseStack, MultiBufferSource buffers, RandomSource random,
                             float strength, int overlay) {
        // Strengths of 0.005 or less are dropped.
        if (strength <= 0.005f) {
            return;
        }
        // The queued draw gets a copy of the pose, because this stack entry is popped before the
        // queue is drawn.
        if (ControlChairRenderer.glowLater(id, model.getQuads(hub.getBlockState(), null, random), poseStack.last().copy(), strength)) {
            return;
        }
        ControlChairRenderer.liftedGlow(model.getQuads(hub.getBlockState(), null, random), poseStack.last(), strength, buffers, overlay);
    }

    @Override
    public boolean shouldRenderOffScreen(ZpmHubBlockEntity hub) {
        // The hub is still drawn when its block is off screen but its render bounds are not.
        return true;
    }
}
