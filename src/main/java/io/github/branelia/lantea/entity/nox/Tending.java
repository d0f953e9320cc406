package io.github.branelia.lantea.entity.nox;

import io.github.branelia.lantea.entity.NoxEntity;
import io.github.branelia.lantea.registry.LanteaParticles;
import io.github.branelia.lantea.server.people.Town;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.PitcherCropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Nox pulling the land toward growth.
 *
 * <p>Where Nox stand, crops and saplings get extra growth ticks and little spring flowers open
 * around town.
 */
public final class Tending
{
    /** Cadence, in ticks, of the tending pass. */
    public static final int EVERY = 40;

    /** Reach of the helping — Nox feels six blocks each way. */
    static final int REACH = 6;

    /** Blocks above and below Nox the helping reaches, sized for a step or two of slope. */
    static final int RISE = 2;

    /** One helping tick in {@code HELPED_ONE_IN} per block, per pass. */
    static final int HELPED_ONE_IN = 12;

    /** One flower in {@code SPRING_ONE_IN} per grass block per pass — slow, and rare-feeling. */
    static final int SPRING_ONE_IN = 600;

    static final int ROOM = 2;

    /**
     * FERN is listed twice, so a sprung plant is a fern 2 times in 7 and each flower 1 time in 7.
     */
    private static final Block[] SPRINGS =
        { Blocks.FERN, Blocks.FERN, Blocks.CORNFLOWER, Blocks.OXEYE_DAISY, Blocks.AZURE_BLUET,
          Blocks.ALLIUM, Blocks.LILY_OF_THE_VALLEY };

    private Tending()
    {
    }

    /**
     * One pass, around Nox ({@code camp} empty: Nox is adrift — help, never spring): growable farms
     * within reach get the helping of a random tick (pace-limited); inside a town, bare ground may
     * get a single soft flower now and then.
     */
    public static void around(NoxEntity nox, ServerLevel level, Optional<Town> camp)
    {
        RandomSource random = level.random;
        BlockPos at = nox.blockPosition();

        // The box is 13 × 5 × 13, so 845 blocks per pass. betweenClosed reuses one mutable
        // position, so call immutable() before keeping pos.
        for (BlockPos pos : BlockPos.betweenClosed(
            at.offset(-REACH, -RISE, -REACH), at.offset(REACH, RISE, REACH)))
        {
            BlockState state = level.getBlockState(pos);

            if (grows(state))
            {
                // With 1 in 12 per pass and a pass every 40 ticks, a growable block gets an extra
                // random tick about once every 480 ticks.
                if (random.nextInt(HELPED_ONE_IN) == 0)
                {
                    state.randomTick(level, pos, random);

                    // Block states are shared instances, so a changed reference means the block
                    // really grew. A ripe crop still passes grows() but changes nothing and shows
                    // no motes.
                    if (level.getBlockState(pos) != state)
                    {
                        motes(level, pos);
                    }
                }
            }
            else if (
                state.is(Blocks.GRASS_BLOCK)
                    && random.nextInt(SPRING_ONE_IN) == 0)
            {
                BlockPos above = pos.above();

                // An empty camp maps to false, so an adrift Nox never springs a flower.
                if (
                    level.isEmptyBlock(above)
                        && camp.map(town -> town.onTownGround(above)).orElse(false)
                        && !growingNear(level, above))
                {
                    // Flag 3 notifies neighbours and sends the change to clients.
                    level.setBlock(
                        above, SPRINGS[random.nextInt(SPRINGS.length)].defaultBlockState(), 3);

                    motes(level, above);
                }
            }
        }
    }

    /** Anything a growth tick would grow: farm crops, trunks and shoots. */
    static boolean grows(BlockState state)
    {
        Block block = state.getBlock();

        // This is a class check, not a ripeness check.
        return block instanceof CropBlock
            || block instanceof StemBlock
            || block instanceof SaplingBlock
            || block instanceof SweetBerryBushBlock
            || block instanceof CocoaBlock
            || block instanceof PitcherCropBlock
            || block instanceof BambooSaplingBlock
            || block instanceof BambooStalkBlock
            || block instanceof SugarCaneBlock;
    }

    /**
     * Is any bush-like plant within two blocks of {@code above}, on the same level? Nox springs
     * flowers only where nothing else grows nearby.
     */
    private static boolean growingNear(ServerLevel level, BlockPos above)
    {
        // A 5 × 5 square at the height of above, 25 positions, including the empty spot itself.
        for (BlockPos near : BlockPos.betweenClosed(
            above.offset(-2, 0, -2), above.offset(2, 0, 2)))
        {
            // Flowers and ferns are bushes too, so sprung flowers stay spaced rather than
            // clustering.
            if (level.getBlockState(near).getBlock() instanceof BushBlock)
            {
                return true;
            }
        }

        return false;
    }

    /** A soft burst over a spot that just grew or sprang a flower. */
    private static void motes(ServerLevel level, BlockPos pos)
    {
        // Six particles centred on the block, 0.4 up, spread 0.3/0.25/0.3, with no speed of their
        // own.
        level.sendParticles(LanteaParticles.MOTE.get(),
            pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5,
            6, 0.3D, 0.25D, 0.3D, 0.0D);
    }
}
