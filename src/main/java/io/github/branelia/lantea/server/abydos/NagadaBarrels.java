package io.github.branelia.lantea.server.abydos;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Which of the town's barrels have been handled: an empty one is given the barrel loot table the first time anyone
 * handles it, and its position is marked touched so it is never filled again. Kept as {@code SavedData} in the
 * level the barrels stand in.
 */
public final class NagadaBarrels extends SavedData {

    /** The town's own barrel contents. */
    public static final ResourceKey<LootTable> LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.fromNamespaceAndPath("lantea", "chests/nagada_barrel"));

    private static final String NAME = "lantea_nagada_barrels";
    private static final int VERSION = 1;

    private final LongSet touched = new LongOpenHashSet();

    private NagadaBarrels() {
    }

    private static NagadaBarrels of(ServerLevel level) {
        // Loads the saved set through read when one exists, else starts empty. The registries
        // argument is not used when reading.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(NagadaBarrels::new, (tag, registries) -> read(tag)), NAME);
    }

    private static NagadaBarrels read(CompoundTag tag) {
        NagadaBarrels barrels = new NagadaBarrels();
        // Positions are kept as BlockPos.asLong values, so a stored long maps back to exactly one
        // block.
        for (long pos : tag.getLongArray("Touched")) {
            barrels.touched.add(pos);
        }
        return barrels;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Version", VERSION);
        tag.putLongArray("Touched", touched.toLongArray());
        return tag;
    }

    /** A player who is not a spectator right-clicking any block. */
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Client-side events and spectators never fill or mark a barrel.
        if (event.getLevel() instanceof ServerLevel level && !event.getEntity().isSpectator()) {
            fill(level, event.getPos());
        }
    }

    /** A block being broken: a barrel is filled first, so breaking it drops its contents. */
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // This runs before the block is gone, so the loot table is set while the barrel still
            // exists. There is no spectator check here.
            fill(level, event.getPos());
        }
    }

    /**
     * Fill one of the town's barrels on Abydos the first time it is handled. Returns whether this call was that
     * first time.
     */
    public static boolean fill(ServerLevel level, BlockPos pos) {
        // Only the town's own barrels count. When the town cannot be found, for example because
        // its chunk is not loaded, the barrel is neither filled nor marked, so a later touch can
        // still fill it.
        if (!level.dimension().equals(AbydosSites.ABYDOS)
                || !(level.getBlockEntity(pos) instanceof BarrelBlockEntity barrel)
                || NagadaTown.of(level).filter(town -> town.ownBarrel(pos)).isEmpty()) {
            return false;
        }
        NagadaBarrels barrels = of(level);
        // The position is marked before the empty check, so a barrel that already held items is
        // marked too and never gets loot later.
        if (!barrels.touched.add(pos.asLong())) {
            return false;                                   // already handled, and the first time is the only filling
        }
        // Marks the set dirty so the new position is saved with the level.
        barrels.setDirty();
        if (barrel.isEmpty()) {
            // Each barrel gets its own random loot seed.
            barrel.setLootTable(LOOT, level.getRandom().nextLong());    // fills on the first container read
            barrel.setChanged();
        }
        return true;
    }
}
