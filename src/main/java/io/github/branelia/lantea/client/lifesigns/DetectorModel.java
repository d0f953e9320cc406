package io.github.branelia.lantea.client.lifesigns;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.registry.LanteaItems;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/**
 * Wraps the detector's baked item model so that every context but the GUI
 * is handed to the custom renderer; the GUI keeps the baked model.
 */
public final class DetectorModel extends BakedModelWrapper<BakedModel> {

    /**
     * Shared by all instances and replaced by each wrap. It stays null until a wrap finds the
     * detector model.
     */
    private static BakedModel base;

    private final Drawn drawn;

    private DetectorModel(BakedModel original, BakedModel base) {
        super(original);
        this.drawn = new Drawn(base);
    }

    public static void wrap(Map<ModelResourceLocation, BakedModel> models) {
        var location = ModelResourceLocation.inventory(LanteaItems.LIFE_SIGNS_DETECTOR.getId());
        var original = models.get(location);
        // With no model there is nothing to wrap, and an existing wrapper is left as it is, so a
        // second pass doesn't wrap the wrapper again.
        if (original == null || original instanceof DetectorModel) {
            return;
        }
        // The model as the renderer draws it, taken in the FIXED context.
        base = original.applyTransform(ItemDisplayContext.FIXED, new PoseStack(), false);
        models.put(location, new DetectorModel(original, base));
    }

    /**
     * The bare baked model, without this wrapper — what the renderer draws
     * as the device's body.
     */
    static BakedModel base() {
        return base;
    }

    @Override
    public BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean leftHand) {
        var real = super.applyTransform(context, poseStack, leftHand);
        // super always applies the original model's transform to poseStack. The context's pose is
        // set up even when Drawn is returned.
        return context == ItemDisplayContext.GUI ? real : drawn;
    }

    /** Hands every context but the GUI's to the custom renderer. */
    private static final class Drawn extends BakedModelWrapper<BakedModel> {

        private Drawn(BakedModel base) {
            super(base);
        }

        @Override
        public boolean isCustomRenderer() {
            return true;
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean leftHand) {
            // Leaves the pose untouched, because the outer wrapper has already applied the
            // context's transform.
            return this;
        }
    }
}
