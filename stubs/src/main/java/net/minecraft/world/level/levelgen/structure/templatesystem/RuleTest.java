// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A test of the block state a feature would replace, by its "predicate_type": any state, a tag, a block or one state. */
public interface RuleTest {
    /**
     * Only four predicate types are known here; Minecraft also decodes random_block_match and
     * random_blockstate_match, which take a probability.
     */
    Map<ResourceLocation, MapCodec<? extends RuleTest>> TYPES = Map.of(
            ResourceLocation.withDefaultNamespace("always_true"), MapCodec.unit(AlwaysTrue::new),
            ResourceLocation.withDefaultNamespace("tag_match"), ResourceLocation.CODEC.<TagKey<Block>>xmap(id -> TagKey.create(Registries.BLOCK, id), TagKey::location).fieldOf("tag").xmap(TagMatch::new, TagMatch::tag),
            ResourceLocation.withDefaultNamespace("block_match"), BuiltInRegistries.BLOCK.byNameCodec().fieldOf("block").xmap(BlockMatch::new, BlockMatch::block),
            ResourceLocation.withDefaultNamespace("blockstate_match"), BlockState.CODEC.fieldOf("block_state").xmap(BlockStateMatch::new, BlockStateMatch::state));
    Codec<RuleTest> CODEC = ResourceLocation.CODEC.dispatch("predicate_type", RuleTest::type, TYPES::get);

    boolean test(BlockState state, RandomSource random);

    ResourceLocation type();

    record AlwaysTrue() implements RuleTest {
        @Override public boolean test(BlockState state, RandomSource random) { return true; }
        @Override public ResourceLocation type() { return ResourceLocation.withDefaultNamespace("always_true"); }
    }

    record TagMatch(TagKey<Block> tag) implements RuleTest {
        @Override public boolean test(BlockState state, RandomSource random) { return state.is(tag); }
        @Override public ResourceLocation type() { return ResourceLocation.withDefaultNamespace("tag_match"); }
    }

    record BlockMatch(Block block) implements RuleTest {
        @Override public boolean test(BlockState state, RandomSource random) { return state.is(block); }
        @Override public ResourceLocation type() { return ResourceLocation.withDefaultNamespace("block_match"); }
    }

    record BlockStateMatch(BlockState state) implements RuleTest {
        @Override public boolean test(BlockState tested, RandomSource random) { return tested == state; }
        @Override public ResourceLocation type() { return ResourceLocation.withDefaultNamespace("blockstate_match"); }
    }
}
