// Part of the stand-in for the game.
package net.minecraft.tags;

public class DamageTypeTags {
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_INVULNERABILITY =
            TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("bypasses_invulnerability"));
}
