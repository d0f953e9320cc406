package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.block.AtlantisConsoleBlock;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.core.console.ConsoleKeys;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/// The console's keys, each drawn from its own model and pushed down while it is pressed.
public final class AtlantisConsoleKeys {

    /// One model per console key, in key index order.
    public static final List<ModelResourceLocation> MODELS = IntStream
        .rangeClosed(1, ConsoleKeys.COUNT)
        .mapToObj(ix -> ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("lantea", "block/atlantis_console_key_" + ix)))
        .toList();

    // The quad buffer's color, unshaded.
    private static final float[] UNSHADED = {1f, 1f, 1f, 1f};

    // Minimum block light the keys are drawn with.
    static final int GLOW = 12;

    private AtlantisConsoleKeys() {
    }

    /**
     * Draws every key with the console's facing applied. Nothing is drawn while the block entity
     * has no level.
     */
    static void render(DhdBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers, int light,
        int overlay) {
        if (be.getLevel() == null) {
            return;
        }
        // The incoming light, with the block light raised to at least GLOW.
        int packed = LightTexture.pack(Math.max(LightTexture.block(light), GLOW), LightTexture.sky(light));
        // Every vertex of every quad gets the same light.
        int[] lights = {packed, packed, packed, packed};
        Direction f = be.getBlockState().getValue(AtlantisConsoleBlock.FACING);
        long now = be.getLevel().getGameTime();
        ModelManager models = Minecraft.getInstance().getModelManager();
        VertexConsumer out = buffers.getBuffer(Sheets.translucentCullBlockSheet());
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // Turns about the block's centre. NORTH and any other value get no turn.
        pose.mulPose(Axis.YP.rotationDegrees(switch (f) {
            case EAST -> -90f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            default -> 0f;
        }));
        pose.translate(-0.5, 0, -0.5);
        for (int i = 0; i < ConsoleKeys.COUNT; ++i) {
            // How far the key sits down, by the time since it was pressed.
            double sink = ConsoleKeys.sink(now - be.keyPressedAt(i)
                + pt);
            // A separate push per key keeps one key's sink from carrying over to the next.
            pose.pushPose();
            // A sink of zero or less leaves the key at rest.
            if (sink > 0) {
                pose.translate(0, -sink, 0);
            }
            // The fixed seed makes the model return the same quads on every frame.
            for (BakedQuad quad : models.getModel(MODELS.get(i))
                .getQuads(be.getBlockState(), null, RandomSource.create(42))) {
                ObjMaterialRenderer.drawQuad(pose.last(), out, quad, UNSHADED, lights, overlay);
            }
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * A 3 × 2 × 3 box centred on the block horizontally. For example, pos (10, 64, 10) gives (9,
     * 64, 9) to (12, 66, 12).
     */
    static AABB bounds(BlockPos pos) {
        // One block out on each horizontal side, two blocks high.
        return new AABB(pos.getX() - 1, pos.getY(), pos.getZ() - 1, pos.getX() + 2, pos.getY() + 2,
            pos.getZ() + 2);
    }
}
