// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted with the item entities a broken block is about to drop; listeners may change the list, cancelling drops nothing. */
public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    private final ServerLevel serverLevel;
    private final BlockEntity blockEntity;
    private final List<ItemEntity> drops;
    private final Entity breaker;
    private final ItemStack tool;
    /**
     * Starts at 0 in this stub, while NeoForge fills it in the constructor with the experience the
     * block would drop for this breaker and tool.
     */
    private int experience;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, List<ItemEntity> drops, Entity breaker, ItemStack tool) {
        super(level, pos, state);
        this.serverLevel = level;
        this.blockEntity = blockEntity;
        this.drops = drops;
        this.breaker = breaker;
        this.tool = tool;
    }

    @Override
    public ServerLevel getLevel() { return serverLevel; }

    public List<ItemEntity> getDrops() { return drops; }

    public BlockEntity getBlockEntity() { return blockEntity; }

    public Entity getBreaker() { return breaker; }

    public ItemStack getTool() { return tool; }

    public int getDroppedExperience() { return experience; }

    public void setDroppedExperience(int experience) { this.experience = Math.max(0, experience); }
}
