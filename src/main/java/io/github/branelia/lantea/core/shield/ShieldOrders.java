package io.github.branelia.lantea.core.shield;

import io.github.branelia.lantea.core.id.GateId;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Who took a gate's shield up or down last, and when.
 *
 * <p>Two presses by different players within {@link #SAME_PRESS_TICKS} ticks are one motion: only
 * the first one moves the shield. After that, a press counts again.
 */
public final class ShieldOrders {

    /** How close together two presses of different players still count as one motion. */
    public static final int SAME_PRESS_TICKS = 3;

    private record Move(UUID player, long tick) {}

    private final Map<GateId, Move> last = new HashMap<>();

    /**
     * Whether pressing changes the shield: only when it is not already in the wanted state.
     */
    public static boolean moves(boolean up, boolean wanted) {
        return up != wanted;
    }

    /**
     * Whether this press may move the shield, or whether another player's motion is still in
     * flight.
     */
    public boolean keyMoves(GateId gate, UUID player, long tick) {
        Objects.requireNonNull(gate, "gate");
        Objects.requireNonNull(player, "player");
        Move move = last.get(gate);
        // The same player may always press again. Another player is refused while the gap is 3
        // ticks or less: after a move at tick 100, a press at 103 is refused and one at 104 is
        // allowed.
        return move == null
                || move.player().equals(player)
                || tick - move.tick() > SAME_PRESS_TICKS;
    }

    /**
     * Remembers who last moved the shield, and forgets motions that are over.
     */
    public void moved(GateId gate, UUID player, long tick) {
        Objects.requireNonNull(gate, "gate");
        Objects.requireNonNull(player, "player");
        // Entries for every gate are pruned with the same test keyMoves() uses, so only motions
        // still in flight stay in the map.
        last.values().removeIf(move -> tick - move.tick() > SAME_PRESS_TICKS);
        last.put(gate, new Move(player, tick));
    }
}
