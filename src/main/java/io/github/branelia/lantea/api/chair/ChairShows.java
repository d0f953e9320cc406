package io.github.branelia.lantea.api.chair;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Registry of the shows a control chair can play, with an optional gate and energy draw per show.
 *
 * <p><strong>API v1.</strong>
 */
public final class ChairShows {

    /** The API revision. */
    public static final int API_VERSION = 1;

    private ChairShows() {}

    /**
     * One sequence a chair can play.
     *
     * @param ticks        0 or less for a sequence that stays until it is replaced
     * @param euPerTick    energy charged per server tick while it plays
     */
    public record Kind(ResourceLocation id, int ticks, long euPerTick) {
        public boolean stays() {
            return ticks <= 0;
        }
    }

    /**
     * Receives whatever was asked and decides what will actually play; may return {@code null}.
     */
    public interface Gate {
        @Nullable
        ResourceLocation start(ServerLevel level, BlockPos chair, Player rider, ResourceLocation asked);
    }

    /** The energy draw at a given elapsed tick. */
    public interface Draw {
        long at(int tick);
    }

    /**
     * LinkedHashMap keeps all() in registration order. Gates and draws are only looked up by id,
     * so their order does not matter.
     */
    private static final Map<ResourceLocation, Kind> KINDS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Gate> GATES = new HashMap<>();
    private static final Map<ResourceLocation, Draw> DRAWS = new HashMap<>();

    /** A sequence with a finite length. First registration of an id wins. */
    public static Kind register(ResourceLocation id, int ticks, long euPerTick) {
        // Clamped to at least 1, so a finite show can never become a staying view. For example,
        // register(id, 0, 5) stores ticks = 1.
        return put(new Kind(id, Math.max(1, ticks), euPerTick));
    }

    /** The show that stays up and is only ever replaced. */
    public static Kind registerView(ResourceLocation id, long euPerTick) {
        return put(new Kind(id, 0, euPerTick));
    }

    private static Kind put(Kind kind) {
        // For a duplicate id, the earlier Kind is returned and the new ticks and energy are
        // dropped.
        Kind existing = KINDS.putIfAbsent(kind.id(), kind);
        return existing == null ? kind : existing;
    }

    public static void gate(ResourceLocation id, Gate gate) {
        // First gate for an id wins. A gate may be attached to an id that has no Kind yet.
        GATES.putIfAbsent(id, gate);
    }

    public static void draw(ResourceLocation id, Draw draw) {
        DRAWS.putIfAbsent(id, draw);
    }

    /** What a controller is allowed to play when asked for {@code asked}. */
    @Nullable
    public static ResourceLocation start(ServerLevel level, BlockPos chair, Player rider, ResourceLocation asked) {
        Gate gate = GATES.get(asked);
        // With no gate, the asked id plays unchanged. A null from a gate is passed straight to the
        // caller.
        return gate == null ? asked : gate.start(level, chair, rider, asked);
    }

    /** The energy charged at {@code tick} while {@code kind} plays. */
    public static long drawAt(Kind kind, int tick) {
        Draw draw = DRAWS.get(kind.id());
        // A registered Draw replaces the flat euPerTick entirely. Without one, every tick costs
        // euPerTick.
        return draw == null ? kind.euPerTick() : draw.at(tick);
    }

    public static Optional<Kind> byId(@Nullable ResourceLocation id) {
        // A null id gives empty instead of a map lookup.
        return id == null ? Optional.empty() : Optional.ofNullable(KINDS.get(id));
    }

    public static Collection<Kind> all() {
        // This is the map's live values view, not a snapshot, so later registrations show up in
        // it.
        return KINDS.values();
    }
}
