package io.github.branelia.lantea.client.dematerializer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

/** Gives beamed creatures a glow: after the normal pass, the entity is rendered again through its own
 *  renderer into an emissive buffer whose colour is scaled by the ghost amount from {@link BeamView}. */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class BeamCreatures {

    /** Set during the glow pass, so the events it fires itself are ignored. */
    private static boolean glowing;

    /** Per pre event, whether the pose was pushed, so the post event pops only what was pushed. */
    private static final Deque<Boolean> PUSHED = new ArrayDeque<>();

    private BeamCreatures() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPre(RenderLivingEvent.Pre<?, ?> event) {
        // Runs last, so a cancel from any other handler is seen. Nothing is pushed for a cancelled
        // pre event, which renders no post event to pop it.
        if (glowing || event.isCanceled()) return;
        // An entry is pushed even without a glow, so each post event pops the entry of its own pre
        // event.
        if (BeamView.ghostOf(event.getEntity().getId()) <= 0) {
            PUSHED.push(false);
            return;
        }
        // Save the pose so the glow pass in onPost starts from the same transform.
        event.getPoseStack().pushPose();
        PUSHED.push(true);
    }

    @SubscribeEvent
    public static void onPost(RenderLivingEvent.Post<?, ?> event) {
        // A post event with no pre entry, such as one from the glow pass, does nothing.
        if (glowing || PUSHED.isEmpty()) return;
        if (!PUSHED.pop()) return;
        LivingEntity entity = event.getEntity();
        float amount = BeamView.ghostOf(entity.getId());
        // The amount is read again here. Below 0.02 there is no glow, but the pose is still
        // popped.
        if (amount > 0.02f) drawGlow(event, entity, amount);
        // Pops the push from onPre, so the pose stack stays balanced.
        event.getPoseStack().popPose();
    }

    /** Renders the entity once more, every buffer swapped for an emissive one with scaled colour. */
    private static void drawGlow(RenderLivingEvent.Post<?, ?> event, LivingEntity entity, float amount) {
        LivingEntityRenderer renderer = event.getRenderer();
        // The renderer's own texture for this entity.
        ResourceLocation texture = renderer.getTextureLocation(entity);
        var real = event.getMultiBufferSource();
        // A floor of 0.15, so a faint ghost still shows.
        float level = Math.min(1, 0.15f + 0.85f * amount);
        // Every render type is swapped for eyes on this one texture, so all layers draw with it.
        MultiBufferSource white = type -> new Scaled(real.getBuffer(RenderType.eyes(texture)), level);
        float yaw = Mth.lerp(event.getPartialTick(), entity.yRotO, entity.getYRot());
        // The nested render fires its own pre, post and name tag events, which see this flag.
        glowing = true;
        try {
            renderer.render(entity, yaw, event.getPartialTick(), event.getPoseStack(),
                white, event.getPackedLight());
        } finally {
            // Cleared in finally. A throw would otherwise leave every later event ignored.
            glowing = false;
        }
    }

    /** No name tag is drawn by the glow pass. */
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (glowing) event.setCanRender(TriState.FALSE);
    }

    /** Passes vertices through, with the RGB scaled by the level and the alpha kept. */
    private static final class Scaled implements VertexConsumer {

        private final VertexConsumer to;
        private final float level;

        Scaled(VertexConsumer to, float level) {
            this.to = to;
            this.level = level;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            to.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Red and green damped a little more than blue.
            to.setColor((int) (r * level * 0.92f), (int) (g * level * 0.92f),
                (int) (b * level), a);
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
