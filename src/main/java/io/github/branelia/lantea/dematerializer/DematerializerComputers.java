/*
 * Connects a dematerializer block to an optional computer addon in two directions. The addon
 * installs one Listener through listen, and the package hooks beam, taken and given push named
 * events to that listener. The public static methods are calls the addon can make to read or
 * change the block. Every hook copies the volatile listener into a local first, so the null check
 * and the call use the same value. Bad input is refused by throwing ComputerRefusal for the addon
 * to report.
 */
package io.github.branelia.lantea.dematerializer;

import io.github.branelia.lantea.core.dematerializer.Beam;
import io.github.branelia.lantea.core.dematerializer.BeamCone;
import io.github.branelia.lantea.core.dematerializer.Mode;
import io.github.branelia.lantea.core.dematerializer.PatternBuffer;
import io.github.branelia.lantea.server.computer.ComputerRefusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * Seams for an optional computer addon, which registers itself through {@link #listen}. Nothing in
 * this class imports a type of that addon, so it stays runnable when the addon is not installed.
 */
public final class DematerializerComputers {
    /**
     * Receives each event as a key such as dematerializer_beam plus its arguments; the hooks below
     * pass one argument each.
     */
    public interface Listener {
        void queue(DematerializerBlockEntity block, String key, Object... arguments);
    }

    @Nullable
    private static volatile Listener listener;

    private DematerializerComputers() {
    }

    public static void listen(@Nullable Listener listening) {
        listener = listening;
    }

    /**
     * Reports whether listen has installed a non-null listener.
     */
    static boolean listened() {
        return listener != null;
    }

    static void beam(DematerializerBlockEntity block, Beam.State state) {
        Listener listening = listener;

        if (listening != null) // it says nothing while nobody is listening
            listening.queue(block, "dematerializer_beam", beamWord(state));
    }

    static void taken(DematerializerBlockEntity block, UUID id) {
        Listener listening = listener;

        // Here and in given, nothing is queued unless the block is in a ServerLevel, which the
        // signature lookup takes as an argument; after queueing, the block is marked changed.
        if (listening != null && block.getLevel() instanceof ServerLevel level) {
            listening.queue(block, "dematerializer_taken", block.engine().signatureOf(id, level));
            block.setChanged();
        }
    }

    static void given(DematerializerBlockEntity block, Stored stored) {
        Listener listening = listener;

        if (listening != null && block.getLevel() instanceof ServerLevel level) {
            listening.queue(block, "dematerializer_given", block.engine().signature(stored, level));
            block.setChanged();
        }
    }

    public static void startBeam(DematerializerBlockEntity block, Object computer) {
        block.holdFor(computer);
    }

    public static void stopBeam(DematerializerBlockEntity block, Object computer) {
        block.letGo(computer);
    }

    public static void setMode(DematerializerBlockEntity block, String way) {
        // Null becomes the empty string, which falls to the refusal below; otherwise case and
        // surrounding spaces are ignored, so " Give " selects REMATERIALIZE.
        String said = way == null ? "" : way.trim().toLowerCase(Locale.ROOT);

        switch (said) {
            case "take" -> block.setMode(Mode.DEMATERIALIZE);
            case "give" -> block.setMode(Mode.REMATERIALIZE);
            default -> throw new ComputerRefusal("Say \"take\" or \"give\".");
        }
    }

    public static String mode(DematerializerBlockEntity block) {
        // Any mode other than REMATERIALIZE reads as take.
        return block.mode() == Mode.REMATERIALIZE ? "give" : "take";
    }

    public static String beam(DematerializerBlockEntity block) {
        return beamWord(block.engine().state());
    }

    private static String beamWord(Beam.State state) {
        // The words a computer sees are the enum constant names in lower case, so renaming a
        // constant changes them.
        return state.name().toLowerCase(Locale.ROOT);
    }

    public static int count(DematerializerBlockEntity block) {
        return block.buffer().size();
    }

    public static int capacity() {
        return PatternBuffer.CAPACITY;
    }

    /** Every stored pattern with its signature and selection, sorted by signature. */
    public static List<Map<String, Object>> patterns(DematerializerBlockEntity block) {
        // The cast assumes the block is in a server level.
        ServerLevel level = (ServerLevel) block.getLevel();
        List<Map<String, Object>> out = new ArrayList<>();

        for (PatternBuffer.Pattern<Stored> pattern : block.buffer().patterns()) {
            // LinkedHashMap keeps the keys in the order signature, then selected.
            Map<String, Object> one = new LinkedHashMap<>();

            one.put("signature", block.engine().signature(pattern.data(), level));
            one.put("selected", pattern.selected());
            out.add(one);
        }

        // Sorted after building, so the output is ordered by signature text rather than by buffer
        // index.
        out.sort(Comparator.comparing(map -> (String) map.get("signature")));
        block.setChanged();

        return out;
    }

    public static void select(DematerializerBlockEntity block, String signature, boolean selected) {
        ServerLevel level = (ServerLevel) block.getLevel();
        List<PatternBuffer.Pattern<Stored>> patterns = block.buffer().patterns();

        // Stops at the first pattern whose signature matches, so when signatures are equal only
        // the lowest index is changed.
        for (int i = 0; i < patterns.size(); i++) {
            if (block.engine().signature(patterns.get(i).data(), level).equals(signature)) {
                block.select(i, selected);
                return;
            }
        }

        throw new ComputerRefusal("No pattern has that signature.");
    }

    public static void selectAll(DematerializerBlockEntity block, boolean selected) {
        // Goes index by index up to the buffer size, which is read again on every pass.
        for (int i = 0; i < block.buffer().size(); i++) {
            block.select(i, selected);
        }
    }

    /** Null when the beam reaches no ground. */
    @Nullable
    public static Integer ground(DematerializerBlockEntity block) {
        BeamCone.Reach reach = block.measureNow();

        return reach.grounded() ? reach.middle() : null;
    }
}
