package io.github.branelia.lantea.core.pxy887;

import io.github.branelia.lantea.core.people.Role;

/**
 * The populace's roles. Most are common folk with no title; the few that must be told apart are given theirs here.
 */
public enum SalishRole implements Role {
    // The storied ones.
    TONANE("tonane", 1, false, false, false, "Tonane"),
    ELDER("elder", 1, false, false, false, "Elder"),
    // The traders.
    TRINIUM_GATHERER("trinium_gatherer", 1, true, false, true, "Trinium Gatherer"),
    FLETCHER("fletcher", 1, false, false, false, "Fletcher"),
    FISHER("fisher", 1, false, false, false, "Fisher"),
    CARVER("carver", 1, false, false, false, "Carver"),
    WEAVER("weaver", 1, true, false, true, "Weaver"),
    HUNTER("hunter", 1, false, false, false, "Hunter"),
    HERBALIST("herbalist", 1, true, false, true, ""),
    // The common folk.
    MAN("man", 8, false, false, false, ""),
    WOMAN("woman", 8, true, false, true, ""),
    OLD_MAN("old_man", 3, false, false, false, ""),
    OLD_WOMAN("old_woman", 3, true, false, true, ""),
    BOY("boy", 6, false, true, false, ""),
    GIRL("girl", 6, true, true, true, "");

    private final String id;
    private final int variants;
    private final boolean slim;
    private final boolean child;
    private final boolean female;
    private final String title;

    SalishRole(final String id, final int variants, final boolean slim, final boolean child, final boolean female,
               final String title) {
        this.id = id;
        this.variants = variants;
        this.slim = slim;
        this.child = child;
        this.female = female;
        this.title = title;
    }

    @Override public String id() { return id; }
    @Override public int variants() { return variants; }
    @Override public boolean slim() { return slim; }
    @Override public boolean child() { return child; }
    @Override public boolean female() { return female; }

    @Override public boolean storied() {
        // Storied roles are listed by name, so a new storied role must be added here as well.
        return this == TONANE || this == ELDER;
    }

    /** The traders: every role from the Trinium Gatherer through the Hunter, by declaration order. */
    public boolean trader() {
        // This depends on declaration order. A role added between these two becomes a trader, and
        // HERBALIST, declared after HUNTER, is not one.
        return ordinal() >= TRINIUM_GATHERER.ordinal() && ordinal() <= HUNTER.ordinal();
    }

    public String title() { return title; }

    /** The role with this id, or {@link #MAN} when none matches. */
    public static SalishRole byId(final String id) {
        // Null or unknown ids fall through to MAN. If two roles shared an id, the one declared
        // first would win.
        for (final SalishRole role : values()) {
            if (role.id.equals(id)) {
                return role;
            }
        }
        return MAN;
    }
}
