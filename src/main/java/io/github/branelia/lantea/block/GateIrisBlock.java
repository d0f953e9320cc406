package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;

import net.minecraft.world.level.block.Block;

/**
 * The iris's barrier: a shield block held up only while the gate's iris is shut.
 * GateShieldBlock does the rest; this just names the gate state to consult.
 */
public class GateIrisBlock extends GateShieldBlock {

	public GateIrisBlock(final Properties properties) { super(properties); }

	@Override
	protected MapCodec<? extends Block> codec() { return simpleCodec(GateIrisBlock::new); }

	/**
	 * The iris holds the barrier while it is shut, rather than while the shield is up.
	 */
	@Override
	protected boolean holds(final StargateControllerBlockEntity gate) { return gate.irisShut(); }

}
