package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.branelia.lantea.blockentity.ZpmAdapterBlockEntity;
import io.github.branelia.lantea.core.hub.AdapterMotion;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a plugged-in power source inside the adapter cage, together with its glow, the status
 * screen and the charge LEDs.
 */
public final class ZpmAdapterRenderer implements BlockEntityRenderer<ZpmAdapterBlockEntity> {

    public static final ModelResourceLocation SCREEN = model("block/zpm_adapter_glow_screen");
    public static final ModelResourceLocation LED = model("block/zpm_adapter_led");
    public static final List<ModelResourceLocation> MODELS = List.of(SCREEN, LED);
    /**
     * Ids handed to the kept meshes for the module, the shell and the module glow. The screen and
     * LED glows use their model ids instead.
     */
    private static final ResourceLocation KEPT_MODULE = Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "zpm_adapter_module"));
    private static final ResourceLocation KEPT_SHELL = Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "zpm_adapter_shell"));
    private static final ResourceLocation KEPT_MODULE_GLOW = Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "zpm_adapter_module_glow"));

    /** Where the module sits in the cage, horizontally. */
    private static final double CAGE_X = 0.358;
    private static final double CAGE_Z = 0.4716;
    /** Height of the module's seat in the cage before the insert animation lifts it. */
    private static final double SEAL = 0.4615;
    /** Scale the module mesh is drawn at. */
    private static final float MODULE_SCALE = 1.19894F;
    /**
     * Position of the first charge LED; each further LED steps along x by the spacing, towards
     * smaller x.
     */
    private static final double LED_FIRST_X = 0.5426;
    /**
     * LED n sits at LED_FIRST_X - n * LED_STEP, so the second LED is at 0.52556 and the fifth at
     * 0.47444.
     */
    private static final double LED_STEP = 0.01704;
    private static final double LED_Y = 0.6248;
    private static final double LED_Z = 0.2018;
    /** Tint of a module that is not lit at all. */
    private static final double UNLIT_TINT = 5.0;

    private static final double LIFT_OFF = 0.0015;

    /**
     * Mesh-space boxes of the glowing screen and of one LED, as min x, y, z followed by max x, y, z;
     * the glowing parts are grown around their middles.
     */
    private static final double[] SCREEN_BOX = {0.2373, 0.3621, 0.16062, 0.4503, 0.4899, 0.1734};
    /**
     * Every box needs a non-zero extent on each axis, because inflate divides by it.
     */
    private static final double[] LED_BOX = {-0.01278, 0.0, 0.0, 0.0, 0.00568, 0.0284};

    public ZpmAdapterRenderer(BlockEntityRendererProvider.Context context) {
    }

    private static ModelResourceLocation model(String path) {
        return ModelResourceLocation.standalone(Objects.requireNonNull(ResourceLocation.tryBuild("lantea", path)));
    }

    @Override
    public AABB getRenderBoundingBox(ZpmAdapterBlockEntity box) {
        return box.renderBounds();
    }

    @Override
    public void render(ZpmAdapterBlockEntity box, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        var level = box.getLevel();
        // With no level or no module nothing is drawn at all, not even the screen or the LEDs.
        if (level == null || box.module().isEmpty()) {
            return;
        }
        var models = Minecraft.getInstance().getModelManager();
        // The fixed seed makes getQuads return the same quads every frame.
        var random = RandomSource.create(42L);
        // Lit with the light of the block above the adapter.
        int light = LevelRenderer.getLightColor(level, box.getBlockPos().above());
        // One packed light per quad vertex, all four the same.
        int[] lights = {light, light, light, light};
        // Rotates by 180 degrees minus the facing's yaw, so a facing yaw of 90 gives a turn of 90
        // degrees.
        var turn = Axis.YP.rotationDegrees(-box.facing().toYRot() + 180);
        var shades = shades(level, turn);
        // Ticks since the current insert or removal began. partialTick makes it fractional, so the
        // animation moves smoothly between ticks.
        double ticks = level.getGameTime() - box.since() + partialTick;
        var inbound = !box.leaving();
        var charge = box.fraction();

        // The whole body rides its turn about the middle of the block.
        poseStack.pushPose();
        poseStack.translate(0.5, 0, 0.5);
        poseStack.mulPose(turn);
        poseStack.translate(-0.5, 0, -0.5);

        // The module in the cage, raised or lowered by the insert animation.
        poseStack.pushPose();
        poseStack.translate(CAGE_X, SEAL + AdapterMotion.lift(ticks, inbound), CAGE_Z);
        poseStack.scale(MODULE_SCALE, MODULE_SCALE, MODULE_SCALE);
        // A drained module stays unlit, and no module glow is drawn for it.
        var lit = charge > 0 ? AdapterMotion.glow(ticks, inbound) : 0.0;
        // A shell is never darkened; a module is darkest while unlit.
        boolean hollow = PowerSources.isShell(box.module());
        // The tint falls from UNLIT_TINT to 1 as lit rises: lit 0 gives 5, lit 0.5 gives 3, and
        // lit 1 gives 1.
        float tint = hollow ? 1f : (float) (1 + (UNLIT_TINT - 1) * (1 - lit));
        var mesh = models.getModel(hollow ? ZpmHubRenderer.SHELL_MODEL : ZpmHubRenderer.MODULE_MODEL);
        if (!kept(hollow ? KEPT_SHELL : KEPT_MODULE, mesh, box, poseStack, random, light, tint)) {
            draw(mesh, box, poseStack, buffers, random, shades, lights, tint, packedOverlay);
        }
        // The module glows from the inside; the charge turns it up further.
        float glow = (float) (AdapterMotion.glow(ticks, inbound) * (0.7 + 0.3 * charge));
        if (charge > 0) {
            glow(KEPT_MODULE_GLOW, models.getModel(ZpmHubRenderer.MODULE_GLOW), box, poseStack, buffers, random,
                    glow, packedOverlay);
        }
        poseStack.popPose();

        // The status screen glows along with the module.
        if (glow > 0) {
            poseStack.pushPose();
            inflate(poseStack, SCREEN_BOX);
            glow(SCREEN.id(), models.getModel(SCREEN), box, poseStack, buffers, random, glow, packedOverlay);
            poseStack.popPose();
        }

        // The lights, one by one, ending on what the fraction asks for
        var leds = AdapterMotion.leds(ticks, inbound, charge);
        for (int i = 0; i < leds; i++) {
            poseStack.pushPose();
            poseStack.translate(LED_FIRST_X - i * LED_STEP, LED_Y, LED_Z);
            inflate(poseStack, LED_BOX);
            glow(LED.id(), models.getModel(LED), box, poseStack, buffers, random, 1, packedOverlay);
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    /**
     * Grows a glowing part a little about the middle of its mesh-space box, so it sits just above
     * the surface it lies on.
     */
    private static void inflate(PoseStack poseStack, double[] box) {
        // Each axis grows by 0.003 in total, 0.0015 per side, whatever its size. The screen's x
        // scale is 1 + 0.003 / 0.213, about 1.014.
        double cx = (box[0] + box[3]) / 2, cy = (box[1] + box[4]) / 2, cz = (box[2] + box[5]) / 2;
        poseStack.translate(cx, cy, cz);
        poseStack.scale(
                (float) (1 + 0.003 / (box[3] - box[0])),
                (float) (1 + 0.003 / (box[4] - box[1])),
                (float) (1 + 0.003 / (box[5] - box[2])));
        poseStack.translate(-cx, -cy, -cz);
    }

    /**
     * The world's directional shade for each face of the turned model, blended from the shades
     * along the rotated face normal.
     */
    private static float[][] shades(Level level, Quaternionf rotation) {
        float[][] shades = new float[6][];
        for (var direction : net.minecraft.core.Direction.values()) {
            var normal = new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ()).rotate(rotation);
            // The squared components of a unit normal sum to 1, so this is a weighted mix. A
            // quarter turn leaves one component at 1 and gives exactly that face's shade.
            float shade = normal.x * normal.x * level.getShade(normal.x >= 0 ? net.minecraft.core.Direction.EAST : net.minecraft.core.Direction.WEST, true)
                    + normal.y * normal.y * level.getShade(normal.y >= 0 ? net.minecraft.core.Direction.UP : net.minecraft.core.Direction.DOWN, true)
                    + normal.z * normal.z * level.getShade(normal.z >= 0 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH, true);
            shades[direction.ordinal()] = new float[]{shade, shade, shade, shade};
        }
        return shades;
    }

    private static void draw(BakedModel model, ZpmAdapterBlockEntity box, PoseStack poseStack,
                             MultiBufferSource buffers, RandomSource random, float[][] shades,
                             int[] lights, float tint, int overlay) {
        var consumer = buffers.getBuffer(RenderType.solid());
        for (var quad : model.getQuads(box.getBlockState(), null, random)) {
            // The shade is picked by the quad's model-space direction, which is how the shades
            // array is indexed.
            consumer.putBulkData(poseStack.last(), quad, shades[quad.getDirection().ordinal()],
                    tint, tint, tint, 1, lights, overlay, true);
        }
    }

    /**
     * Draws through the kept meshes when they are usable; a tinted mesh skips them while a shader
     * pack is in use. Returns false when the caller has to draw the model itself.
     */
    private static boolean kept(ResourceLocation id, BakedModel model, ZpmAdapterBlockEntity box,
                                PoseStack poseStack, RandomSource random, int light, float tint) {
        // A shell's tint of 1 passes the tint test, so only a tinted module falls back to the
        // ordinary draw while a shader pack is in use.
        if (!KeptMeshes.usable() || tint > 1.001F && ShaderPacks.inUse() || !KeptMeshes.begin()) {
            return false;
        }
        RenderSystem.setShaderColor(tint, tint, tint, 1);
        KeptMeshes.drawSmall(id, model.getQuads(box.getBlockState(), null, random), poseStack.last(), light);
        // The shader colour is reset so later draws are not tinted.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        KeptMeshes.end();
        return true;
    }

    /** Queues a glowing part for later when possible, otherwise draws it lifted right away. */
    private static void glow(ResourceLocation id, BakedModel model, ZpmAdapterBlockEntity box,
                             PoseStack poseStack, MultiBufferSource buffers, RandomSource random,
                             float strength, int overlay) {
        // Strengths of 0.005 or less are dropped.
        if (strength <= 0.005f) {
            return;
        }
        // The queued draw gets a copy of the pose, because this stack entry is popped before the
        // queue is drawn.
        if (ControlChairRenderer.glowLater(id, model.getQuads(box.getBlockState(), null, random), poseStack.last().copy(), strength)) {
            return;
        }
        ControlChairRenderer.liftedGlow(model.getQuads(box.getBlockState(), null, random), poseStack.last(), strength, buffers, overlay);
    }

    @Override
    public boolean shouldRenderOffScreen(ZpmAdapterBlockEntity box) {
        // The adapter is still drawn when its block is off screen but its render bounds are not.
        return true;
    }
}
