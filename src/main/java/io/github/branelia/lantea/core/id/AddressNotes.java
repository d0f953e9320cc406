package io.github.branelia.lantea.core.id;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An immutable list of noted addresses, each with a label. Holds at most {@code CAPACITY}
 * distinct addresses; every change returns a new instance.
 */
public final class AddressNotes {

    /** How many addresses fit before no more can be added. */
    public static final int CAPACITY = 10;

    public static final int MAX_LABEL_LENGTH = 32;

    /**
     * Shared by every empty result from empty(), of() and remove().
     */
    private static final AddressNotes EMPTY = new AddressNotes(List.of());

    private final List<Entry> entries;

    /** One remembered address and what it is called. */
    public record Entry(GateAddress address, String label) {

        public Entry {
            Objects.requireNonNull(address, "address");
            // Every entry's label is cleaned here, however the entry was built.
            label = AddressNotes.cleanLabel(label);
        }
    }

    /**
     * What a change did to the notes, so callers can tell why nothing changed without
     * comparing object identity.
     */
    public enum Change {
        ADDED,
        DUPLICATE,
        FULL,
        REMOVED,
        RENAMED,
        NO_SUCH_ENTRY;
    }

    /** What a change did, and the notes after it. */
    public record Outcome(Change change, AddressNotes notes) {

        public boolean changed() {
            return change == Change.ADDED
                || change == Change.REMOVED
                || change == Change.RENAMED;
        }
    }

    private AddressNotes(List<Entry> entries) {
        // An unmodifiable copy, so entries() can hand the list out as is.
        this.entries = List.copyOf(entries);
    }

    public static AddressNotes empty() {
        return EMPTY;
    }

    public static AddressNotes of(List<Entry> entries) {
        List<Entry> kept = new ArrayList<>();
        for (Entry entry : entries) {
            // This is checked before the duplicate test, so once ten entries are kept, the rest
            // are dropped unseen.
            if (kept.size() == CAPACITY) {
                break;
            }
            // The first entry for an address wins; later ones, with their labels, are skipped.
            boolean duplicate = kept.stream()
                .anyMatch(e -> e.address().equals(entry.address()));
            if (!duplicate) {
                kept.add(entry);
            }
        }
        return kept.isEmpty() ? EMPTY : new AddressNotes(kept);
    }

    public List<Entry> entries() {
        return entries;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    public boolean contains(GateAddress address) {
        return entries.stream().anyMatch(e -> e.address().equals(address));
    }

    /** Files a new address. An address already in the notes is kept as it stands. */
    public Outcome add(GateAddress address) {
        Objects.requireNonNull(address, "address");
        // This is checked before capacity, so a known address reports DUPLICATE even when the
        // notes are full.
        if (contains(address)) {
            return new Outcome(Change.DUPLICATE, this);
        }
        if (entries.size() >= CAPACITY) {
            return new Outcome(Change.FULL, this);
        }
        List<Entry> next = new ArrayList<>(entries);
        // A new entry starts with an empty label.
        next.add(new Entry(address, ""));
        return new Outcome(Change.ADDED, new AddressNotes(next));
    }

    public Outcome remove(int index) {
        if (index < 0 || index >= entries.size()) {
            return new Outcome(Change.NO_SUCH_ENTRY, this);
        }
        List<Entry> next = new ArrayList<>(entries);
        next.remove(index);
        return new Outcome(Change.REMOVED, next.isEmpty() ? EMPTY : new AddressNotes(next));
    }

    public Outcome rename(int index, String label) {
        if (index < 0 || index >= entries.size()) {
            return new Outcome(Change.NO_SUCH_ENTRY, this);
        }
        List<Entry> next = new ArrayList<>(entries);
        // The address and its position stay the same. A label equal to the old one still reports
        // RENAMED.
        next.set(index, new Entry(entries.get(index).address(), label));
        return new Outcome(Change.RENAMED, new AddressNotes(next));
    }

    /**
     * Cleans a player-supplied label: drops formatting codes and control characters, trims
     * it and cuts it to {@code MAX_LABEL_LENGTH} characters. A null label becomes empty.
     */
    public static String cleanLabel(String label) {
        if (label == null) {
            return "";
        }
        StringBuilder clean = new StringBuilder();
        int[] points = label.codePoints().toArray();
        for (int i = 0; i < points.length; i++) {
            // A trailing '§' with nothing after it is simply dropped.
            if (points[i] == '§') {
                // The escape char and the code it announces are dropped together, so "a§kb"
                // stays "ab" instead of leaving the bare code of a formatting option behind.
                i += 1;
                continue;
            }
            // Newlines and tabs are dropped here too.
            if (Character.isISOControl(points[i])) {
                continue;
            }
            clean.appendCodePoint(points[i]);
        }
        String trimmed = clean.toString().trim();
        // The label is cut after trimming and trimmed again, so a 40-character label keeps its
        // first 32 characters, less any space left at the cut.
        return trimmed.length() <= MAX_LABEL_LENGTH
            ? trimmed
            : trimmed.substring(0, MAX_LABEL_LENGTH).trim();
    }
}
