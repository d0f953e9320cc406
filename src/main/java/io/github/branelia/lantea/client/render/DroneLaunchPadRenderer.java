package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.block.DroneLaunchPadBlock;
import io.github.branelia.lantea.blockentity.DroneLaunchPadBlockEntity;
import io.github.branelia.lantea.core.chair.LaunchPads;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.Objects;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/// Renders the 2x2 drone launch pad: the animated iris and its glow on top and, while
/// the iris is not closed, the shaft walls, the floor, the racks and the stored drones.
public class DroneLaunchPadRenderer implements BlockEntityRenderer<DroneLaunchPadBlockEntity> {
    private static final ResourceLocation FRAMES = id("textures/entity/launch_pad_iris.png");
    private static final ResourceLocation FRAMES_GLOW = id("textures/entity/launch_pad_iris_glow.png");
    private static final ResourceLocation GLOW = id("textures/entity/launch_pad_glow.png");
    // Height of the glow layers above the top of the pad.
    private static final float GLOW_LIFT = 0.004F;
    private static final float GLOW_STRENGTH = 0.18F;
    private static final ResourceLocation RACK = id("textures/entity/launch_pad_rack.png");
    private static final ResourceLocation WALL = id("textures/entity/launch_pad_shaft.png");
    private static final ResourceLocation FLOOR = id("textures/entity/launch_pad_floor.png");

    /**
     * Half the pad width: the pad spans 0 to 2 on x and z with its centre at (1,1). It is also the
     * height of the pad top.
     */
    private static final float HALF = 1.0F;
    // Rack prongs: distance from the slot centre, half thickness and height.
    private static final float PRONG_OUT = 0.105F;
    private static final float PRONG_HALF = 0.012F;
    private static final float PRONG_HIGH = 0.32F;
    // Height of the resting drone's tail above the floor, scaled with the drone.
    private static final float REST_TAIL = 0.7429F;

    // Shading of the shaft walls at the top and at the bottom.
    private static final float BRIGHT_TOP = 0.95F;
    private static final float BRIGHT_DEEP = 0.42F;

    // Small lift of flat layers above the surface they cover.
    private static final float PROUD = 0.002F;
    // Light levels lost inside the shaft.
    private static final int SHADE = 3;
    /**
     * Render distance in blocks, returned by getViewDistance.
     */
    private static final int VIEW = 96;

    private final ItemRenderer items;
    private final ItemStack atRest = new ItemStack(LanteaItems.DRONE.get());

    public DroneLaunchPadRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.getItemRenderer();
    }

    private static ResourceLocation id(String path) {
        // tryBuild returns null for an invalid path; this turns that into a failure when the class
        // loads.
        return Objects.requireNonNull(ResourceLocation.tryBuild("lantea", path));
    }

    @Override
    public void render(DroneLaunchPadBlockEntity pad, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        Level level = pad.getLevel();
        if (level == null) {
            return;
        }
        // The brightest light above the four blocks is used instead of the given light, so all of
        // the 2x2 pad shades alike.
        int lit = light(level, pad);
        // Game time plus partial tick keeps the animation smooth between ticks; as a double it
        // keeps fractions at large game times.
        double age = (double) level.getGameTime() + partialTick;
        int frame = LaunchPads.frame(pad.openness(age));
        // Frames sit side by side along u, each 1/12 of the width; frame 3 spans u 0.25 to 0.333.
        // A frame outside 0 to 11 would sample past the texture.
        float u0 = frame / 12.0F;
        float u1 = (frame + 1) / 12.0F;
        // The iris, one of twelve frames side by side in the texture.
        flat(buffers.getBuffer(RenderType.entityCutoutNoCull(FRAMES)), pose.last(),
                HALF + PROUD, u0, u1, 1.0F, lit);
        float glow = GLOW_STRENGTH * (float) pad.glow(age,
                pad.getBlockState().getValue(DroneLaunchPadBlock.LINKED));
        if (glow > 0.0F) {
            VertexConsumer add = buffers.getBuffer(RenderType.eyes(GLOW));
            // Full-bright, because the glow ignores the level's light.
            flat(add, pose.last(), HALF + GLOW_LIFT, 0.0F, 1.0F, glow, LightTexture.FULL_BRIGHT);
            flat(buffers.getBuffer(RenderType.eyes(FRAMES_GLOW)), pose.last(),
                    HALF + GLOW_LIFT, u0, u1, glow, LightTexture.FULL_BRIGHT);
        }
        // Frame 0 is the closed iris; nothing below it can be seen.
        if (frame == 0) {
            return;
        }
        walls(buffers.getBuffer(RenderType.entityCutoutNoCull(WALL)), pose.last(), lit);
        // The floor uses the bottom shade of the walls so the two meet without a seam.
        flat(buffers.getBuffer(RenderType.entityCutoutNoCull(FLOOR)), pose.last(),
                PROUD, 0.0F, 1.0F, BRIGHT_DEEP, lit);
        racks(buffers.getBuffer(RenderType.entityCutoutNoCull(RACK)), pose.last(),
                deep(lit));
        drones(level, pad, pose, buffers, lit, age);
    }

    /// Draws the drones held by each of the four pad blocks in their rack slots.
    private void drones(Level level, DroneLaunchPadBlockEntity pad, PoseStack pose,
            MultiBufferSource buffers, int lit, double age) {
        BlockPos centre = pad.getBlockPos();
        int dark = deep(lit);
        for (int i = 0; i < 4; i++) {
            BlockState state = level.getBlockState(DroneLaunchPadBlock.at(centre, i));
            // Skip a block that is no longer part of the pad, such as a broken one.
            if (!(state.getBlock() instanceof DroneLaunchPadBlock)) {
                continue;
            }
            int drones = state.getValue(DroneLaunchPadBlock.DRONES);
            for (int slot = 0; slot < drones; slot++) {
                double shown = pad.sunk(i, slot, age);
                // A negative value means the drone is not drawn this frame.
                if (shown < 0.0) {
                    continue;
                }
                pose.pushPose();
                // Double.MAX_VALUE marks a drone resting in its slot.
                float scale = (float) (shown == Double.MAX_VALUE ? 0.85 : LaunchPads.shrunk(shown));
                double hover = shown == Double.MAX_VALUE ? 0.0 : LaunchPads.sunk(shown);
                pose.translate(HALF + LaunchPads.slotEast(i, slot),
                        0.03 + REST_TAIL * scale + hover,
                        HALF + LaunchPads.slotSouth(i, slot));
                pose.scale(scale, scale, scale);
                pose.mulPose(Axis.YP.rotationDegrees(180.0F));
                // The model is turned first 90° about X and then 180° about Y, as pose rotations
                // apply in reverse order.
                pose.mulPose(Axis.XP.rotationDegrees(90.0F));
                items.renderStatic(atRest, ItemDisplayContext.NONE, dark, OverlayTexture.NO_OVERLAY,
                        pose, buffers, level, (int) centre.asLong() + i * 4 + slot);
                pose.popPose();
            }
        }
    }

    /// The given light, a few levels darker.
    private static int deep(int lit) {
        // Both channels drop by SHADE and stop at 0: block 12 and sky 2 become 9 and 0.
        return LightTexture.pack(Math.max(0, LightTexture.block(lit) - SHADE),
                Math.max(0, LightTexture.sky(lit) - SHADE));
    }

    /// One quad per edge of the shaft outline, facing the pad centre.
    private static void walls(VertexConsumer consumer, PoseStack.Pose pose, int lit) {
        // cornerEast and cornerSouth are also called with i + 1 == corners(), so they must wrap
        // that index to the first corner to close the outline.
        for (int i = 0; i < LaunchPads.corners(); i++) {
            float x0 = HALF + (float) LaunchPads.cornerEast(i);
            float z0 = HALF + (float) LaunchPads.cornerSouth(i);
            float x1 = HALF + (float) LaunchPads.cornerEast(i + 1);
            float z1 = HALF + (float) LaunchPads.cornerSouth(i + 1);
            // Consecutive corners must differ; a zero-length edge would divide by zero in the
            // normal below.
            float length = (float) Math.hypot(x1 - x0, z1 - z0);
            // Edge normal on the centre side (the centre is at (1,1)).
            float nx = -(z1 - z0) / length;
            float nz = (x1 - x0) / length;
            // Flip the normal when it points away from the centre, tested by its dot product with
            // the vector from the edge midpoint to (1,1).
            if (nx * (HALF - (x0 + x1) / 2) + nz * (HALF - (z0 + z1) / 2) < 0.0F) {
                nx = -nx;
                nz = -nz;
            }
            float u0 = 0.0F;
            // u runs one texture width per block of edge, capped at one width, so a 0.5 long edge
            // shows the left half and long edges stretch a single copy.
            float u1 = Math.min(1.0F, length);
            float v0 = 0.0F;
            float v1 = 1.0F;
            vertex(consumer, pose, x0, HALF, z0, u0, v0, BRIGHT_TOP, lit, nx, 0.0F, nz);
            vertex(consumer, pose, x0, 0.0F, z0, u0, v1, BRIGHT_DEEP, lit, nx, 0.0F, nz);
            vertex(consumer, pose, x1, 0.0F, z1, u1, v1, BRIGHT_DEEP, lit, nx, 0.0F, nz);
            vertex(consumer, pose, x1, HALF, z1, u1, v0, BRIGHT_TOP, lit, nx, 0.0F, nz);
        }
    }

    /// Three prongs around every slot of every pad block.
    private static void racks(VertexConsumer consumer, PoseStack.Pose pose, int lit) {
        // Same base height as the 0.03 lift of the drones.
        float bottom = 0.03F;
        float top = bottom + PRONG_HIGH;
        for (int i = 0; i < 4; i++) {
            for (int slot = 0; slot < 4; slot++) {
                float cx = HALF + (float) LaunchPads.slotEast(i, slot);
                float cz = HALF + (float) LaunchPads.slotSouth(i, slot);
                // Three prongs 120° apart.
                for (int k = 0; k < 3; k++) {
                    // The π/6 offset puts the prongs at 30°, 150° and 270°.
                    double angle = 2 * Math.PI * k / 3 + Math.PI / 6;
                    float px = cx + PRONG_OUT * (float) Math.cos(angle);
                    float pz = cz + PRONG_OUT * (float) Math.sin(angle);
                    prong(consumer, pose, px, pz, bottom, top, lit);
                }
            }
        }
    }

    /// A thin square post: four sides and a top.
    private static void prong(VertexConsumer consumer, PoseStack.Pose pose,
            float cx, float cz, float bottom, float top, int lit) {
        float x0 = cx - PRONG_HALF;
        float x1 = cx + PRONG_HALF;
        float z0 = cz - PRONG_HALF;
        float z1 = cz + PRONG_HALF;
        // vTop is PRONG_HIGH and uw equals 2 * PRONG_HALF, so the texture maps one unit per
        // block; change uw together with PRONG_HALF.
        float vTop = PRONG_HIGH;
        float uw = 0.024F;
        float bright = 0.7F;
        vertex(consumer, pose, x1, top, z0, 0.0F, 0.0F, bright, lit, 0.0F, 0.0F, -1.0F);
        vertex(consumer, pose, x1, bottom, z0, 0.0F, vTop, bright, lit, 0.0F, 0.0F, -1.0F);
        vertex(consumer, pose, x0, bottom, z0, uw, vTop, bright, lit, 0.0F, 0.0F, -1.0F);
        vertex(consumer, pose, x0, top, z0, uw, 0.0F, bright, lit, 0.0F, 0.0F, -1.0F);
        vertex(consumer, pose, x0, top, z1, 0.0F, 0.0F, bright, lit, 0.0F, 0.0F, 1.0F);
        vertex(consumer, pose, x0, bottom, z1, 0.0F, vTop, bright, lit, 0.0F, 0.0F, 1.0F);
        vertex(consumer, pose, x1, bottom, z1, uw, vTop, bright, lit, 0.0F, 0.0F, 1.0F);
        vertex(consumer, pose, x1, top, z1, uw, 0.0F, bright, lit, 0.0F, 0.0F, 1.0F);
        vertex(consumer, pose, x0, top, z0, 0.0F, 0.0F, bright, lit, -1.0F, 0.0F, 0.0F);
        vertex(consumer, pose, x0, bottom, z0, 0.0F, vTop, bright, lit, -1.0F, 0.0F, 0.0F);
        vertex(consumer, pose, x0, bottom, z1, uw, vTop, bright, lit, -1.0F, 0.0F, 0.0F);
        vertex(consumer, pose, x0, top, z1, uw, 0.0F, bright, lit, -1.0F, 0.0F, 0.0F);
        vertex(consumer, pose, x1, top, z1, 0.0F, 0.0F, bright, lit, 1.0F, 0.0F, 0.0F);
        vertex(consumer, pose, x1, bottom, z1, 0.0F, vTop, bright, lit, 1.0F, 0.0F, 0.0F);
        vertex(consumer, pose, x1, bottom, z0, uw, vTop, bright, lit, 1.0F, 0.0F, 0.0F);
        vertex(consumer, pose, x1, top, z0, uw, 0.0F, bright, lit, 1.0F, 0.0F, 0.0F);
        // The top is full brightness and the sides 0.7. There is no bottom face, as the post
        // stands on the floor.
        vertex(consumer, pose, x0, top, z0, 0.0F, 0.0F, 1.0F, lit, 0.0F, 1.0F, 0.0F);
        vertex(consumer, pose, x0, top, z1, 0.0F, uw, 1.0F, lit, 0.0F, 1.0F, 0.0F);
        vertex(consumer, pose, x1, top, z1, uw, uw, 1.0F, lit, 0.0F, 1.0F, 0.0F);
        vertex(consumer, pose, x1, top, z0, uw, 0.0F, 1.0F, lit, 0.0F, 1.0F, 0.0F);
    }

    /// The brightest block and sky light found above the four pad blocks.
    private static int light(Level level, DroneLaunchPadBlockEntity pad) {
        BlockPos above = pad.getBlockPos().above();
        int block = 0;
        int sky = 0;
        // The pad entity sits at the north-west block; the other three blocks lie east, south and
        // south-east.
        for (BlockPos column : new BlockPos[] {above, above.east(), above.south(), above.east().south()}) {
            int sample = LevelRenderer.getLightColor(level, column);
            block = Math.max(block, LightTexture.block(sample));
            sky = Math.max(sky, LightTexture.sky(sample));
        }
        return LightTexture.pack(block, sky);
    }

    /**
     * A horizontal quad over the whole 2x2 pad at height y. u runs from u0 to u1 along x and v
     * from 0 to 1 along z.
     */
    private static void flat(VertexConsumer consumer, PoseStack.Pose pose, float y,
            float u0, float u1, float bright, int lit) {
        vertex(consumer, pose, 0.0F, y, 0.0F, u0, 0.0F, bright, lit, 0.0F, 1.0F, 0.0F);
        vertex(consumer, pose, 0.0F, y, HALF * 2, u0, 1.0F, bright, lit, 0.0F, 1.0F, 0.0F);
        vertex(consumer, pose, HALF * 2, y, HALF * 2, u1, 1.0F, bright, lit, 0.0F, 1.0F, 0.0F);
        vertex(consumer, pose, HALF * 2, y, 0.0F, u1, 0.0F, bright, lit, 0.0F, 1.0F, 0.0F);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y,
            float z, float u, float v, float bright, int lit, float nx, float ny, float nz) {
        consumer.addVertex(pose, x, y, z).setColor(bright, bright, bright, 1.0F)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lit)
                .setNormal(pose, nx, ny, nz);
    }

    public int getViewDistance() {
        return VIEW;
    }

    @Override
    public AABB getRenderBoundingBox(DroneLaunchPadBlockEntity pad) {
        return pad.renderBox();
    }
}
