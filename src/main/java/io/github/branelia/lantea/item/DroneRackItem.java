package io.github.branelia.lantea.item;

import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * A drone rack as an item. The loaded variant shares its block with the empty one, so it stays out
 * of the block-to-item map and keeps a description id of its own.
 */
public class DroneRackItem extends BlockItem {
    private final boolean loaded;

    public DroneRackItem(Block block, Item.Properties properties, boolean loaded) {
        super(block, properties);
        this.loaded = loaded;
    }

    @Override
    public void registerBlocks(Map<Block, Item> blockToItem, Item item) {
        // Only the empty variant enters the block-to-item map. Registering the loaded one as well
        // would replace the empty one's mapping for the shared block.
        if (!loaded) {
            super.registerBlocks(blockToItem, item);
        }
    }

    @Override
    public void removeFromBlockToItemMap(Map<Block, Item> blockToItem, Item item) {
        // This mirrors registerBlocks, so removing the loaded variant never drops the empty one's
        // entry.
        if (!loaded) {
            super.removeFromBlockToItemMap(blockToItem, item);
        }
    }

    /** The loaded variant uses the item's own description id instead of the block's. */
    @Override
    public String getDescriptionId() {
        // Without this, the loaded variant would show the shared block's name.
        return loaded ? getOrCreateDescriptionId() : super.getDescriptionId();
    }
}
