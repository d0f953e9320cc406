package io.github.branelia.lantea.dematerializer;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

/**
 * The side an adapter is fitted to. NONE means no side; the others each name one of the six directions.
 */
public enum AdapterSide implements StringRepresentable {
    /**
     * NONE must stay first and DOWN to EAST must keep Direction's order, because of() picks the
     * entry at the direction's ordinal plus one.
     */
    NONE(null),
    DOWN(Direction.DOWN),
    UP(Direction.UP),
    NORTH(Direction.NORTH),
    SOUTH(Direction.SOUTH),
    WEST(Direction.WEST),
    EAST(Direction.EAST);

    @Nullable
    private final Direction direction;

    AdapterSide(@Nullable Direction direction) {
        this.direction = direction;
    }

    /** The side this names, or null for NONE. */
    @Nullable
    public Direction direction() { return direction; }

    /** True when this names one of the six sides, false when it is NONE. */
    public boolean fitted() { return direction != null; }

    /** The side matching a given direction. */
    public static AdapterSide of(Direction direction) { return values()[direction.ordinal() + 1]; }

    /**
     * The side picked by a click on the block. A clicked face off the facing axis is taken as it is; a click on the front or back
     * picks the side, off the facing axis, that the given vector points into the most.
     */
    public static AdapterSide choose(final Direction facing, final Direction clicked, final Vec3 toward) {
        // The result never lies on the facing axis: a front or back click falls through to the
        // loop, which skips that axis.
        if (clicked.getAxis() != facing.getAxis()) return of(clicked);
        Direction best = null;
        double most = Double.NEGATIVE_INFINITY;
        for (final Direction way : Direction.values()) {
            if (way.getAxis() == facing.getAxis()) continue;
            // This is how far the vector points along this side. For example, toward (0.3, -0.8,
            // 0) with facing NORTH gives DOWN 0.8 and EAST 0.3, so DOWN wins.
            final double along = toward.x * way.getStepX() + toward.y * way.getStepY() + toward.z * way.getStepZ();
            // A strict comparison means that on a tie the earlier side in Direction order is kept.
            if (along > most) {
                most = along;
                best = way;
            }
        }
        return of(best);
    }

    /**
     * NONE serializes as "none" and the rest as their lower-case names, so renaming a constant
     * changes saved block states.
     */
    @Override
    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
