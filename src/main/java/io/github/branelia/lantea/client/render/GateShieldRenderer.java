package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.shield.ShieldRise;
import io.github.branelia.lantea.core.transit.HorizonShape;
import io.github.branelia.lantea.integration.iris.ShaderPacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Covers each shielded gate with a veil that thins toward the rim. The veil spreads out as the
 * shield level rises and draws back as it falls, and carries a flare while the shield flashes.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class GateShieldRenderer {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("lantea", "textures/effect/gate_shield.png");

    private static final int SEGMENTS = 64;
    private static final int RINGS = 16;
    /** How far the veil sits off the ring's plane. */
    private static final double DEPTH = 0.06D;
    /** The veil stretches a little past the ring rather than stopping at its edge. */
    private static final double REACH = 1.06D;

    /** Multiplier on the rise cover before it is clamped to one. */
    private static final double DENSITY = 1.35D;
    /** Where the veil starts thinning, measured as a fraction of the ring's radius. */
    private static final double EDGE_FROM = 0.94D;
    /** What share of the cover is left at the ring edge itself. */
    private static final double EDGE_FLOOR = 0.45D;

    /** How ragged the waterline is around the edge, fixed from a seeded random. */
    private static final double[][] RAGGED = ragged();

    /** Gates drawn during one level-render pass, emptied once the pass ends. */
    private static final List<StargateControllerBlockEntity> SEEN = new ArrayList<>();

    /**
     * OpenGL enum values for GL_FRAMEBUFFER and GL_DRAW_FRAMEBUFFER_BINDING, used to bind and to
     * query the bound framebuffer.
     */
    private static final int GL_FRAMEBUFFER = 36160;
    private static final int GL_DRAW_FRAMEBUFFER_BINDING = 36006;

    private GateShieldRenderer() {}

    /**
     * Called from the block entity's own render hook. Queues the gate only while it has
     * anything to show.
     */
    static void queue(StargateControllerBlockEntity gate) {
        // Skipped only when the level is zero and the shield is down; a shield that is up at level
        // zero still queues.
        if (gate.shieldLevel(0F) <= 0D && !gate.shieldUp()) {
            return;
        }
        // Cap what we remember in case no pass drains the list.
        if (SEEN.size() > 64) {
            // Past 64 entries the whole list is dropped, not just the oldest; gates queue again
            // from their next render hook.
            SEEN.clear();
        }
        // Compared by identity, so a gate rendered twice in one pass is drawn once.
        for (StargateControllerBlockEntity seen : SEEN) {
            if (seen == gate) {
                return;
            }
        }
        SEEN.add(gate);
    }

    /**
     * Keeps the depth buffer before translucent geometry is drawn, then draws every queued gate
     * right after the level's translucent blocks.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            keepDepthBeforeTranslucent();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        drawQueued(event.getPartialTick().getGameTimeDeltaPartialTick(false),
                event.getPoseStack(), event.getCamera());
    }

    /**
     * Copies the main depth buffer away while it still holds only the opaque world, so it can be
     * swapped in while the veils are drawn. Skipped when shader transparency keeps translucent
     * geometry in its own target.
     */
    private static void keepDepthBeforeTranslucent() {
        // Reset first so every early return leaves the flag false for drawQueued.
        keptThisFrame = false;
        // Gates must already be queued when this stage runs for the copy to happen; otherwise
        // drawQueued draws without any depth swap.
        if (SEEN.isEmpty() || Minecraft.useShaderTransparency()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.getMainRenderTarget();
        // Flush pending batches so they land in the depth before it is copied.
        minecraft.renderBuffers().bufferSource().endBatch();
        // Restore whichever framebuffer was bound before the copy.
        int bound = GlStateManager._getInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        beforeTranslucent = fitted(beforeTranslucent, main);
        beforeTranslucent.copyDepthFrom(main);
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, bound);
        keptThisFrame = true;
    }

    /** The targets this renderer writes through, created lazily and kept for the whole run. */
    private static TextureTarget beforeTranslucent;
    private static TextureTarget afterTranslucent;
    private static boolean keptThisFrame;
    private static MultiBufferSource.BufferSource ownBuffers;

    /** Our own immediate buffer, not the level's shared one. */
    private static MultiBufferSource.BufferSource own() {
        if (ownBuffers == null) {
            // A separate buffer, so flushing the veil and flare render types never ends the
            // level's own pending batches; 1 << 18 is 262144 bytes of starting space.
            ownBuffers = MultiBufferSource.immediate(new ByteBufferBuilder(1 << 18));
        }
        return ownBuffers;
    }

    /** A target sized like {@code main}, made or resized to meet it. */
    private static TextureTarget fitted(TextureTarget target, RenderTarget main) {
        if (target == null) {
            target = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        } else if (target.width != main.width || target.height != main.height) {
            target.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        // Stencil is matched so both depth attachments share a format, which a depth blit between
        // them requires.
        if (main.isStencilEnabled() && !target.isStencilEnabled()) {
            target.enableStencil();
        }
        return target;
    }

    private static void drawQueued(float partialTick, PoseStack poseStack, Camera eye) {
        // The flag is read and reset together so a depth copy from an earlier frame is never
        // reused.
        boolean kept = keptThisFrame;
        keptThisFrame = false;
        if (SEEN.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = own();
        RenderTarget main = minecraft.getMainRenderTarget();
        // With shader transparency the translucent target is drawn into and the main target
        // still holds the opaque depth; otherwise the depth kept before translucent blocks is used.
        RenderTarget into = null;
        RenderTarget before = null;
        if (Minecraft.useShaderTransparency()) {
            into = minecraft.levelRenderer.getTranslucentTarget();
            before = main;
        } else if (kept) {
            into = main;
            before = beforeTranslucent;
        }
        // Depth is only swapped when both targets are the same size.
        boolean swapped = into != null && before != null
                && before.width == into.width && before.height == into.height;
        // copyDepthFrom binds other framebuffers, so the one bound now is kept to rebind after
        // each copy.
        int bound = GlStateManager._getInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        if (swapped) {
            // The level's last pending batch is finished so it is drawn against the translucent
            // depth before that depth is swapped out.
            minecraft.renderBuffers().bufferSource().endLastBatch();
            // The target's current depth is saved first so it can be put back once the veils are
            // drawn.
            afterTranslucent = fitted(afterTranslucent, into);
            afterTranslucent.copyDepthFrom(into);
            // The target's depth is swapped for the opaque-only depth, so the veils are
            // depth-tested against the opaque world alone and are not hidden by translucent
            // blocks.
            into.copyDepthFrom(before);
            GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, bound);
        }
        // This draws the veils with colour against the swapped depth; the pass below repeats them
        // for depth only.
        drawVeilsAndFlashes(partialTick, poseStack, eye, buffers);
        if (swapped) {
            // Put the translucent depth back, then write the veils' depth into it without colour.
            into.copyDepthFrom(afterTranslucent);
            GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, bound);
            // Anything drawn after this pass is depth-tested against the veils.
            RenderSystem.colorMask(false, false, false, false);
            drawVeils(partialTick, poseStack, eye.getPosition(), buffers);
            RenderSystem.colorMask(true, true, true, true);
        }
        // Cleared after every pass, so the queue only holds gates rendered since the last one.
        SEEN.clear();
    }

    private static void drawVeils(float partialTick, PoseStack poseStack, Vec3 camera,
            MultiBufferSource.BufferSource buffers) {
        for (StargateControllerBlockEntity gate : SEEN) {
            // Gates removed since they were queued are skipped.
            if (gate.isRemoved()) {
                continue;
            }
            BlockPos pos = gate.getBlockPos();
            poseStack.pushPose();
            // The pose stack is camera-relative here, so each gate is placed by its offset from
            // the camera.
            poseStack.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
            render(gate, partialTick, poseStack, buffers);
            poseStack.popPose();
        }
        // Flushed right away so the veils land before the flares and the depth-only pass.
        buffers.endBatch(RenderType.entityTranslucent(TEXTURE));
    }

    /**
     * Draws the veils, then the flare of every flashing gate, wound toward the side of the gate
     * the camera is on.
     */
    private static void drawVeilsAndFlashes(float partialTick, PoseStack poseStack, Camera eye,
            MultiBufferSource.BufferSource buffers) {
        Vec3 camera = eye.getPosition();
        drawVeils(partialTick, poseStack, camera, buffers);

        List<StargateControllerBlockEntity> flashing = new ArrayList<>();
        for (StargateControllerBlockEntity gate : SEEN) {
            // Only flashing gates with some level get a flare; the others have already drawn their
            // veil above.
            if (!gate.isRemoved() && gate.shieldFlashing(partialTick) && gate.shieldLevel(partialTick) > 0D) {
                flashing.add(gate);
            }
        }
        if (flashing.isEmpty()) {
            return;
        }
        for (StargateControllerBlockEntity gate : flashing) {
            poseStack.pushPose();
            BlockPos pos = gate.getBlockPos();
            poseStack.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
            flare(gate, partialTick, poseStack, buffers, side(gate, camera));
            poseStack.popPose();
        }
        // Flares are a separate batch ended after the veils, so they draw over them.
        buffers.endBatch(RenderType.eyes(FLARE));
    }

    /** Which face of the gate the camera is on: 1 in front, -1 behind. */
    private static double side(StargateControllerBlockEntity gate, Vec3 camera) {
        BlockPos pos = gate.getBlockPos();
        Direction facing = gate.getBlockState().getValue(StargateControllerBlock.FACING);
        // The camera's offset from the block centre along the facing; facing east, a camera at
        // block x + 2.5 gives 2.0.
        double ahead = (camera.x - pos.getX() - 0.5D) * facing.getStepX()
                + (camera.z - pos.getZ() - 0.5D) * facing.getStepZ();
        // Counts as in front only once the camera is past the veil's own depth.
        return ahead >= DEPTH ? 1D : -1D;
    }

    private static final int FLASH_RINGS = 32;
    private static final int FLASH_SEGMENTS = 128;
    private static final double FLASH_DARK = 0.002D;

    private static final ResourceLocation FLARE = ResourceLocation.fromNamespaceAndPath("lantea", "textures/effect/gate_shield_flare.png");

    /** The flare's colour, scaled by its light. */
    private static final float[] LILAC = {0.94F, 0.9F, 1F};

    private static final int PACK_FLARE_LAYERS = 4;
    private static final int PLAIN_FLARE_LAYERS = 3;

    /** How many times the flare is stacked; more when a shader pack is in use. */
    private static int flareLayers() {
        return ShaderPacks.inUse() ? PACK_FLARE_LAYERS : PLAIN_FLARE_LAYERS;
    }

    private static final double FLASH_OFF = 0.02D;

    private static final double[][] FLASH = new double[FLASH_RINGS + 1][FLASH_SEGMENTS];

    /** Sampled once rather than per vertex. */
    private static final double[] COS = circle(SEGMENTS, true);
    private static final double[] SIN = circle(SEGMENTS, false);
    private static final double[] FLASH_COS = circle(FLASH_SEGMENTS, true);
    private static final double[] FLASH_SIN = circle(FLASH_SEGMENTS, false);

    /** Flare texture directions around the rim, turned and mirrored by the flash seed. */
    private static final double[] TURNED_U = new double[FLASH_SEGMENTS + 1];
    private static final double[] TURNED_V = new double[FLASH_SEGMENTS + 1];

    private static double[] circle(int segments, boolean cosine) {
        double[] out = new double[segments + 1];
        for (int i = 0; i <= segments; i++) {
            // The extra entry at i = segments closes the circle, so segment + 1 on the last
            // segment stays in bounds.
            double angle = Math.PI * 2D * i / segments;
            out[i] = cosine ? Math.cos(angle) : Math.sin(angle);
        }
        return out;
    }

    private static void flare(StargateControllerBlockEntity gate, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, double side) {
        double level = gate.shieldLevel(partialTick);
        // Flash brightness at each vertex, clipped to the veil's current cover.
        for (int ring = 0; ring <= FLASH_RINGS; ring++) {
            double radius = ring / (double) FLASH_RINGS;
            for (int segment = 0; segment < FLASH_SEGMENTS; segment++) {
                // around is counted in veil segments: 128 flash segments over 64 give half steps,
                // so segment 3 samples around 1.5.
                double around = segment * (double) SEGMENTS / FLASH_SEGMENTS;
                FLASH[ring][segment] = gate.shieldFlash(partialTick,
                        radius * FLASH_COS[segment], radius * FLASH_SIN[segment]) * veil(radius, around, level);
            }
        }

        // The turn and mirroring of the flare texture, taken from the flash seed.
        long seed = gate.shieldFlashSeed();
        // Bits 16 to 31 of the seed give a turn in [0, 2π); bit 0 picks the mirror.
        double turn = ((seed >>> 16) & 0xFFFFL) / 65536D * 2D * Math.PI;
        double mirror = (seed & 1L) != 0L ? -1D : 1D;
        // Runs to FLASH_SEGMENTS inclusive because flareCorner reads index next, which reaches
        // FLASH_SEGMENTS.
        for (int segment = 0; segment <= FLASH_SEGMENTS; segment++) {
            double turned = Math.PI * 2D * segment / FLASH_SEGMENTS + turn;
            TURNED_U[segment] = mirror * Math.cos(turned);
            TURNED_V[segment] = Math.sin(turned);
        }

        Direction facing = gate.getBlockState().getValue(StargateControllerBlock.FACING);
        VertexConsumer out = buffers.getBuffer(RenderType.eyes(FLARE));
        PoseStack.Pose pose = poseStack.last();
        // The flare sits 0.02 toward the camera from the veil: 0.08 in front, 0.04 behind.
        double depth = DEPTH + side * 0.02D;

        // side > 0 picks the front winding.
        flareCells(out, pose, facing, depth, flareLayers(), side > 0D);
    }

    private static void flareCells(VertexConsumer out, PoseStack.Pose pose, Direction facing,
            double depth, int layers, boolean front) {
        for (int ring = 0; ring < FLASH_RINGS; ring++) {
            for (int segment = 0; segment < FLASH_SEGMENTS; segment++) {
                int next = segment + 1;
                // FLASH rows hold no closing entry, so the last cell reads segment 0 for
                // brightness while positions use next, whose entry repeats the start of the
                // circle.
                int wrap = next % FLASH_SEGMENTS;
                // Cells whose four corners are all at or below FLASH_DARK are skipped.
                if (FLASH[ring][segment] <= FLASH_DARK && FLASH[ring + 1][segment] <= FLASH_DARK
                        && FLASH[ring][wrap] <= FLASH_DARK && FLASH[ring + 1][wrap] <= FLASH_DARK) {
                    continue;
                }
                // Brightness is scaled to the layer count; with 3 layers, a flash of 0.5 gives
                // 1.5, drawn as one full layer and one at half.
                double a = layers * Math.min(1D, FLASH[ring][segment]);
                double b = layers * Math.min(1D, FLASH[ring + 1][segment]);
                double c = layers * Math.min(1D, FLASH[ring + 1][wrap]);
                double d = layers * Math.min(1D, FLASH[ring][wrap]);
                // Only as many layers as the brightest corner needs; each layer takes its share.
                int needed = Math.max(1, Math.min(layers, (int) Math.ceil(
                        Math.max(Math.max(a, b), Math.max(c, d)) - 1.0E-9D)));
                // The small epsilon keeps a value a hair above a whole number from adding a
                // near-empty layer; Math.max(1, …) keeps at least one.
                for (int layer = 0; layer < needed; layer++) {
                    // Winding is reversed depending on which side the camera is on.
                    if (front) {
                        flareCorner(out, pose, facing, ring, segment, depth, share(a, layer));
                        flareCorner(out, pose, facing, ring, next, depth, share(d, layer));
                        flareCorner(out, pose, facing, ring + 1, next, depth, share(c, layer));
                        flareCorner(out, pose, facing, ring + 1, segment, depth, share(b, layer));
                    } else {
                        flareCorner(out, pose, facing, ring, segment, depth, share(a, layer));
                        flareCorner(out, pose, facing, ring + 1, segment, depth, share(b, layer));
                        flareCorner(out, pose, facing, ring + 1, next, depth, share(c, layer));
                        flareCorner(out, pose, facing, ring, next, depth, share(d, layer));
                    }
                }
            }
        }
    }

    private static double share(double total, int layer) {
        // Layer n takes what is left after n full layers, clamped to [0, 1]; for 1.5, layer 0 gets
        // 1 and layer 1 gets 0.5.
        return Math.max(0D, Math.min(1D, total - layer));
    }

    private static void flareCorner(VertexConsumer out, PoseStack.Pose pose, Direction facing,
            int ring, int segment, double depth, double light) {
        double radius = ring / (double) FLASH_RINGS;
        // Only the outer ring is pushed out by REACH, matching the veil's rim.
        double reach = ring == FLASH_RINGS ? REACH : 1.0D;
        // Positions use the plain circle while UVs use the turned one, so the texture turns and
        // mirrors without moving the geometry.
        vertex(out, pose, facing, radius * reach, FLASH_COS[segment], FLASH_SIN[segment],
                depth, channel(LILAC[0], light), channel(LILAC[1], light), channel(LILAC[2], light),
                255,
                (float) (0.5D + radius * TURNED_U[segment] * 0.5D),
                (float) (0.5D - radius * TURNED_V[segment] * 0.5D));
    }

    private static int channel(float colour, double light) {
        // For example, 0.94 at full light gives 239.7, rounded to 240.
        return (int) Math.round(255D * Math.max(0D, Math.min(1D, colour * light)));
    }

    static void render(StargateControllerBlockEntity gate, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers) {
        double level = gate.shieldLevel(partialTick);
        if (level <= 0D) {
            return;
        }

        Direction facing = gate.getBlockState().getValue(StargateControllerBlock.FACING);
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(TEXTURE));
        PoseStack.Pose pose = poseStack.last();

        boolean flashing = gate.shieldFlashing(partialTick);
        // At full level without a flash only the centre and the thinning rim band need rings.
        int[] rings = level >= 1D && !flashing ? STEADY_RINGS : ALL_RINGS;

        // Cover is computed once per vertex and shared by the quads around it.
        for (int i = 0; i < rings.length; i++) {
            for (int segment = 0; segment <= SEGMENTS; segment++) {
                COVER[i][segment] = cover(gate, partialTick, flashing, rings[i], segment, level);
            }
        }

        // Ring 0 has radius zero, so its quads collapse into triangles around the centre.
        for (int i = 0; i < rings.length - 1; i++) {
            for (int segment = 0; segment < SEGMENTS; segment++) {
                place(out, pose, facing, rings[i], segment, COVER[i][segment]);
                place(out, pose, facing, rings[i + 1], segment, COVER[i + 1][segment]);
                place(out, pose, facing, rings[i + 1], segment + 1, COVER[i + 1][segment + 1]);
                place(out, pose, facing, rings[i], segment + 1, COVER[i][segment + 1]);
            }
        }
    }

    private static final int[] ALL_RINGS = IntStream.rangeClosed(0, RINGS).toArray();
    private static final int[] STEADY_RINGS = steadyRings();
    /**
     * Sized for ALL_RINGS, the longest ring list, and shared by every gate, so render fills and
     * uses it for one gate at a time.
     */
    private static final double[][] COVER = new double[RINGS + 1][SEGMENTS + 1];

    private static int[] steadyRings() {
        // 16 × 0.94 = 15.04, floored to 15, so the steady rings are 0, 15 and 16: one band from
        // the centre to where thinning starts, then the rim band.
        int even = (int) Math.floor(RINGS * EDGE_FROM);
        List<Integer> rings = new ArrayList<>();
        rings.add(0);
        // Math.max(1, …) keeps ring 0 from being added twice when EDGE_FROM is small.
        for (int ring = Math.max(1, even); ring <= RINGS; ring++) {
            rings.add(ring);
        }
        return rings.stream().mapToInt(Integer::intValue).toArray();
    }

    private static double cover(StargateControllerBlockEntity gate, float partialTick,
            boolean flashing, int ring, int segment, double level) {
        double cover = veil(ring, segment, level);
        if (flashing) {
            // The flash brightens the veil, scaled by the level.
            double radius = ring / (double) RINGS;
            double light = gate.shieldFlash(partialTick, radius * COS[segment], radius * SIN[segment]);
            // With cover 0.5, light 1 and level 1, the cover becomes 0.5 + 0.5 × 0.8 = 0.9.
            cover += (1D - cover) * 0.8D * light * Math.min(1D, level);
        }
        return cover;
    }

    /** The veil at one vertex. */
    private static double veil(int ring, int segment, double level) {
        return veil(ring / (double) RINGS, segment, level);
    }

    private static double veil(double radius, double around, double level) {
        // Interpolated rather than taken whole, so the waterline is continuous around the ring.
        int at = (int) Math.floor(around);
        double share = around - at;
        // Indices wrap with floorMod, so around 63.5 blends segment 63 with segment 0.
        double ragged = RAGGED[0][Math.floorMod(at, SEGMENTS)] * (1D - share)
                + RAGGED[0][Math.floorMod(at + 1, SEGMENTS)] * share;
        double cover = Math.min(1D, DENSITY * ShieldRise.cover(radius, ragged, level));

        // The cover thins toward the rim, down to EDGE_FLOOR at the edge itself.
        double toRim = Math.max(0D, Math.min(1D, (radius - EDGE_FROM) / (1D - EDGE_FROM)));
        // Smoothstep on toRim: at radius 0.97, toRim is 0.5 and edge is 1 − 0.55 × 0.5 = 0.725; at
        // radius 1 it is EDGE_FLOOR. With 16 rings only the outer ring lies past 0.94.
        double edge = 1D - (1D - EDGE_FLOOR) * toRim * toRim * (3D - 2D * toRim);
        return cover * edge;
    }

    private static void place(VertexConsumer out, PoseStack.Pose pose, Direction facing,
            int ring, int segment, double cover) {
        double radius = ring / (double) RINGS;
        double reach = ring == RINGS ? REACH : 1D;

        // The texture maps the disc onto its whole square with v growing downward: radius 1 at
        // angle 0 gives (1, 0.5).
        vertex(out, pose, facing, radius * reach, COS[segment], SIN[segment], DEPTH,
                255, 255, 255, (int) Math.round(255D * cover),
                (float) (0.5D + radius * COS[segment] * 0.5D),
                (float) (0.5D - radius * SIN[segment] * 0.5D));
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Direction facing,
            double out, double cos, double sin, double depth, int red, int green, int blue,
            int alpha, float u, float v) {
        // The disc is stretched to the horizon's shape and pushed along the facing by depth.
        HorizonShape shape = HorizonShape.MILKY_WAY;
        // across is the facing turned clockwise, the disc's horizontal axis; depth moves the disc
        // along the facing itself.
        Direction across = facing.getClockWise();
        double x = out * cos;
        double y = out * sin;
        buffer.addVertex(pose.pose(),
                        (float) (0.5D + across.getStepX() * x * shape.halfWidth() + facing.getStepX() * depth),
                        (float) (shape.centreUp() + y * shape.halfHeight()),
                        (float) (0.5D + across.getStepZ() * x * shape.halfWidth() + facing.getStepZ() * depth))
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, facing.getStepX(), 0F, facing.getStepZ());
    }

    /** Random value per segment, smoothed with its neighbours; seeded, so it is the same every run. */
    private static double[][] ragged() {
        Random random = new Random(7L);
        double[] around = new double[SEGMENTS];
        for (int i = 0; i < SEGMENTS; i++) {
            around[i] = random.nextDouble();
        }
        double[][] out = new double[RINGS + 1][SEGMENTS];
        for (int ring = 0; ring <= RINGS; ring++) {
            for (int segment = 0; segment < SEGMENTS; segment++) {
                double a = around[segment];
                double b = around[(segment + 1) % SEGMENTS];
                double c = around[(segment + SEGMENTS - 1) % SEGMENTS];
                // The weights sum to one, so each value stays below 0.3.
                out[ring][segment] = (a * 0.5D + b * 0.25D + c * 0.25D) * 0.3D;
            }
        }
        return out;
    }
}
