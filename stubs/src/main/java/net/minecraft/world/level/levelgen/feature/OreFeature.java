// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

/**
 * An ore vein as the game lays it: a chain of {@code size} balls along a short random line through the origin, fattest
 * in its middle; each block a target's test accepts becomes that target's state, unless it touches the air and the
 * discard chance says no.
 */
public class OreFeature extends Feature<OreConfiguration> {
    public OreFeature(Codec<OreConfiguration> codec) { super(codec); }

    /**
     * Unlike the game, which first checks the ocean-floor heightmap around the vein and places
     * nothing when the vein lies wholly above it, this stub places wherever it is asked.
     */
    @Override
    public boolean place(FeaturePlaceContext<OreConfiguration> context) {
        RandomSource random = context.random();
        OreConfiguration config = context.config();
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        double angle = random.nextFloat() * Math.PI;
        double spread = config.size / 8.0;
        double x1 = origin.getX() + Math.sin(angle) * spread;
        double x2 = origin.getX() - Math.sin(angle) * spread;
        double z1 = origin.getZ() + Math.cos(angle) * spread;
        double z2 = origin.getZ() - Math.cos(angle) * spread;
        double y1 = origin.getY() + random.nextInt(3) - 2;
        double y2 = origin.getY() + random.nextInt(3) - 2;
        Set<BlockPos> tried = new HashSet<>();
        int placed = 0;
        for (int n = 0; n < config.size; n++) {
            double t = n / (double) config.size;
            double cx = x1 + (x2 - x1) * t;
            double cy = y1 + (y2 - y1) * t;
            double cz = z1 + (z2 - z1) * t;
            // The game draws every ball's radius before it places any block; here each radius is
            // drawn between placements, so the same random source lays a different vein.
            double radius = ((Math.sin(Math.PI * t) + 1.0) * random.nextDouble() * config.size / 16.0 + 1.0) / 2.0;
            for (int x = (int) Math.floor(cx - radius); x <= (int) Math.floor(cx + radius); x++) {
                for (int y = (int) Math.floor(cy - radius); y <= (int) Math.floor(cy + radius); y++) {
                    for (int z = (int) Math.floor(cz - radius); z <= (int) Math.floor(cz + radius); z++) {
                        double dx = (x + 0.5 - cx) / radius;
                        double dy = (y + 0.5 - cy) / radius;
                        double dz = (z + 0.5 - cz) / radius;
                        BlockPos pos = new BlockPos(x, y, z);
                        if (dx * dx + dy * dy + dz * dz >= 1.0 || level.isOutsideBuildHeight(pos) || !level.ensureCanWrite(pos) || !tried.add(pos)) continue;
                        BlockState old = level.getBlockState(pos);
                        for (OreConfiguration.TargetBlockState target : config.targetStates) {
                            if (canPlaceOre(old, level, random, config, target, pos)) {
                                level.setBlock(pos, target.state, 2);
                                placed++;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return placed > 0;
    }

    private static boolean canPlaceOre(BlockState old, WorldGenLevel level, RandomSource random, OreConfiguration config,
            OreConfiguration.TargetBlockState target, BlockPos pos) {
        if (!target.target.test(old, random)) return false;
        float chance = config.discardChanceOnAirExposure;
        if (chance <= 0.0F || chance < 1.0F && random.nextFloat() >= chance) return true;
        for (Direction direction : Direction.values()) if (level.getBlockState(pos.relative(direction)).isAir()) return false;
        return true;
    }
}
