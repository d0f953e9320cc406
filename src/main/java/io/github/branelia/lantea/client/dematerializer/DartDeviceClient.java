package io.github.branelia.lantea.client.dematerializer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import io.github.branelia.lantea.core.dart.DartHullMap;
import io.github.branelia.lantea.core.dematerializer.DeviceSocket;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.dematerializer.DartDevice;
import io.github.branelia.lantea.dematerializer.DematerializerBlock;
import io.github.branelia.lantea.dematerializer.DematerializerNetwork;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * The dart's beam device seen from outside: aiming at its lens through the hull,
 * mining a fitted device, putting a held device into an unfitted dart, and drawing
 * the lens highlight and the crack stages the server reports.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class DartDeviceClient {

    private DartDeviceClient() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation HULL = ResourceLocation.fromNamespaceAndPath(
            "lantea", "models/entity/wraith_dart/wraith_dart.obj");

    /** Alpha of the aimed lens when the dart's beam is fitted. */
    private static final float LIT = 0.12F;

    /** Alpha of the aimed lens when the dart's beam is not fitted. */
    private static final float GHOST_LIT = 0.25F;

    /** Alpha of unfitted lenses shown nearby while the player holds the device. */
    private static final float SHOWN = 0.12F;

    /** How far around the player unfitted lenses are shown. */
    private static final double SHOWN_WITHIN = 12.0;

    /** Offset of the lens overlay along each quad's normal. */
    private static final double LIGHT_OFF = 0.003;

    /** Offset of the crack overlay along each quad's normal. */
    private static final double CRACKS_OFF = 0.005;

    /**
     * Stays null when the resource is missing or unreadable. Because modelRead is set before
     * reading, a failed read is never retried and aiming stays off.
     */
    private static @Nullable DartHullMap hull;
    private static boolean modelRead;

    /** Crack stage shown, by dart id. */
    private static final Map<Integer, Integer> CRACKS_SHOWN = new HashMap<>();

    /**
     * Id of the dart whose device is being mined, or -1 when none.
     */
    private static int mining = -1;

    /**
     * distance is the ray parameter where the look ray meets the lens, compared against the
     * interaction limit.
     */
    private record Target(WraithDart dart, boolean fitted, double distance) {}

    static void crack(DartDevice.CrackS2C message) {
        // A negative stage means the cracks are cleared for that dart.
        if (message.crack() < 0) {
            CRACKS_SHOWN.remove(message.dart());
        } else {
            CRACKS_SHOWN.put(message.dart(), message.crack());
        }
    }

    private static boolean model() {
        if (!modelRead) {
            modelRead = true;
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(HULL);
            if (res.isPresent()) {
                try (InputStream in = res.get().open()) {
                    hull = DartHullMap.of(DartHullMap.readObj(in));
                } catch (Exception e) {
                    LOGGER.warn("Could not read the Wraith dart's hull", e);
                }
            }
        }
        return hull != null;
    }

    @Nullable
    private static Target aim(Minecraft mc, float partialTick) {
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null || player.isSpectator() || !model()) {
            return null;
        }
        Vec3 origin = player.getEyePosition(partialTick);
        Vec3 look = player.getViewVector(partialTick);
        double limit = player.blockInteractionRange();
        HitResult hr = mc.hitResult;
        // The reach is cut short by whatever the crosshair already hits first, unless that hit is
        // the dart itself. The lens lies inside the dart's own hitbox, which would otherwise
        // always block it.
        if (hr != null && hr.getType() != HitResult.Type.MISS
                && !(hr instanceof EntityHitResult h && DartDevice.dartOf(h.getEntity()) != null)) {
            limit = Math.min(limit, hr.getLocation().distanceTo(origin));
        }
        boolean holds = DartDevice.holdsDevice(player);
        Target best = null;
        // search wider than the reach, since the lens sits well inside a large hull
        for (WraithDart dart : level.getEntitiesOfClass(WraithDart.class,
                player.getBoundingBox().inflate(limit + 8.0))) {
            if (!shown(dart)) {
                continue;
            }
            boolean fitted = DartBeamsClient.fitted(dart);
            if (!fitted && !holds) {
                continue; // an unfitted dart only matters to a player holding the device
            }
            // The eye ray is turned into the dart's own frame, at its interpolated position and
            // yaw.
            double[] l = DartDevice.local(dart.getPosition(partialTick),
                    dart.getViewYRot(partialTick), origin, look);
            double t = DeviceSocket.hit(l[0], l[1], l[2], l[3], l[4], l[5]);
            // Keeps the nearest hit within reach. On equal distance the dart found first wins.
            if (t < 0 || t > limit || (best != null && t >= best.distance())) {
                continue;
            }
            // the lens must not be hidden behind the hull
            if (!hull.clear(l[0], l[1], l[2], l[3], l[4], l[5], t - 0.03)) {
                continue;
            }
            best = new Target(dart, fitted, t);
        }
        return best;
    }

    /** A dart whose device is open and that is standing still. */
    private static boolean shown(WraithDart dart) {
        // Squared speed of at most 0.0001, meaning under 0.01 blocks per tick.
        return DartDevice.open(dart) && dart.motionSeen().lengthSqr() <= 0.0001;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            mining = -1;
            return;
        }
        // the aim only counts while the crosshair is alive: not in an inventory, not as a spectator
        Target target = mc.screen == null && mc.options.keyAttack.isDown()
                && mc.mouseHandler.isMouseGrabbed() ? aim(mc, 1.0F) : null;
        // Only fitted devices can be mined, so aiming at an unfitted lens counts as not mining.
        int now = target != null && target.fitted() ? target.dart().getId() : -1;
        // A stop is sent only to the dart no longer aimed at. The start is resent every tick while
        // mining goes on.
        if (mining >= 0 && now != mining) {
            DematerializerNetwork.sendToServer(new DartDevice.MineC2S(mining, false));
        }
        mining = now;
        if (mining >= 0) {
            DematerializerNetwork.sendToServer(new DartDevice.MineC2S(mining, true));
            player.swing(InteractionHand.MAIN_HAND); // a held attack key gives no clicks, so swing each tick
        }
    }

    @SubscribeEvent
    public static void onInput(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !(event.isAttack() || event.isUseItem())) {
            return;
        }
        Target target = aim(mc, mc.getTimer().getGameTimeDeltaPartialTick(false));
        if (target == null) {
            return;
        }
        // Attacking a fitted lens is cancelled. Using an unfitted lens with the device in the main
        // hand sends a put and swings. All other clicks go through unchanged.
        if (event.isAttack() && target.fitted()) {
            event.setCanceled(true); // mining is handled by the tick
            event.setSwingHand(false);
        } else if (event.isUseItem() && !target.fitted()
                && event.getHand() == InteractionHand.MAIN_HAND
                && DartDevice.holdsDevice(mc.player)) {
            event.setCanceled(true);
            event.setSwingHand(true);
            DematerializerNetwork.sendToServer(new DartDevice.PutC2S(target.dart().getId()));
        }
    }

    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getBlockState(event.getTarget().getBlockPos())
                .getBlock() instanceof DematerializerBlock) {
            event.setCanceled(true);
            return; // dematerializer blocks draw no outline
        }
        // While a lens is aimed at, the block outline behind it is hidden.
        if (aim(mc, event.getDeltaTracker().getGameTimeDeltaPartialTick(false)) != null) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null || !model()) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Hiding the GUI hides every lens overlay.
        Target target = mc.options.hideGui ? null : aim(mc, partialTick);
        boolean drew = false;
        if (target != null) {
            // the lens under the crosshair
            drawLens(poseStack, buffers.getBuffer(RenderType.debugQuads()), camera,
                    target.dart(), partialTick, target.fitted() ? LIT : GHOST_LIT);
            drew = true;
        }
        // while holding the device, show the lenses of unfitted darts nearby
        if (!mc.options.hideGui && DartDevice.holdsDevice(player)) {
            for (WraithDart dart : level.getEntitiesOfClass(WraithDart.class,
                    player.getBoundingBox().inflate(SHOWN_WITHIN))) {
                // The aimed dart is skipped here, so it is not drawn a second time at SHOWN alpha.
                if (target != null && target.dart() == dart || !shown(dart)
                        || DartBeamsClient.fitted(dart)) {
                    continue;
                }
                drawLens(poseStack, buffers.getBuffer(RenderType.debugQuads()), camera,
                        dart, partialTick, SHOWN);
                drew = true;
            }
        }
        // Only flushed when something was drawn.
        if (drew) {
            buffers.endBatch(RenderType.debugQuads());
        }

        if (CRACKS_SHOWN.isEmpty()) {
            return;
        }
        // forget cracks on darts that are no longer loaded
        CRACKS_SHOWN.entrySet().removeIf(crack ->
                !(level.getEntity(crack.getKey()) instanceof WraithDart));
        for (Map.Entry<Integer, Integer> crack : CRACKS_SHOWN.entrySet()) {
            if (!(level.getEntity(crack.getKey()) instanceof WraithDart dart)) {
                continue;
            }
            // crack stages map onto the ten block-breaking stages
            RenderType type = ModelBakery.DESTROY_TYPES.get(
                    Math.max(0, Math.min(9, crack.getValue())));
            Vec3 pos = dart.getPosition(partialTick);
            push(poseStack, camera, pos, dart.getViewYRot(partialTick));
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(pos));
            cracks(poseStack.last(), buffers.getBuffer(type), light);
            poseStack.popPose();
            // Each stage is its own render type, so each dart's batch is flushed on its own.
            buffers.endBatch(type);
        }
    }

    /** Pushes the dart's model frame: its position relative to the camera, turned by its yaw. */
    private static void push(PoseStack poseStack, Vec3 camera, Vec3 pos, float yRot) {
        poseStack.pushPose();
        poseStack.translate(pos.x - camera.x, pos.y - camera.y, pos.z - camera.z);
        // A yaw of 0 turns the model by 180 degrees, and a yaw of 90 by 90.
        poseStack.mulPose(Axis.YP.rotation((float) Math.toRadians(180.0 - yRot)));
    }

    /** Draws the lens quads as a white translucent overlay with the given alpha. */
    private static void drawLens(PoseStack poseStack, VertexConsumer consumer, Vec3 camera,
            WraithDart dart, float partialTick, float alpha) {
        push(poseStack, camera, dart.getPosition(partialTick), dart.getViewYRot(partialTick));
        Matrix4f pose = poseStack.last().pose();
        // The overlay sits LIGHT_OFF (0.003) out along each normal. The cracks sit further out at
        // CRACKS_OFF (0.005), so they draw over both the lens and the hull.
        for (BakedQuad quad : DartLens.quads()) {
            float[] n = normal(quad);
            for (int i = 0; i < 4; i++) {
                float[] c = DartLens.corner(quad, i);
                consumer.addVertex(pose,
                        (float) (c[0] + n[0] * LIGHT_OFF),
                        (float) (c[1] + n[1] * LIGHT_OFF),
                        (float) (c[2] + n[2] * LIGHT_OFF)).setColor(1.0F, 1.0F, 1.0F, alpha);
            }
        }
        poseStack.popPose();
    }

    /** Draws the block-breaking texture over the lens quads. */
    private static void cracks(PoseStack.Pose pose, VertexConsumer out, int light) {
        Matrix4f matrix = pose.pose();
        // UV spans: x from -0.1 and z from 3.257 over 0.2, y down from 0.84 over 0.155
        double a = 0.2, b = 0.155;
        for (BakedQuad quad : DartLens.quads()) {
            float[] n = normal(quad);
            // the dominant axis of the normal picks which plane the UVs come from
            int f = Math.abs(n[1]) >= Math.abs(n[0]) && Math.abs(n[1]) >= Math.abs(n[2])
                    ? 1 : Math.abs(n[0]) >= Math.abs(n[2]) ? 0 : 2;
            for (int i = 0; i < 4; i++) {
                float[] c = DartLens.corner(quad, i);
                // For a corner at x 0.0, z 3.357 and y 0.685, this gives u 0.5, w 0.5 and v -1.0.
                double u = (c[0] - -0.1) / a;
                double w = (c[2] - 3.257) / a;
                double v = (c[1] - 0.84) / b;
                float cu = (float) (f == 0 ? w : u);
                float cv = (float) (f == 1 ? w : v);
                out.addVertex(matrix,
                                (float) (c[0] + n[0] * CRACKS_OFF),
                                (float) (c[1] + n[1] * CRACKS_OFF),
                                (float) (c[2] + n[2] * CRACKS_OFF))
                        .setColor(1.0F, 1.0F, 1.0F, 1.0F)
                        .setUv(cu, cv)
                        .setLight(light)
                        .setNormal(pose, n[0], n[1], n[2]);
            }
        }
    }

    /** The quad's unit normal from the cross product of its diagonals; straight down if degenerate. */
    private static float[] normal(BakedQuad quad) {
        float[] a = DartLens.corner(quad, 0);
        float[] b = DartLens.corner(quad, 1);
        float[] c = DartLens.corner(quad, 2);
        float[] d = DartLens.corner(quad, 3);
        // The diagonals run from corner 0 to 2 and from 1 to 3. The sign of the normal follows the
        // winding of the quad's corners.
        float px = c[0] - a[0], py = c[1] - a[1], pz = c[2] - a[2];
        float qx = d[0] - b[0], qy = d[1] - b[1], qz = d[2] - b[2];
        float nx = py * qz - pz * qy;
        float ny = pz * qx - px * qz;
        float nz = px * qy - py * qx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-9F) {
            return new float[] {0, -1, 0};
        }
        return new float[] {nx / len, ny / len, nz / len};
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Mining is reset without sending a stop, since the connection is closing.
        CRACKS_SHOWN.clear();
        mining = -1;
    }
}
