/*
 * Renders each abydonian with one of two humanoid body renderers, picked per person by whether
 * their role is slim, and uses one shared role-by-variant skin table for the texture. After the
 * body it may draw the person's current speech line as centred text rows above the head, but only
 * when that line is non-empty, near enough and still young enough. The Body renderer copies the
 * person's m_6047_ flag into its Figure model before each render, and Figure reads it while posing
 * to bow the head.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.core.abydos.AbydonianRole;
import io.github.branelia.lantea.entity.AbydonianEntity;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** One renderer for every abydonian. A person's look comes from their role, their shape, and their line. */
public class AbydonianRenderer extends EntityRenderer<AbydonianEntity> {

    private static final float PLAYER_SIZE = 0.9375F;

    private static final double HEARD = 16.0;
    private static final int SPEECH_WIDTH = 140;
    private static final int ROW = 10;
    private static final int SPEECH_LEAST = 60;
    private static final int SPEECH_MOST = 240;
    private static final int SPEECH_INK = 0xFFF3E7C9;
    private static final int SPEECH_THROUGH = 0x90F3E7C9;

    /** One row per role, a skin for each of its variants. */
    private static final ResourceLocation[][] SKINS;
    static {
        // Built once: each row is sized by that role's variants(), so any index into a row must
        // stay below variants().
        SKINS = new ResourceLocation[AbydonianRole.values().length][];
        for (AbydonianRole role : AbydonianRole.values()) {
            SKINS[role.ordinal()] = new ResourceLocation[role.variants()];
            for (int variant = 0; variant < role.variants(); variant++) {
                SKINS[role.ordinal()][variant] = Objects.requireNonNull(ResourceLocation.m_214293_("lantea",
                        "textures/entity/abydonian/" + role.skin(variant) + ".png"));
            }
        }
    }

    /**
     * Two renderers are built once, one on each model layer, and the slim flag passed to Figure
     * picks its arm shape.
     */
    private final Body broad;
    private final Body slim;

    public AbydonianRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.broad = new Body(context, new Figure(context.m_174023_(ModelLayers.f_171162_), false));
        this.slim = new Body(context, new Figure(context.m_174023_(ModelLayers.f_171166_), true));
        this.f_114477_ = 0.5f;
    }

    @Override
    public void m_7392_(AbydonianEntity person, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        (person.role().slim() ? slim : broad).m_7392_(person, yaw, partialTick, pose, buffers, light);
        // Drawn after the body, and inside its own push/pop, so the body's pose is left as it was.
        speech(person, pose, buffers, light);
    }

    private void speech(AbydonianEntity person, PoseStack pose, MultiBufferSource buffers, int light) {
        String key = person.speech();
        // Nothing is drawn for an empty key, or past the limit of HEARD squared (256).
        if (key.isEmpty() || f_114476_.m_114471_(person) > HEARD * HEARD) return;
        Component line = Component.m_237115_(key);
        // How long a line stays up grows with its text length: a 30-character line gives 60 + 60 =
        // 120, and any line of 90 characters or more is capped at 240.
        int shown = Math.min(SPEECH_MOST, SPEECH_LEAST + line.getString().length() * 2);
        if (person.speechAge() > shown) return;

        Font font = m_114481_();
        List<FormattedCharSequence> rows = font.m_92923_(line, SPEECH_WIDTH);
        pose.m_85836_();
        // The text is anchored 0.8 above the top of the person's height.
        pose.m_85837_(0, person.m_20206_() + 0.8, 0);
        pose.m_252781_(f_114476_.m_253208_());
        // Font units become 0.025 blocks, and y is negated because font rows grow downward.
        pose.m_85841_(-0.025f, -0.025f, 0.025f);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // A fraction read from the client options, scaled by 255 and shifted into the top byte,
        // gives the background's alpha with no colour: 0.5 becomes 0x7F000000.
        int background = (int) (Minecraft.m_91087_().f_91066_.m_92141_(0.55f) * 255) << 24;
        // Rows start above the anchor so the block ends on it: three rows start at -30 and the
        // last one ends at 0.
        float y = -rows.size() * ROW;
        for (FormattedCharSequence row : rows) {
            float x = -font.m_92724_(row) / 2f;
            // The see-through pass, with its background, stays visible through blocks, and the
            // normal pass then draws the full-colour text over it.
            font.m_272191_(row, x, y, SPEECH_THROUGH, false, matrix, buffers, Font.DisplayMode.SEE_THROUGH,
                    background, 15728880);
            font.m_272191_(row, x, y, SPEECH_INK, false, matrix, buffers, Font.DisplayMode.NORMAL, 0, 15728880);
            y += ROW;
        }
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(AbydonianEntity person) {
        // A variant at or beyond the role's variants() throws here.
        return SKINS[person.role().ordinal()][person.variant()];
    }

    /** The two model shapes each get their own mob renderer, picked per person. */
    private static final class Body extends HumanoidMobRenderer<AbydonianEntity, PlayerModel<AbydonianEntity>> {
        Body(EntityRendererProvider.Context context, PlayerModel<AbydonianEntity> model) {
            super(context, model, 0.5f);
        }

        /**
         * Body asks itself for the texture, so it reads the same table.
         */
        @Override
        public ResourceLocation m_5478_(AbydonianEntity person) {
            return SKINS[person.role().ordinal()][person.variant()];
        }

        @Override
        public void m_7392_(AbydonianEntity person, float yaw, float partialTick, PoseStack pose,
                MultiBufferSource buffers, int light) {
            ((PlayerModel<AbydonianEntity>) m_7200_()).f_102817_ = person.m_6047_();
            // The flag is set before super renders so that Figure.m_6973_ sees this person's value
            // and not the last one drawn.
            super.m_7392_(person, yaw, partialTick, pose, buffers, light);
        }

        @Override
        protected void m_7546_(AbydonianEntity person, PoseStack pose, float partialTick) {
            // PLAYER_SIZE is multiplied by the person's own m_6134_(): 1.0 gives 0.9375.
            float size = PLAYER_SIZE * person.m_6134_();
            pose.m_85841_(size, size, size);
        }
    }

    /** The player model, bowing its head when crouching. */
    private static final class Figure extends PlayerModel<AbydonianEntity> {
        private static final float BOW = 0.45f;

        Figure(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void m_6973_(AbydonianEntity person, float limbSwing, float limbSwingAmount, float age,
                float headYaw, float headPitch) {
            super.m_6973_(person, limbSwing, limbSwingAmount, age, headYaw, headPitch);
            if (f_102817_) {
                // Added after the parent's pose so it stacks on the angle the parent set, and then
                // f_102808_ is copied onto f_102809_ so that part follows it.
                f_102808_.f_104203_ += BOW;
                f_102809_.m_104315_(f_102808_);
            }
        }
    }
}
