/*
 * Renders the gate item from the same baked model locations that StargateControllerRenderer
 * declares. get lazily creates a single renderer. renderByItem works out the gate kind from the
 * stack, scales the pose to a seventh about the block centre and turns it 180°. It then hands the
 * list from quads(kind) to the item renderer in the cutout block sheet.
 */
package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.item.StargateItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the gate item from the same baked models as the placed gate, scaled down to a
 * seventh of its size.
 */
public final class StargateItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final float SCALE = 1.0F / 7.0F;
    private static StargateItemRenderer instance;

    private StargateItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /**
     * The instance is created on first call, because the constructor reads the client's
     * block-entity dispatcher and entity models, which must exist by then.
     */
    public static StargateItemRenderer get() {
        if (instance == null) {
            instance = new StargateItemRenderer();
        }
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        // Any stack whose item is not a StargateItem is drawn as a Milky Way gate.
        GateKind kind = stack.getItem() instanceof StargateItem gate
                ? gate.kind()
                : GateKind.MILKY_WAY;
        // Scale about the block centre and turn the gate to face the viewer.
        pose.pushPose();
        pose.translate(0.5F, 0.0F, 0.5F);
        pose.scale(SCALE, SCALE, SCALE);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));
        pose.translate(-0.5F, 0.0F, -0.5F);
        Minecraft.getInstance().getItemRenderer()
                .renderQuadList(pose, buffers.getBuffer(Sheets.cutoutBlockSheet()), quads(kind), stack, light, overlay);
        pose.popPose();
    }

    /**
     * The item's gate quads: the Pegasus hull, or the Milky Way hull followed by its ring.
     */
    static List<BakedQuad> quads(GateKind kind) {
        // A new list is built on every call, with only hull and ring quads and none of the lights,
        // iris or horizon of the placed gate.
        List<BakedQuad> quads = new ArrayList<>();
        if (kind == GateKind.PEGASUS) {
            quads.addAll(quads(StargateControllerRenderer.PEGASUS_GATE_MODEL));
        } else {
            quads.addAll(quads(StargateControllerRenderer.GATE_MODEL));
            quads.addAll(quads(StargateControllerRenderer.RING_MODEL));
        }
        return quads;
    }

    static List<BakedQuad> quads(ModelResourceLocation model) {
        // A null state and a null side return only the model's general quads; seed 42 matches the
        // controller renderer.
        return Minecraft.getInstance().getModelManager().getModel(model).getQuads(null, null, RandomSource.create(42L));
    }
}
