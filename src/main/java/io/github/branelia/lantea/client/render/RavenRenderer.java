/*
 * Draws the raven entity with RavenModel baked from its layer and a single fixed texture, under a
 * 0.25 shadow radius.
 */
package io.github.branelia.lantea.client.render;

import io.github.branelia.lantea.entity.spirits.RavenEntity;

import java.util.Objects;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Draws the spirit raven with {@link RavenModel}, casting a small shadow. */
public class RavenRenderer extends MobRenderer<RavenEntity, RavenModel> {

    /**
     * requireNonNull makes a malformed texture path fail when the class loads rather than at draw
     * time.
     */
    private static final ResourceLocation TEXTURE =
            Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "textures/entity/raven.png"));

    public RavenRenderer(EntityRendererProvider.Context context) {
        super(context, new RavenModel(context.bakeLayer(RavenModel.LAYER)), 0.25F);
    }

    @Override
    public ResourceLocation getTextureLocation(RavenEntity raven) {
        // Every raven shares this one texture, whatever its state.
        return TEXTURE;
    }
}
