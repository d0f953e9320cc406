package io.github.branelia.lantea.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.branelia.lantea.item.BrotherhoodMapPieceItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The map piece as an item: the painted face with its lines, and the stone back. It renders
 * itself from the stack alone, never from a bound {@code BlockEntity}; that is why it is a
 * {@link BlockEntityWithoutLevelRenderer}.
 */
public final class MapPieceItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Half of a 1/16-block slab: the face sits at z 0.53125 and the back at 0.46875.
     */
    private static final float HALF_THICK = 1f / 32f;

    private static MapPieceItemRenderer instance;

    private MapPieceItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /**
     * Created on first use, because the constructor reads the block-entity dispatcher and entity
     * models from the running client. Every caller shares this one instance.
     */
    public static MapPieceItemRenderer get() {
        if (instance == null) {
            instance = new MapPieceItemRenderer();
        }
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        PoseStack.Pose p = pose.last();
        float faceZ = 0.5f + HALF_THICK;
        float backZ = 0.5f - HALF_THICK;
        // An index outside 0..8 from the stack is drawn as the centre cell (slot 4) by
        // MuralDrawing.piece.
        MuralDrawing.piece(p, buffers, BrotherhoodMapPieceItem.piece(stack), BrotherhoodMapPieceItem.lines(stack), faceZ, light);
        // The back: the stone face, half a thickness behind the middle.
        MuralDrawing.back(p, buffers, backZ, light);
    }
}
