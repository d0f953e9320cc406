/*
 * Draws an assembled gate each frame from standalone baked models. The ring mesh comes first, in
 * the caller's pose. Then, inside a pose lowered by GateMesh.SUNK when the gate has a cover and
 * turned to the controller's facing, it draws full-bright overlay quads: the Milky Way chevrons
 * and iris, or the Pegasus glyph tiles, chevrons and power-node glows. After that turn is popped
 * it draws the event horizon or its tearing and the kawoosh, and queues the Pegasus shield. Every
 * overlay goes into the solid buffer with fixed per-vertex light and a fixed-seed random source.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.galaxy.PointOfOrigin;
import io.github.branelia.lantea.core.state.ChevronOrder;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.state.GlyphLights;
import io.github.branelia.lantea.core.structure.GateKind;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/**
 * Draws an assembled gate: the ring mesh, the full-bright chevron and glyph lights,
 * the iris, the event horizon, the kawoosh and, for Pegasus gates, the queued shield.
 */
public final class StargateControllerRenderer implements BlockEntityRenderer<StargateControllerBlockEntity> {
    /**
     * Standalone model locations in the lantea namespace; GATE_MODEL, RING_MODEL and
     * PEGASUS_GATE_MODEL are also read by the item renderer.
     */
    public static final ModelResourceLocation GATE_MODEL = model("block/stargate_static");
    public static final ModelResourceLocation RING_MODEL = model("block/stargate_rotor");
    public static final ModelResourceLocation LATCH_MODEL = model("block/stargate_latch");
    public static final ModelResourceLocation PLINTH_MODEL = model("block/stargate_plinth");
    /** The point-of-origin glyph, one model per origin. */
    public static final Map<PointOfOrigin, ModelResourceLocation> ORIGIN_MODELS =
            perOrigin("block/stargate_origin_", "");
    public static final ModelResourceLocation COUPLER_MODEL = model("block/stargate_power_coupler");
    /**
     * Three locations, power_node_0 to power_node_2, indexed by the same place number as the glow
     * models.
     */
    public static final List<ModelResourceLocation> POWER_NODE_MODELS =
            numbered("block/power_node_", 3);
    /** Full-bright glow overlays for the power nodes, drawn only while a node is lit. */
    public static final List<ModelResourceLocation> POWER_NODE_GLOW_MODELS =
            numbered("block/power_node_glow_", 3);
    /** The lit chevron overlays, one per chevron, drawn at full brightness. */
    public static final List<ModelResourceLocation> CHEVRON_LIGHT_MODELS =
            numbered("block/stargate_chevron_light_", ChevronOrder.size());
    public static final ModelResourceLocation PEGASUS_GATE_MODEL =
            model("block/pegasus_stargate_static");
    public static final ModelResourceLocation PEGASUS_PLINTH_MODEL =
            model("block/pegasus_stargate_plinth");
    /** The Pegasus glyph lights, one per symbol, drawn at full brightness on their tiles. */
    public static final List<ModelResourceLocation> PEGASUS_GLYPH_MODELS =
            numbered("block/pegasus_stargate_glyph_", GlyphLights.SYMBOLS);
    /**
     * Indexed by the chevron number from ChevronOrder.chevronForLock, so that number must stay
     * below ChevronOrder.size() or get throws.
     */
    public static final List<ModelResourceLocation> PEGASUS_CHEVRON_LIGHT_MODELS =
            numbered("block/pegasus_stargate_chevron_light_", ChevronOrder.size());
    /**
     * The plain Pegasus origin glyph per origin, built with an empty suffix.
     */
    public static final Map<PointOfOrigin, ModelResourceLocation> PEGASUS_ORIGIN_MODELS =
            perOrigin("block/pegasus_stargate_origin_", "");
    /** The lit point-of-origin glyph, used in place of the plain glyph light for the origin symbol. */
    public static final Map<PointOfOrigin, ModelResourceLocation> PEGASUS_ORIGIN_LIGHT_MODELS =
            perOrigin("block/pegasus_stargate_origin_", "_lit");
    /** Maximum block and sky light for every vertex. */
    private static final int[] FULL_BRIGHT = {0xF000F0, 0xF000F0, 0xF000F0, 0xF000F0};
    /**
     * Four per-vertex factors of 1, passed with FULL_BRIGHT to drawQuad for every overlay quad.
     */
    private static final float[] UNSHADED = {1.0F, 1.0F, 1.0F, 1.0F};

    /** The renderer holds no state; the provider context is ignored. */
    public StargateControllerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public AABB getRenderBoundingBox(StargateControllerBlockEntity gate) {
        // The gate extends far beyond its controller block.
        return gate.renderBounds();
    }

    /**
     * tryBuild returns null for an invalid path, and requireNonNull turns that into a
     * NullPointerException while the static constants are built.
     */
    private static ModelResourceLocation model(String path) {
        return ModelResourceLocation.standalone(
                Objects.requireNonNull(ResourceLocation.tryBuild("lantea", path)));
    }

    /**
     * Builds an unmodifiable list suffixed 0 to count-1; numbered("block/power_node_", 3) gives
     * power_node_0, power_node_1 and power_node_2.
     */
    private static List<ModelResourceLocation> numbered(String prefix, int count) {
        return IntStream.range(0, count).mapToObj(id -> model(prefix + id)).toList();
    }

    /** One model per origin, {@code prefix + id + suffix}. */
    public static Map<PointOfOrigin, ModelResourceLocation> perOrigin(String prefix, String suffix) {
        // Has one key for every PointOfOrigin constant, so get never returns null for a real
        // origin; the location is prefix + origin.id() + suffix, such as the "_lit" variant.
        return Arrays.stream(PointOfOrigin.values())
                .collect(Collectors.toUnmodifiableMap(origin -> origin, origin -> model(prefix + origin.id() + suffix)));
    }

    @Override
    public void render(StargateControllerBlockEntity gate, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Nothing is drawn before the structure is assembled or while the entity has no level.
        if (!gate.structureAssembled() || gate.getLevel() == null) {
            return;
        }
        boolean pegasus = gate.kind() == GateKind.PEGASUS;
        Direction facing = gate.getBlockState().getValue(StargateControllerBlock.FACING);
        // One time value is shared by the mesh, the latch offset and the glyph sweep, so they move
        // in step.
        double time = gate.motionTime(partialTick);
        // Overlays use the solid buffer too; they look full-bright because of their per-vertex
        // light, not because of a separate render type.
        VertexConsumer consumer = buffers.getBuffer(RenderType.solid());

        // The mesh is drawn before the cover offset and facing turn below are pushed, so neither
        // applies to it.
        GateMesh.render(gate, time, poseStack, consumer, packedOverlay);

        // This outer push lasts until the final pop, so the SUNK drop for a covered gate also
        // moves the horizon and kawoosh.
        poseStack.pushPose();
        if (gate.cover() != null) {
            poseStack.translate(0.0, -GateMesh.SUNK, 0.0);
        }
        // The inner push limits the facing turn to the lights and iris; it is popped before the
        // horizon is drawn.
        poseStack.pushPose();
        // Turn the light overlays to the controller's facing, about the block centre.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(GateMesh.yaw(facing)));
        poseStack.translate(-0.5, 0.0, -0.5);

        // A fixed seed gives getQuads the same random input on every frame; one source is shared
        // by all overlay draws.
        RandomSource random = RandomSource.create(42L);
        if (pegasus) {
            renderPegasusLights(gate, time, poseStack, consumer, random, packedOverlay);
            // Each of the three glow overlays is drawn only when powerNodeLit reports its place as
            // lit.
            for (int place = 0; place < POWER_NODE_GLOW_MODELS.size(); place++) {
                if (gate.powerNodeLit(place)) {
                    drawFullBright(gate, POWER_NODE_GLOW_MODELS.get(place), poseStack, consumer, random,
                            packedOverlay);
                }
            }
        } else {
            renderChevronLights(gate, time, poseStack, consumer, random, packedOverlay);
        }
        // The iris is drawn only for non-Pegasus gates, inside the facing turn.
        if (!pegasus) {
            IrisRenderer.render(gate, partialTick, poseStack, buffers);
        }
        poseStack.popPose();

        if (gate.horizonOpen()) {
            EventHorizonRenderer.render(gate, partialTick, poseStack, buffers);
        } else {
            // A negative closing time skips the tearing draw, so a shut gate shows no horizon at
            // all.
            double closing = gate.horizonClosingTicks(partialTick);
            if (closing >= 0.0) {
                EventHorizonRenderer.renderTearing(gate, partialTick, closing, poseStack, buffers);
            }
        }
        KawooshRenderer.render(gate, partialTick, poseStack, buffers);
        if (pegasus) {
            // The shield is only queued here; no shield quads are drawn in this call.
            GateShieldRenderer.queue(gate);
        }
        poseStack.popPose();
    }

    /**
     * The lit chevrons of a Milky Way gate, in lock order; the top chevron follows the
     * latch's movement.
     */
    private static void renderChevronLights(StargateControllerBlockEntity gate, double time, PoseStack poseStack,
                                            VertexConsumer consumer, RandomSource random, int packedOverlay) {
        // Clamping the count to ChevronOrder.size() stops the loop at the number of chevron
        // models, even if the snapshot reports more locks.
        int lit = Math.min(gate.snapshot().chevrons(), ChevronOrder.size());
        for (int lock = 0; lock < lit; lock++) {
            // The lock index is mapped to a physical chevron, which depends on the dialled address
            // length.
            int chevron = ChevronOrder.chevronForLock(lock, gate.snapshot().length());
            poseStack.pushPose();
            // The top chevron is raised by latch(time) × 0.16 blocks, so a latch value of 0.5
            // lifts it 0.08; its own push keeps that offset off the other chevrons.
            if (chevron == 0) {
                poseStack.translate(0.0, gate.motion().latch(time) * 0.16, 0.0);
            }
            drawFullBright(gate, CHEVRON_LIGHT_MODELS.get(chevron), poseStack, consumer, random, packedOverlay);
            poseStack.popPose();
        }
    }

    /**
     * The Pegasus gate's lights: each locked symbol on its tile, the travelling symbol,
     * the swept tiles of an incoming connection, then the lit chevrons.
     */
    private static void renderPegasusLights(StargateControllerBlockEntity gate, double time, PoseStack poseStack,
                                            VertexConsumer consumer, RandomSource random, int packedOverlay) {
        int length = gate.snapshot().length();
        // litSymbols lists the locked symbol for each lock in order, and each one is drawn on the
        // tile lockedTile picks for that lock and address length.
        List<Integer> locked = gate.litSymbols();
        for (int lock = 0; lock < Math.min(locked.size(), ChevronOrder.size()); lock++) {
            drawGlyphOnTile(gate, locked.get(lock), GlyphLights.lockedTile(lock, length), poseStack, consumer,
                    random, packedOverlay);
        }
        // A negative tile means no symbol is travelling; otherwise the motion's current symbol is
        // drawn on that tile.
        int travelling = GlyphLights.travellingTile(gate.motion(), time, length);
        if (travelling >= 0) {
            drawGlyphOnTile(gate, gate.motion().symbol(), travelling, poseStack, consumer, random, packedOverlay);
        }
        if (gate.snapshot().state() == GateState.INCOMING) {
            // During an incoming connection, tiles 0 to swept-1 each show their own symbol, so
            // symbol equals tile and no rotation is applied.
            int swept = GlyphLights.sweptTiles(gate.motion(), time);
            for (int tile = 0; tile < swept; tile++) {
                drawGlyphOnTile(gate, tile, tile, poseStack, consumer, random, packedOverlay);
            }
        }
        // Uses the same clamp and lock-to-chevron mapping as the Milky Way gate, but without the
        // latch lift.
        int lit = Math.min(gate.snapshot().chevrons(), ChevronOrder.size());
        for (int lock = 0; lock < lit; lock++) {
            drawFullBright(gate,
                    PEGASUS_CHEVRON_LIGHT_MODELS.get(ChevronOrder.chevronForLock(lock, gate.snapshot().length())),
                    poseStack, consumer, random, packedOverlay);
        }
    }

    /** One symbol's light, rotated about the ring's centre from its own position onto the given tile. */
    private static void drawGlyphOnTile(StargateControllerBlockEntity gate, int symbol, int tile,
                                        PoseStack poseStack, VertexConsumer consumer, RandomSource random, int packedOverlay) {
        poseStack.pushPose();
        // These three steps rotate about the point 0.5 across and 3.5 up in the block. The turn is
        // (symbol − tile) steps of 360 / SYMBOLS degrees, so symbol 5 on tile 2 turns three steps,
        // and a symbol on its own tile does not turn.
        poseStack.translate(0.5, 3.5, 0.5);
        poseStack.mulPose(Axis.ZP.rotationDegrees((symbol - tile) * 360.0F / GlyphLights.SYMBOLS));
        poseStack.translate(-0.5, -3.5, -0.5);
        // The glyph set's point-of-origin symbol uses the lit origin model for this gate's origin
        // instead of the plain numbered glyph.
        drawFullBright(gate,
                symbol == gate.kind().glyphSet().pointOfOrigin()
                        ? PEGASUS_ORIGIN_LIGHT_MODELS.get(gate.origin())
                        : PEGASUS_GLYPH_MODELS.get(symbol),
                poseStack, consumer, random, packedOverlay);
        poseStack.popPose();
    }

    private static void drawFullBright(StargateControllerBlockEntity gate, ModelResourceLocation location,
                                       PoseStack poseStack, VertexConsumer consumer, RandomSource random, int packedOverlay) {
        // The baked model is looked up on every draw. A null side asks getQuads only for quads not
        // tied to a face, and the packed light passed to render is ignored in favour of
        // FULL_BRIGHT.
        BakedModel overlay = Minecraft.getInstance().getModelManager().getModel(location);
        for (BakedQuad quad : overlay.getQuads(gate.getBlockState(), null, random)) {
            ObjMaterialRenderer.drawQuad(poseStack.last(), consumer, quad, UNSHADED, FULL_BRIGHT, packedOverlay);
        }
    }

    @Override
    public boolean shouldRenderOffScreen(StargateControllerBlockEntity gate) {
        // An assembled gate reaches well past its controller block.
        return gate.structureAssembled();
    }
}
