package io.github.branelia.lantea.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Blocks carrying an ancient glow level in their state.
 */
public interface AncientLight {

    /** Glow level, from 0 (dark) to 15. */
    IntegerProperty GLOW = IntegerProperty.create("glow", 0, 15);
}
