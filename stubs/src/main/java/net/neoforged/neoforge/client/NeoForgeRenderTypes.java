// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.client;

import java.util.function.Supplier;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;

public enum NeoForgeRenderTypes {
    ITEM_LAYERED_SOLID(() -> RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS)),
    ITEM_LAYERED_CUTOUT(() -> RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)),
    /**
     * Same type as ITEM_LAYERED_CUTOUT; the unsorted and unlit pairs below also share one, while
     * NeoForge builds a separate type per entry.
     */
    ITEM_LAYERED_CUTOUT_MIPPED(() -> RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)),
    ITEM_LAYERED_TRANSLUCENT(() -> RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS)),
    ITEM_UNSORTED_TRANSLUCENT(() -> RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS)),
    ITEM_UNLIT_TRANSLUCENT(() -> RenderType.entityTranslucentEmissive(TextureAtlas.LOCATION_BLOCKS)),
    ITEM_UNSORTED_UNLIT_TRANSLUCENT(() -> RenderType.entityTranslucentEmissive(TextureAtlas.LOCATION_BLOCKS)),
    TRANSLUCENT_ON_PARTICLES_TARGET(RenderType::translucent);

    private final Supplier<RenderType> renderTypeSupplier;
    private RenderType renderType;

    NeoForgeRenderTypes(Supplier<RenderType> renderTypeSupplier) {
        this.renderTypeSupplier = renderTypeSupplier;
    }

    public RenderType get() {
        if (renderType == null) renderType = renderTypeSupplier.get();
        return renderType;
    }
}
