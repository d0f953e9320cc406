package io.github.branelia.lantea.item;

import io.github.branelia.lantea.server.abydos.AbydosSites;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Used on Abydos, turns into a filled map covering the mine, the town of Nagada and the gate temple,
 *  with the mine and the town marked. */
public class PapyrusMapItem extends Item {

    /** The only dimension the map can be drawn in. */
    private static final net.minecraft.resources.ResourceLocation ABYDOS =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lantea", "abydos");

    /** The smallest map scale used; the map zooms out from here until everything shown fits. */
    private static final byte SCALE = 3;

    /** Blocks of space kept around the shown points on each side. */
    private static final int MARGIN = 48;

    public PapyrusMapItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack papyrus = player.getItemInHand(hand);
        // The client makes no map and only reports success; the server builds it.
        if (!(level instanceof ServerLevel server)) {
            return InteractionResultHolder.success(papyrus);
        }
        // Compared against the full id "lantea:abydos"; the same path in any other namespace won't
        // match.
        if (!server.dimension().location().equals(ABYDOS)) {
            // Not on Abydos: say why and keep the papyrus.
            player.displayClientMessage(
                    Component.translatable("lantea.papyrus_map.elsewhere"), true);
            return InteractionResultHolder.fail(papyrus);
        }
        Optional<net.minecraft.core.BlockPos> mine = io.github.branelia.lantea.server.abydos.MineLocator
                .centre(server);
        if (mine.isEmpty()) {
            // No mine in this world.
            player.displayClientMessage(Component.translatable("lantea.location.nothing_here"), true);
            return InteractionResultHolder.fail(papyrus);
        }
        // The map covers the mine, the town and the gate temple; only the mine and the town get markers.
        Optional<net.minecraft.core.BlockPos> town = AbydosSites.nagada(server.getServer())
                .map(centre -> new net.minecraft.core.BlockPos(centre.x(), 0, centre.z()));
        // The mine is always first, and the town and temple are added only when found. The list is
        // therefore never empty.
        java.util.List<net.minecraft.core.BlockPos> shown = new java.util.ArrayList<>();
        shown.add(mine.get());
        town.ifPresent(shown::add);
        AbydosSites.temple(server.getServer())
                .ifPresent(gate -> shown.add(new net.minecraft.core.BlockPos(gate.x(), 0, gate.z())));
        // The map data must exist before terrain and markers can be added to it.
        ItemStack map = mapOf(server, shown);
        // Paint the terrain onto the new map right away.
        net.minecraft.world.item.MapItem.renderBiomePreviewMap(server, map);
        net.minecraft.world.level.saveddata.maps.MapItemSavedData.addTargetDecoration(map, mine.get(),
                "+", net.minecraft.world.level.saveddata.maps.MapDecorationTypes.RED_X);
        town.ifPresent(centre -> net.minecraft.world.level.saveddata.maps.MapItemSavedData.addTargetDecoration(
                map, centre,
                "nagada", net.minecraft.world.level.saveddata.maps.MapDecorationTypes.WOODLAND_MANSION));
        map.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                Component.translatable("item.lantea.papyrus_map.unrolled"));

        // Creative players keep the papyrus.
        if (!player.getAbilities().instabuild) {
            papyrus.shrink(1);
        }
        // When the last papyrus is used up, the map takes its place in the hand.
        if (papyrus.isEmpty()) {
            return InteractionResultHolder.consume(map);
        }
        // Otherwise the map goes into the inventory, or is dropped at the player when the
        // inventory is full.
        if (!player.getInventory().add(map)) {
            player.drop(map, false);
        }
        return InteractionResultHolder.consume(papyrus);
    }

    /** A new filled map centred on the shown points, at the smallest scale that fits them. */
    private static ItemStack mapOf(ServerLevel level, java.util.List<net.minecraft.core.BlockPos> shown) {
        // orElse(0) never applies here, since the caller always passes the mine.
        int minX = shown.stream().mapToInt(net.minecraft.core.Vec3i::getX).min().orElse(0);
        int maxX = shown.stream().mapToInt(net.minecraft.core.Vec3i::getX).max().orElse(0);
        int minZ = shown.stream().mapToInt(net.minecraft.core.Vec3i::getZ).min().orElse(0);
        int maxZ = shown.stream().mapToInt(net.minecraft.core.Vec3i::getZ).max().orElse(0);
        // Fit every shown point plus a margin on each side, up to the largest map scale.
        int span = Math.max(maxX - minX, maxZ - minZ) + MARGIN * 2;
        byte scale = SCALE;
        // A map at scale s spans 128 << s blocks: 1024 at 3, 2048 at 4. Scale is only ever 3 or 4,
        // so points past a 2048-block span fall outside the map.
        while (scale < 4 && (128 << scale) < span) {
            scale++;
        }
        // The map data is built from a tag.
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        data.putString("dimension", level.dimension().location().toString());
        // Integer midpoint, rounded toward zero.
        data.putInt("xCenter", (minX + maxX) / 2);
        data.putInt("zCenter", (minZ + maxZ) / 2);
        data.putByte("scale", scale);
        data.putBoolean("trackingPosition", true);
        data.putBoolean("unlimitedTracking", true);
        // A fresh id, so no existing map's data is replaced.
        net.minecraft.world.level.saveddata.maps.MapId id = level.getFreeMapId();
        level.setMapData(id,
                net.minecraft.world.level.saveddata.maps.MapItemSavedData.load(data, level.registryAccess()));
        ItemStack map = new ItemStack(net.minecraft.world.item.Items.FILLED_MAP);
        // The id links this stack to the data just stored.
        map.set(net.minecraft.core.component.DataComponents.MAP_ID, id);
        return map;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.lantea.papyrus_map.hint",
                Component.keybind("key.use")).withStyle(ChatFormatting.DARK_GRAY));
    }
}
