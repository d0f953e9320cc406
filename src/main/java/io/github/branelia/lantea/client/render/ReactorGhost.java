/*
 * Once per frame, after translucent blocks are drawn, the code checks the local player's crosshair
 * and held item, asks ReactorAutoBuild where the held part would go next, and draws that part's
 * block model there, faded. The event handler does the checks and places the pose; draw sends each
 * quad through ObjMaterialRenderer at full brightness with no shading; and Faint wraps the
 * translucent buffer to lower the alpha given to setColor. A failed check or an empty target ends
 * the frame with nothing drawn.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.branelia.lantea.block.NaquadahReactorBlock;
import io.github.branelia.lantea.server.structure.ReactorAutoBuild;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The reactor-part preview: with a reactor part in hand and the crosshair on an unformed
 * controller, a faint copy of the part shows in the cell it would go to
 * ({@link ReactorAutoBuild#nextPosition}).
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class ReactorGhost {
    /** Full block and sky light on all four corners, so the ghost ignores real lighting. */
    private static final int[] FULL_BRIGHT = {0xF000F0, 0xF000F0, 0xF000F0, 0xF000F0};
    /**
     * Brightness 1 on each of the quad's four corners, so faces get no directional darkening.
     */
    private static final float[] UNSHADED = {1.0F, 1.0F, 1.0F, 1.0F};

    /**
     * Holds only static event code; never instantiated.
     */
    private ReactorGhost() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per stage; drawing only here draws the ghost once a frame, over
        // blocks already drawn translucent.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        // A preview is shown only while the crosshair rests on a block.
        if (level == null || player == null || player.isSpectator()
                || !(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        InteractionHand hand = ReactorAutoBuild.handHoldingPart(player);
        BlockState controller = level.getBlockState(hit.getBlockPos());
        // handHoldingPart gives null when neither hand holds a part; without this check,
        // getItemInHand below would get a null hand.
        if (hand == null || !ReactorAutoBuild.loose(controller)) {
            return;
        }
        NaquadahReactorBlock part = ReactorAutoBuild.partOf(player.getItemInHand(hand));
        // The hit block is passed as the controller; the part's own part() value selects which
        // cell is sought.
        Optional<BlockPos> target = ReactorAutoBuild.nextPosition(level, hit.getBlockPos(), controller, part.part());
        if (target.isEmpty()) {
            return;
        }
        BlockPos pos = target.get();
        BlockState state = part.defaultBlockState();
        BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);
        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // The push and pop keep the translation from leaking into whatever later uses the event's
        // pose stack.
        poseStack.pushPose();
        // The pose is camera-relative, so the cell is placed by its offset from the camera.
        poseStack.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        VertexConsumer faint = new Faint(buffers.getBuffer(RenderType.translucent()));
        // A fixed seed makes getQuads pick the same quads every frame, so the ghost does not
        // change from frame to frame.
        RandomSource random = RandomSource.create(42L);
        // Each side's culled quads, then the null-side quads that belong to no face; together they
        // make up the whole model.
        for (Direction side : Direction.values()) {
            draw(poseStack, faint, model.getQuads(state, side, random));
        }
        draw(poseStack, faint, model.getQuads(state, null, random));
        poseStack.popPose();
        // Flushes the ghost's translucent quads now, in this stage, instead of leaving them
        // batched in the shared buffer source.
        buffers.endBatch(RenderType.translucent());
    }

    private static void draw(PoseStack poseStack, VertexConsumer faint, Iterable<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            ObjMaterialRenderer.drawQuad(poseStack.last(), faint, quad, UNSHADED, FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY);
        }
    }

    /** Passes vertices through with their alpha lowered, so whatever is drawn shows as a ghost. */
    static final class Faint implements VertexConsumer {
        /** The share of the alpha kept. */
        private static final float ALPHA = 0.4F;

        private final VertexConsumer to;

        /**
         * Wraps the given consumer; every call is forwarded to it.
         */
        Faint(VertexConsumer to) {
            this.to = to;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            to.addVertex(x, y, z);
            // Returning the wrapper rather than the inner consumer keeps chained calls, setColor
            // among them, going through the fade.
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Alpha is scaled and truncated: 255 becomes (int) 102.0 = 102, and 1 becomes 0.
            to.setColor(r, g, b, (int) (a * ALPHA));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            to.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            to.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            to.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            to.setNormal(x, y, z);
            return this;
        }
    }
}
