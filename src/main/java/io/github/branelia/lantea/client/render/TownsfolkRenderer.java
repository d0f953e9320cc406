package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.core.people.Role;
import io.github.branelia.lantea.entity.TownsfolkEntity;
import io.github.branelia.lantea.entity.people.Folk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * Draws townsfolk with the player model in its broad or slim form, chosen by
 * the person's role, using a skin per role variant, and shows a speech line
 * above the head for a while after the person speaks.
 */
public class TownsfolkRenderer extends EntityRenderer<TownsfolkEntity> {

    /** Townsfolk are drawn at this fraction of player size. */
    private static final float PLAYER_SIZE = 0.9375F;

    /** Distance in blocks past which the speech line is hidden. */
    private static final double HEARD = 16.0;

    /** Widest a speech line runs before wrapping, in font pixels. */
    private static final int SPEECH_WIDTH = 140;

    /** Font pixels between speech rows. */
    private static final int ROW = 10;

    /** A speech line shows at least this many ticks. */
    private static final int SPEECH_LEAST = 60;

    /** No speech line outstays this many ticks. */
    private static final int SPEECH_MOST = 240;

    /** The speech text colour. */
    private static final int SPEECH_INK = 0xFFF3E7C9;

    /** The speech text colour shown through walls, at reduced alpha. */
    private static final int SPEECH_THROUGH = 0x90F3E7C9;

    /** Skins per role, resolved once from its declared {@link Role#variants}. */
    private final Map<Role, ResourceLocation[]> skins = new HashMap<>();
    /**
     * One renderer per player-model shape; each keeps its own model and feature layers, so the two
     * never share pose state.
     */
    private final Body broad;
    private final Body slim;

    public TownsfolkRenderer(EntityRendererProvider.Context context, Folk folk) {
        this(context, folk, null);
    }

    /**
     * @param extra builds extra feature layers that hang off a player model
     */
    public TownsfolkRenderer(EntityRendererProvider.Context context, Folk folk,
            @Nullable Function<RenderLayerParent<TownsfolkEntity, PlayerModel<TownsfolkEntity>>,
                    List<RenderLayer<TownsfolkEntity, PlayerModel<TownsfolkEntity>>>> extra) {
        super(context);
        // Skins are resolved once, here. A role with zero variants gets an empty array, and skin()
        // then throws for any person in that role.
        for (Role role : folk.roles()) {
            ResourceLocation[] looks = new ResourceLocation[role.variants()];
            for (int i = 0; i < role.variants(); i++) {
                // tryBuild returns null for a malformed path, so a bad folk id or skin name fails
                // at construction rather than while drawing.
                looks[i] = Objects.requireNonNull(ResourceLocation.tryBuild(
                        "lantea",
                        "textures/entity/" + folk.id() + "/" + role.skin(i) + ".png"));
            }
            this.skins.put(role, looks);
        }
        this.broad = new Body(context, new Figure(context.bakeLayer(ModelLayers.PLAYER), false));
        this.slim = new Body(context, new Figure(context.bakeLayer(ModelLayers.PLAYER_SLIM), true));
        if (extra != null) {
            // The factory runs once per body, so each body's layers are bound to that body's own
            // model.
            extra.apply(this.broad).forEach(this.broad::add);
            extra.apply(this.slim).forEach(this.slim::add);
        }
        // The shadow comes from this outer renderer, because drawing is delegated to a Body.
        this.shadowRadius = 0.5F;
    }

    @Override
    public void render(TownsfolkEntity person, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        (person.role().slim() ? this.slim : this.broad).render(person, yaw, partialTick, pose, buffers, light);
        // Speech is drawn from this renderer's pose, so the body's size scaling does not shrink
        // the speech text.
        this.speech(person, pose, buffers, light);
    }

    /**
     * Draws the spoken line above the head, facing the camera, on the vanilla
     * name-tag backdrop. Longer lines stay up longer, within the bounds above.
     */
    private void speech(TownsfolkEntity person, PoseStack pose, MultiBufferSource buffers, int light) {
        String key = person.speech();
        // An empty key means nothing was said. Squared distances avoid a square root: 16 blocks
        // compares as 256.
        if (key.isEmpty() || person.isInvisible() || this.entityRenderDispatcher.distanceToSqr(person) > HEARD * HEARD) {
            return;
        }
        Component line = Component.translatable(key);
        // The length is taken from the translated text. For example, 30 characters give 60 + 60 =
        // 120 ticks, and 90 or more characters reach the 240-tick cap.
        int shown = Math.min(SPEECH_MOST, SPEECH_LEAST + line.getString().length() * 2);
        if (person.speechAge() > shown) {
            return;
        }
        Font font = this.getFont();
        List<FormattedCharSequence> rows = font.split(line, SPEECH_WIDTH);
        pose.pushPose();
        // The text floats 0.8 blocks above the top of the bounding box.
        pose.translate(0.0, person.getBbHeight() + 0.8, 0.0);
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // One font pixel is 0.025 blocks, so a full 140-pixel row is 3.5 blocks wide. The negative
        // Y turns the font's downward rows upright.
        pose.scale(0.025F, -0.025F, 0.025F);
        Matrix4f matrix = pose.last().pose();
        // The vanilla text backdrop, at the player's chosen opacity.
        int background = (int) (Minecraft.getInstance().options.getBackgroundOpacity(0.55F) * 255.0F) << 24;
        // Rows start above the base so the last row sits nearest the head.
        float cursor = -rows.size() * ROW;
        for (FormattedCharSequence row : rows) {
            // Halving the width centres each row on the head.
            float left = -font.width(row) / 2.0F;
            // The see-through pass draws the backdrop and dim text through walls. The normal pass
            // then overdraws the text at full colour with no backdrop. Both passes use full-bright
            // light rather than the entity's light.
            font.drawInBatch(row, left, cursor, SPEECH_THROUGH, false, matrix,
                    buffers, Font.DisplayMode.SEE_THROUGH, background, 0xF000F0);
            font.drawInBatch(row, left, cursor, SPEECH_INK, false, matrix,
                    buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            cursor += ROW;
        }
        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(TownsfolkEntity person) {
        return this.skin(person);
    }

    private ResourceLocation skin(TownsfolkEntity person) {
        // Throws if the role was not among the folk's roles or if the variant is beyond that
        // role's skin count.
        return this.skins.get(person.role())[person.variant()];
    }

    /** One model shape: a player renderer pinned to its skinned texture. */
    private final class Body extends HumanoidMobRenderer<TownsfolkEntity, PlayerModel<TownsfolkEntity>> {

        Body(EntityRendererProvider.Context context, PlayerModel<TownsfolkEntity> model) {
            super(context, model, 0.5F);
        }

        void add(RenderLayer<TownsfolkEntity, PlayerModel<TownsfolkEntity>> layer) {
            this.addLayer(layer);
        }

        @Override
        public ResourceLocation getTextureLocation(TownsfolkEntity person) {
            return TownsfolkRenderer.this.skin(person);
        }

        @Override
        public void render(TownsfolkEntity person, float yaw, float partialTick,
                           PoseStack pose, MultiBufferSource buffers, int light) {
            // The model is shared, so its crouch pose is set for each entity before drawing.
            this.getModel().crouching = person.isCrouching();
            super.render(person, yaw, partialTick, pose, buffers, light);
        }

        @Override
        protected void scale(TownsfolkEntity person, PoseStack pose, float partialTick) {
            // The base renderer has already applied the entity scale, so only the player size is
            // applied here.
            pose.scale(PLAYER_SIZE, PLAYER_SIZE, PLAYER_SIZE);
        }
    }

    /** A player model that bows its head further when crouching. */
    private static final class Figure extends PlayerModel<TownsfolkEntity> {

        /** Extra head tilt in radians while crouching. */
        private static final float BOW = 0.45F;

        Figure(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void setupAnim(TownsfolkEntity person, float limbSwing, float limbSwingAmount,
                               float age, float headYaw, float headPitch) {
            super.setupAnim(person, limbSwing, limbSwingAmount, age, headYaw, headPitch);
            // Tilt the head down while crouching and keep the hat layer on it.
            if (this.crouching) {
                // This is added after super, on top of the standard crouch pose.
                this.head.xRot += BOW;
                // Copying after the tilt keeps the hat on the head. Copying before it would leave
                // the hat at the untilted angle.
                this.hat.copyFrom(this.head);
            }
        }
    }
}
