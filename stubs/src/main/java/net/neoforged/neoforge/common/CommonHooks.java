// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Hooks the game calls into the loader. */
public class CommonHooks {
    private CommonHooks() {
    }

    /**
     * Posts BreakEvent for a player about to break a block. A spectator, or an adventure-mode player, may not
     * break blocks at all: the event then starts out cancelled.
     */
    public static BlockEvent.BreakEvent fireBlockBreak(Level level, GameType gameType, ServerPlayer player, BlockPos pos, BlockState state) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        if (gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE) event.setCanceled(true);
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    /** Runs the loaded global loot modifiers over what a loot table just rolled (the loot table calls this). */
    public static ObjectArrayList<ItemStack> modifyLoot(ResourceLocation lootTableId, ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        LootModifierManager manager = LootModifierManager.current();
        if (manager == null) return generatedLoot;
        for (IGlobalLootModifier modifier : manager.getAllLootMods()) {
            generatedLoot = modifier.apply(generatedLoot, context);
        }
        return generatedLoot;
    }
}
