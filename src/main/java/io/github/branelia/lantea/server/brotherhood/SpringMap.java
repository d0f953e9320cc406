package io.github.branelia.lantea.server.brotherhood;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.brotherhood.CatacombSite;
import io.github.branelia.lantea.core.brotherhood.CryptSite;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/**
 * The archive's map to the spring: a filled map marking the spring and the tomb, laid in an
 * invisible item frame on the monastery archive's table once the monastery is built.
 */
public final class SpringMap {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SPRING_MAP = "SpringMap";
    private static final String MAP = "Map";

    /** Ticks between looks for the frame. */
    private static final int LOOK_EVERY = 20;
    /** Scale of the map. */
    private static final byte SCALE = 2;

    private SpringMap() {}

    /** Once a second in Sudaria, keep the stored map painted and the frame on the table. */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.dimension().equals(SudariaCrypt.SUDARIA)) return;
        // This runs on one tick in every 20, on the tick whose game time leaves remainder 3.
        if (level.getGameTime() % LOOK_EVERY != 3) return;
        // Before the map exists, the missing keys yield empty compounds.
        SudariaMapPainter.ensure(level, PlanetSites.of(level).places().getCompound(SPRING_MAP)
                .getCompound(MAP));
        look(level);
    }

    /** {@code true} when a new frame with the map was placed — the spot is known, ticking,
     *  and has no frame yet. */
    public static boolean look(ServerLevel level) {
        PlanetSites sites = PlanetSites.of(level);
        Optional<BlockPos> at = at(level, sites);
        // The frame is only added in an entity-ticking chunk. An existing upward frame on the spot
        // stops a second one.
        if (at.isEmpty() || !level.isPositionEntityTicking(at.get())
                || frame(level, at.get()).isPresent()) return false;
        CompoundTag tag = sites.places().getCompound(SPRING_MAP);
        ItemStack map = map(level, sites, tag);
        if (map.isEmpty()) return false;
        ItemFrame frame = new ItemFrame(level, at.get(), Direction.UP);
        frame.setInvisible(true);
        // The frame gets a copy, separate from the returned stack.
        frame.setItem(map.copy(), false);
        level.addFreshEntity(frame);
        LOGGER.info("The archive's map to the spring lies on the table at {}", at.get().toShortString());
        return true;
    }

    /** The frame's block, computed from the built monastery's place and turn, and stored on
     *  first computation. Before the monastery is built, nothing is reported. */
    public static Optional<BlockPos> at(ServerLevel level, PlanetSites sites) {
        // Once stored, the position is used as is, without recomputing from the monastery.
        if (sites.places().contains(SPRING_MAP)) {
            CompoundTag tag = sites.places().getCompound(SPRING_MAP);
            return Optional.of(new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z")));
        }
        Optional<CompoundTag> monastery = SudariaMonastery.place(level, sites);
        if (monastery.isEmpty() || !monastery.get().getBoolean("Built")) return Optional.empty();
        CompoundTag m = monastery.get();
        BlockPos pos = MonasteryBuilder.archiveMap(
            new BlockPos(m.getInt("X"), m.getInt("Y"), m.getInt("Z")),
            Rotation.values()[Math.floorMod(m.getInt("Turn"), 4)]);
        CompoundTag tag = new CompoundTag();
        tag.putInt("X", pos.getX());
        tag.putInt("Y", pos.getY());
        tag.putInt("Z", pos.getZ());
        sites.places().put(SPRING_MAP, tag);
        sites.setDirty();
        return Optional.of(pos);
    }

    /** The map, created on first need once the spring and the tomb are known, and stored in
     *  the place's tag thereafter. */
    private static ItemStack map(ServerLevel level, PlanetSites sites, CompoundTag tag) {
        // A stored map is always reparsed. If parsing fails, the result is empty and no map is
        // rebuilt.
        if (tag.contains(MAP)) {
            return ItemStack.parse(level.registryAccess(), tag.getCompound(MAP))
                .orElse(ItemStack.EMPTY);
        }
        Optional<CryptSite.Column> spring = SudariaSpring.spot(level, sites);
        Optional<CatacombSite.Place> tomb = SudariaCatacombs.place(level);
        // Nothing is stored yet, so the next look tries again.
        if (spring.isEmpty() || tomb.isEmpty()) return ItemStack.EMPTY;
        int x = spring.get().x(), z = spring.get().z();
        ItemStack map = MapItem.create(level, x, z, SCALE, true, true);
        // Centred halfway between the spring and the tomb.
        SudariaMapPainter.centreOn(level, map, Math.floorDiv(x + tomb.get().x(), 2),
            Math.floorDiv(z + tomb.get().z(), 2));
        SudariaMapPainter.paint(level, map);
        MapItemSavedData.addTargetDecoration(map, new BlockPos(x, 0, z), "+", MapDecorationTypes.RED_X);
        MapItemSavedData.addTargetDecoration(map, new BlockPos(tomb.get().x(), 0, tomb.get().z()),
            "tomb", MapDecorationTypes.RED_X);
        map.set(DataComponents.ITEM_NAME, Component.translatable("filled_map.lantea.brotherhood_spring"));
        // The tag is put back so the map is saved even if the place entry was absent.
        tag.put(MAP, map.save(level.registryAccess()));
        sites.places().put(SPRING_MAP, tag);
        sites.setDirty();
        return map;
    }

    private static Optional<ItemFrame> frame(ServerLevel level, BlockPos at) {
        List<ItemFrame> frames = level.getEntitiesOfClass(ItemFrame.class, new AABB(at),
            frame -> frame.getPos().equals(at) && frame.getDirection() == Direction.UP);
        return frames.isEmpty() ? Optional.empty() : Optional.of(frames.get(0));
    }

    /** Using the empty frame on the map's spot puts the map back into it. */
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.dimension().equals(SudariaCrypt.SUDARIA)) return;
        if (!(event.getTarget() instanceof ItemFrame frame) || !frame.getItem().isEmpty()) return;
        PlanetSites sites = PlanetSites.of(level);
        CompoundTag tag = sites.places().getCompound(SPRING_MAP);
        // Only once the map has been created and stored.
        if (!tag.contains(MAP)) return;
        BlockPos at = new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z"));
        if (!frame.getPos().equals(at)) return;
        ItemStack map = map(level, sites, tag);
        if (map.isEmpty()) return;
        // Cancelling stops the default frame interaction from also acting on the player's held
        // item.
        frame.setItem(map, true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
