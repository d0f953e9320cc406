/*
 * Hides the block selection outline on the client: on each block highlight event it reads the
 * targeted position's state from the client level and cancels the event when hidden() accepts it.
 * hidden() is static, package-visible and takes any BlockGetter, so it can be reused outside the
 * event. Ten block types always lose their outline, while assembled stargate parts and controllers
 * lose it only while GateCover.showing finds no cover on them.
 */
package io.github.branelia.lantea.client;

import io.github.branelia.lantea.block.AtlantisDoorBlock;
import io.github.branelia.lantea.block.AtlantisDoorPanelBlock;
import io.github.branelia.lantea.block.BrotherhoodMandalaBlock;
import io.github.branelia.lantea.block.BrotherhoodPedestalBlock;
import io.github.branelia.lantea.block.BrotherhoodPedestalSideBlock;
import io.github.branelia.lantea.block.ControlChairBlock;
import io.github.branelia.lantea.block.GateCover;
import io.github.branelia.lantea.block.NaquadahGeneratorBlock;
import io.github.branelia.lantea.block.PowerNodeBlock;
import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.block.StargatePartBlock;
import io.github.branelia.lantea.block.WraithDartChargerBlock;
import io.github.branelia.lantea.block.ZpmHubBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

/**
 * Cancels the selection outline of certain blocks; only the outline is affected.
 */
@EventBusSubscriber(modid = "lantea", value = Dist.CLIENT)
public final class HiddenOutlines {
    private HiddenOutlines() {}

    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client level there is no state to read, so the event is left to draw the
        // outline as usual.
        if (minecraft.level == null) {
            return;
        }
        BlockPos pos = event.getTarget().getBlockPos();
        // The state is read from the level at the hit position, so what decides the outline is the
        // block there now.
        if (hidden(minecraft.level, pos, minecraft.level.getBlockState(pos))) {
            event.setCanceled(true);
        }
    }

    /**
     * What gets no outline: the listed blocks always, and assembled stargate parts and controllers
     * while no gate cover is showing on them.
     */
    static boolean hidden(BlockGetter level, BlockPos pos, BlockState state) {
        Block block = state.getBlock();
        // These are instanceof checks, so subclasses of the listed blocks lose their outline as
        // well.
        if (block instanceof ZpmHubBlock
                || block instanceof ControlChairBlock
                || block instanceof PowerNodeBlock
                || block instanceof WraithDartChargerBlock
                || block instanceof NaquadahGeneratorBlock
                || block instanceof AtlantisDoorBlock
                || block instanceof AtlantisDoorPanelBlock
                || block instanceof BrotherhoodPedestalBlock
                || block instanceof BrotherhoodPedestalSideBlock
                || block instanceof BrotherhoodMandalaBlock) {
            return true;
        }
        // The && short-circuits, so ASSEMBLED is read only from a state of the matching block,
        // since getValue throws for a property the state does not have.
        boolean whole = block instanceof StargatePartBlock && state.getValue(StargatePartBlock.ASSEMBLED)
                || block instanceof StargateControllerBlock && state.getValue(StargateControllerBlock.ASSEMBLED);
        // A non-null result from GateCover.showing keeps the outline even on an assembled gate.
        return whole && GateCover.showing(level, pos, state) == null;
    }
}
