package io.github.branelia.lantea.jumper;

import io.github.branelia.lantea.core.jumper.JumperFrame;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** What a gate needs from a craft passing through it. */
public interface GateCraft {

    /** The craft as an entity. */
    default Entity craft() { return (Entity) this; }

    double halfLength();

    double hullHeight();

    double hullMiddle();

    JumperFrame frame();

    default boolean drivesOut() { return false; }

    void leaveCourseForGate();

    void stopDead();

    /**
     * Does nothing by default, unlike heardGateTurn, which every craft must implement.
     */
    default void turnedThrough(float degrees) {}

    void heardGateTurn(float degrees);

    /** Whether the craft fits at the given position and yaw. */
    boolean fitsAt(Level level, double x, double y, double z, float yaw);

    int seatOf(Entity passenger);

    boolean sit(Player player, int seat);

    /**
     * By default no entity counts as standing aboard, and carryAboard does nothing.
     */
    default boolean standsAboard(Entity entity) { return false; }

    default void carryAboard(Entity entity) {}

    boolean inWormhole();

    void setInWormhole(boolean on);
}
