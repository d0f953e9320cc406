// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Hooks the game calls into the loader: each posts its event and hands back what the listeners decided. */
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

    /** Posts BlockDropsEvent; unless cancelled, the (possibly changed) item entities are added to the level. */
    public static void handleBlockDrops(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, List<ItemEntity> drops, Entity breaker, ItemStack tool) {
        BlockDropsEvent event = NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, state, blockEntity, drops, breaker, tool));
        if (!event.isCanceled()) {
            for (ItemEntity drop : event.getDrops()) level.addFreshEntity(drop);
        }
    }

    /** Posts LivingDeathEvent; true when a listener cancelled (the entity stays alive). */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        return NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
    }

    /** Posts LivingIncomingDamageEvent; the event says whether the damage happens and how much. */
    public static LivingIncomingDamageEvent onEntityIncomingDamage(LivingEntity entity, DamageSource source, float amount) {
        return NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(entity, source, amount));
    }

    /** Posts LivingChangeTargetEvent; when cancelled the mob keeps its old target, else takes the event's new one. */
    public static LivingChangeTargetEvent onLivingChangeTarget(LivingEntity entity, LivingEntity originalTarget, LivingChangeTargetEvent.LivingTargetType targetType) {
        return NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(entity, originalTarget, targetType));
    }

    /** Posts AttackEntityEvent; false when a listener cancelled the attack. */
    public static boolean onPlayerAttackTarget(Player player, Entity target) {
        return !NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled();
    }

    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec));
    }

    /** Posts RightClickItem; the result to return when a listener cancelled, else null. */
    public static InteractionResult onItemRightClick(Player player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    public static PlayerInteractEvent.LeftClickBlock onLeftClickBlock(Player player, BlockPos pos, Direction face, PlayerInteractEvent.LeftClickBlock.Action action) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, action));
    }

    /** Posts EntityInteractSpecific; the result to return when a listener cancelled, else null. */
    public static InteractionResult onInteractEntityAt(Player player, Entity entity, Vec3 localPos, InteractionHand hand) {
        PlayerInteractEvent.EntityInteractSpecific event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, entity, localPos));
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    /** Posts EntityInteract; the result to return when a listener cancelled, else null. */
    public static InteractionResult onInteractEntity(Player player, Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, entity));
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    /** Posts AnvilUpdateEvent for the anvil's inputs; the event holds the output and costs a listener set. */
    public static AnvilUpdateEvent onAnvilChange(ItemStack left, ItemStack right, String name, long baseCost, Player player) {
        return NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, right, name, baseCost, player));
    }

    /** Posts AnvilRepairEvent when the output is taken; the chance that the anvil is damaged. */
    public static float onAnvilRepair(Player player, ItemStack output, ItemStack left, ItemStack right) {
        return NeoForge.EVENT_BUS.post(new AnvilRepairEvent(player, left, right, output)).getBreakChance();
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
