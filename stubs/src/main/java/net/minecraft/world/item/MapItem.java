// Part of the stand-in for the game.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** A filled map: the stack names its data by id, and the level keeps the data. */
public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }

    /** A new filled map centred on the grid square holding x, z, with fresh data stored in the level. */
    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        MapId id = createNewSavedData(level, x, z, scale, trackingPosition, unlimitedTracking, level.dimension());
        stack.set(DataComponents.MAP_ID, id);
        return stack;
    }

    private static MapId createNewSavedData(Level level, int x, int z, int scale, boolean trackingPosition, boolean unlimitedTracking,
            net.minecraft.resources.ResourceKey<Level> dimension) {
        MapItemSavedData data = MapItemSavedData.createFresh(x, z, (byte) scale, trackingPosition, unlimitedTracking, dimension);
        if (!(level instanceof ServerLevel server)) throw new IllegalStateException("Maps are made on the server");
        MapId id = server.getFreeMapId();
        server.setMapData(id, data);
        return id;
    }

    @Nullable
    public static MapItemSavedData getSavedData(@Nullable MapId id, Level level) {
        return id != null && level instanceof ServerLevel server ? server.getMapData(id) : null;
    }

    @Nullable
    public static MapItemSavedData getSavedData(ItemStack stack, Level level) { return getSavedData(stack.get(DataComponents.MAP_ID), level); }

    @Override
    public void inventoryTick(ItemStack stack, Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
        if (level.isClientSide || !(entity instanceof net.minecraft.world.entity.player.Player player)) return;
        MapItemSavedData data = getSavedData(stack, level);
        if (data != null) data.tickCarriedBy(player, stack);
    }

    /**
     * Paints an explorer map's preview. The game colours it from the biomes the generator would place; with no
     * world generator here, each pixel takes the map colour of the top block already in the level there.
     */
    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {
        MapItemSavedData data = getSavedData(stack, level);
        if (data == null || !level.dimension().equals(data.dimension)) return;
        int blocks = 1 << data.scale;
        for (int px = 0; px < MapItemSavedData.SIZE; px++) {
            for (int pz = 0; pz < MapItemSavedData.SIZE; pz++) {
                int x = (data.centerX / blocks - 64 + px) * blocks;
                int z = (data.centerZ / blocks - 64 + pz) * blocks;
                if (!level.hasChunkAt(new net.minecraft.core.BlockPos(x, 0, z))) continue;
                int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
                net.minecraft.world.level.material.MapColor color = level.getBlockState(pos).getMapColor(level, pos);
                if (color != net.minecraft.world.level.material.MapColor.NONE) {
                    data.setColor(px, pz, color.getPackedId(net.minecraft.world.level.material.MapColor.Brightness.NORMAL));
                }
            }
        }
    }
}
