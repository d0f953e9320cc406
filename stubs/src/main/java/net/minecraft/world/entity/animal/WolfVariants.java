// Part of the stand-in for the game.
package net.minecraft.world.entity.animal;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class WolfVariants {
    public static final ResourceKey<WolfVariant> PALE = create("pale");
    public static final ResourceKey<WolfVariant> SPOTTED = create("spotted");
    public static final ResourceKey<WolfVariant> SNOWY = create("snowy");
    public static final ResourceKey<WolfVariant> BLACK = create("black");
    public static final ResourceKey<WolfVariant> ASHEN = create("ashen");
    public static final ResourceKey<WolfVariant> RUSTY = create("rusty");
    public static final ResourceKey<WolfVariant> WOODS = create("woods");
    public static final ResourceKey<WolfVariant> CHESTNUT = create("chestnut");
    public static final ResourceKey<WolfVariant> STRIPED = create("striped");

    private WolfVariants() {}

    private static ResourceKey<WolfVariant> create(String name) {
        return ResourceKey.create(Registries.WOLF_VARIANT, ResourceLocation.withDefaultNamespace(name));
    }
}
