package io.github.branelia.lantea.server.brotherhood;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-scoped Brotherhood state, kept in the overworld's storage so that it
 * is the same for all of a world's dimensions.
 */
public final class BrotherhoodWorld extends SavedData {
    /**
     * Name of the saved data file; changing it loses existing state.
     */
    private static final String NAME = "lantea_brotherhood";
    private static final String KEY_VERSION = "Version";
    private static final String KEY_TAKEN = "Taken";
    private static final int VERSION = 1;

    /** The range that {@link #entropy(long)} falls in. */
    public static final double LEAST_ENTROPY = 83.0;
    public static final double MOST_ENTROPY = 85.0;

    private boolean taken;

    private BrotherhoodWorld() {}

    /**
     * Always read from the overworld's storage. The first call creates a fresh, untaken instance.
     */
    public static BrotherhoodWorld of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(BrotherhoodWorld::new, (tag, registries) -> read(tag)), NAME);
    }

    private static BrotherhoodWorld read(CompoundTag tag) {
        BrotherhoodWorld world = new BrotherhoodWorld();
        // A missing Taken key reads as false, the same as a new world.
        world.taken = tag.getBoolean(KEY_TAKEN);
        return world;
    }

    /** Whether {@link #take()} has been called on this world. */
    public boolean taken() {
        return taken;
    }

    public void take() {
        taken = true;
        // Marked dirty so the flag is written at the next save.
        setDirty();
    }

    /**
     * A value between the two entropy bounds, mixed from the seed through the
     * splitmix64 finalizer: the same for one seed, arbitrary across seeds.
     */
    public static double entropy(long seed) {
        long z = seed ^ 0x2b0e7ee515175eCDL;
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        z = z ^ (z >>> 31);
        // The top 53 bits times 2^-53 give a roll in [0, 1), so the result lies in [83, 85) and
        // never reaches 85. A roll of 0.5 gives 84.0.
        double roll = (z >>> 11) * 0x1.0p-53;
        return LEAST_ENTROPY + (MOST_ENTROPY - LEAST_ENTROPY) * roll;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt(KEY_VERSION, VERSION);
        tag.putBoolean(KEY_TAKEN, taken);
        return tag;
    }
}
