/*
 * Jade finds this class through @WailaPlugin and calls register for the common side and
 * registerClient for the client side. Both phases hand the same GateLines instance to both block
 * classes: as a data provider in register, and as a tooltip component in registerClient. Each
 * phase catches its own failure, so a Jade that rejects one registration still goes through the
 * other, and that half then runs alone. A part block is registered as well as the controller
 * because GateLines traces assembled parts back to their controller.
 */
package io.github.branelia.lantea.integration.jade;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.block.StargatePartBlock;

import org.slf4j.Logger;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Registers the gate lines with Jade for the stargate controller and part blocks. A Jade that does
 * not accept the registration is logged and left without them.
 */
@WailaPlugin
public final class LanteaJadePlugin implements IWailaPlugin {

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void register(IWailaCommonRegistration registration) {
        try {
            registration.registerBlockDataProvider(GateLines.INSTANCE, StargateControllerBlock.class);
            registration.registerBlockDataProvider(GateLines.INSTANCE, StargatePartBlock.class);
        } catch (LinkageError | RuntimeException thrown) {
            LOGGER.warn("Lantea's lines for Jade are left out: this Jade does not take them", thrown);
        }
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        try {
            registration.registerBlockComponent(GateLines.INSTANCE, StargateControllerBlock.class);
            registration.registerBlockComponent(GateLines.INSTANCE, StargatePartBlock.class);
        } catch (LinkageError | RuntimeException thrown) {
            LOGGER.warn("Lantea's lines for Jade are left out: this Jade does not take them", thrown);
        }
    }
}
