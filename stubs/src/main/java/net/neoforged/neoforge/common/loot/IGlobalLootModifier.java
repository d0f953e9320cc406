// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.loot;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.function.Function;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** A data-driven change applied to the result of every loot table roll. */
public interface IGlobalLootModifier {
    /** A modifier read by its "type": the id of its codec in the loot modifier serializer registry. */
    Codec<IGlobalLootModifier> DIRECT_CODEC = Codec.lazyInitialized(() -> NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.byNameCodec()
            .dispatch(IGlobalLootModifier::codec, Function.identity()));

    /** Loot conditions; no condition types are known here, so only an empty list is read. */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.<LootItemCondition>of(
            new com.mojang.serialization.Encoder<>() {
                @Override
                public <T> DataResult<T> encode(LootItemCondition input, DynamicOps<T> ops, T prefix) {
                    return DataResult.error(() -> "Cannot write loot condition " + input);
                }
            },
            new com.mojang.serialization.Decoder<>() {
                @Override
                public <T> DataResult<Pair<LootItemCondition, T>> decode(DynamicOps<T> ops, T input) {
                    return DataResult.error(() -> "Unknown loot condition " + input);
                }
            }).listOf().xmap(list -> list.toArray(LootItemCondition[]::new), java.util.List::of);

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    MapCodec<? extends IGlobalLootModifier> codec();
}
