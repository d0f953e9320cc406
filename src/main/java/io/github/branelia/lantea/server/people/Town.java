package io.github.branelia.lantea.server.people;

import io.github.branelia.lantea.core.people.Role;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** One settlement, as the rest of the people code sees it. */
public interface Town {

    int DEFAULT_REACH = 64;

    double DEFAULT_HUNT_REACH = 72.0;

    /**
     * The slot keys the settler's place in the Census. The at position is where the settler spawns
     * and where loading is checked.
     */
    record Settler(int slot, Role role, int variant, long seed, BlockPos at) {}

    /** A place to stand and where to look from it. */
    record Post(BlockPos stand, Vec3 look) {}

    /**
     * The points of a settler's day: where they work, rest in the shade, spend dusk and sleep,
     * which way the bed's head faces, and an offset for the day.
     */
    record Day(
            @Nullable Post work,
            BlockPos shade,
            @Nullable Post dusk,
            BlockPos bed,
            Direction bedHead,
            int offset) {}

    /** Where a settler's home is; the town's centre unless a town says otherwise. */
    default BlockPos home(Settler settler) {
        return centre();
    }

    BlockPos centre();

    List<Settler> settlers();

    /** The day plan for the given index, if there is one. */
    Optional<Day> day(int dayIndex);

    boolean onTownGround(BlockPos pos);

    /** How far a settler may range from home. */
    default int reach(Settler settler) {
        // Returns the literal 64, not DEFAULT_REACH, so changing the constant does not change this
        // default.
        return 64;
    }

    /** How far it is worth going after prey. */
    default double huntReach() {
        // Returns the literal 72.0, not DEFAULT_HUNT_REACH, so changing the constant does not
        // change this default.
        return 72.0;
    }
}
