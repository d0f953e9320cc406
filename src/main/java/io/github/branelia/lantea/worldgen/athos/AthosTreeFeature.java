/*
 * Places one tree, whose block list comes from AthosTrees, at the origin of a feature placement.
 * place checks that the origin is a valid tree spot on a dirt-tagged block, then sets each
 * generated block that fits and records its part by position. It then turns the block below the
 * origin into dirt and passes the record to settleLeaves. settleLeaves must run only after every
 * block is set, because a leaf's distance depends on all the logs this tree placed.
 */
package io.github.branelia.lantea.worldgen.athos;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.athos.AthosTrees;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * A tree painted by {@link AthosTrees}.
 * <p>
 * Leaves that reach no trunk place as persistent, so the decay never eats the
 * field; every other leaf keeps its true distance, so a standing field still
 * loses its leaves once its trees fall.
 */
public final class AthosTreeFeature extends Feature<AthosTreeFeature.Config> {

    /**
     * The only setting is which tree to grow, read from the "kind" field.
     */
    public record Config(Kind kind) implements FeatureConfiguration {
        public static final Codec<Config> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Kind.CODEC.fieldOf("kind").forGetter(Config::kind))
                        .apply(instance, Config::new));
    }

    public enum Kind implements StringRepresentable {
        GIANT(AthosTrees.Kind.GIANT),
        MAPLE(AthosTrees.Kind.MAPLE),
        ALDER(AthosTrees.Kind.ALDER),
        BUSH(AthosTrees.Kind.BUSH);

        /**
         * fromEnum names each constant by getSerializedName, so a config's "kind" string is the
         * matching AthosTrees id rather than the Java constant name.
         */
        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

        private final AthosTrees.Kind tree;

        Kind(AthosTrees.Kind tree) {
            this.tree = tree;
        }

        @Override
        public String getSerializedName() {
            return tree.id();
        }
    }

    public AthosTreeFeature() {
        super(Config.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.level();
        BlockPos foot = context.origin();

        // The origin needs a dirt-tagged block below it and must itself be a spot a tree may grow
        // into; otherwise nothing is changed.
        if (!level.getBlockState(foot.below()).is(BlockTags.DIRT)
                || !TreeFeature.validTreePos(level, foot)) {
            return false;
        }

        RandomSource random = context.random();
        // The tree's shape comes from a single long drawn from the placement's random, together
        // with the configured kind.
        List<AthosTrees.Block> blocks = AthosTrees.grow(context.config().kind().tree, random.nextLong());

        Map<BlockPos, AthosTrees.Part> placed = new HashMap<>();
        for (AthosTrees.Block block : blocks) {
            // Block coordinates are offsets from the origin, so (0, 0, 0) is the origin itself.
            BlockPos pos = foot.offset(block.x(), block.y(), block.z());

            // Wood may also replace leaves; leaves only go where a tree may grow.
            boolean free = block.part().log()
                    ? TreeFeature.validTreePos(level, pos) || TreeFeature.isAirOrLeaves(level, pos)
                    : TreeFeature.validTreePos(level, pos);

            if (!free) {
                continue;
            }
            // Flag 19 is 1 + 2 + 16: neighbours are notified and clients told, but shape updates
            // of neighbours are skipped.
            level.setBlock(pos, state(block), 19);
            // If two blocks share a position, the later part replaces the earlier one here, so
            // settleLeaves sees the block that was last set.
            placed.put(pos, block.part());
        }

        // If no block fit, the soil is left untouched and the placement reports failure.
        if (placed.isEmpty()) {
            return false;
        }

        // A tree grows from soil.
        level.setBlock(foot.below(), Blocks.DIRT.defaultBlockState(), 19);

        // Set leaf distances from the wood that was placed.
        settleLeaves(level, placed);

        return true;
    }

    /**
     * Maps a generated part to a vanilla block state: the three log kinds take the block's axis,
     * and a vine gets the face property for its side set to true.
     */
    private static BlockState state(AthosTrees.Block block) {
        return switch (block.part()) {
            case DARK_OAK_LOG -> log(Blocks.DARK_OAK_LOG.defaultBlockState(), block.axis());
            case OAK_LOG -> log(Blocks.OAK_LOG.defaultBlockState(), block.axis());
            case BIRCH_LOG -> log(Blocks.BIRCH_LOG.defaultBlockState(), block.axis());
            case LEAVES -> Blocks.OAK_LEAVES.defaultBlockState();
            case DEEP_LEAVES -> Blocks.DARK_OAK_LEAVES.defaultBlockState();
            case AZALEA_LEAVES -> Blocks.AZALEA_LEAVES.defaultBlockState();
            case FLOWERING_AZALEA_LEAVES -> Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState();
            case VINE -> Blocks.VINE.defaultBlockState()
                    .setValue(VineBlock.PROPERTY_BY_DIRECTION.get(switch (block.side()) {
                        case NORTH -> Direction.NORTH;
                        case SOUTH -> Direction.SOUTH;
                        case EAST -> Direction.EAST;
                        case WEST -> Direction.WEST;
                    }), true);
        };
    }

    private static BlockState log(BlockState state, AthosTrees.Axis axis) {
        return state.setValue(RotatedPillarBlock.AXIS, switch (axis) {
            case X -> Direction.Axis.X;
            case Y -> Direction.Axis.Y;
            case Z -> Direction.Axis.Z;
        });
    }

    /**
     * Sets each placed leaf's distance to the nearest placed log; leaves that
     * no log reaches become persistent.
     */
    private static void settleLeaves(WorldGenLevel level, Map<BlockPos, AthosTrees.Part> placed) {
        // Breadth-first search that starts from every placed log at once and spreads through the
        // six face neighbours. It only crosses leaves in the placed map, so logs and leaves that
        // were already in the world do not count.
        Map<BlockPos, Integer> distance = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        for (Map.Entry<BlockPos, AthosTrees.Part> entry : placed.entrySet()) {
            if (entry.getValue().log()) {
                distance.put(entry.getKey(), 0);
                queue.add(entry.getKey());
            }
        }

        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            int next = distance.get(pos) + 1;
            // Distances stop at 6. For example, in a chain of leaves leading away from a log, the
            // first six get 1 to 6, and the seventh is never reached, so it is made persistent
            // below.
            if (next >= 7) {
                continue;
            }
            for (Direction direction : Direction.values()) {
                BlockPos side = pos.relative(direction);
                AthosTrees.Part part = placed.get(side);
                // Because the queue is processed in order, the first visit to a leaf is along a
                // shortest path, and later, longer routes are ignored.
                if (part != null && part.leaves() && !distance.containsKey(side)) {
                    distance.put(side, next);
                    queue.add(side);
                }
            }
        }

        for (Map.Entry<BlockPos, AthosTrees.Part> entry : placed.entrySet()) {
            if (!entry.getValue().leaves()) {
                continue;
            }
            BlockState state = level.getBlockState(entry.getKey());
            // setValue throws for a state without the property, so positions that no longer hold a
            // leaf block are skipped.
            if (!(state.getBlock() instanceof LeavesBlock)) {
                continue;
            }
            Integer steps = distance.get(entry.getKey());
            // An unreached leaf is marked persistent and keeps its default distance, while a
            // reached leaf stays non-persistent with its real distance.
            BlockState settled = steps == null
                    ? state.setValue(LeavesBlock.PERSISTENT, true)
                    : state.setValue(LeavesBlock.DISTANCE, steps);
            level.setBlock(entry.getKey(), settled, 19);
        }
    }
}
