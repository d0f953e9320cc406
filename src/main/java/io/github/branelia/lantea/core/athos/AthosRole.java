/*
 * Lists the resident roles. Each constant stores an id, a variant count, slim, child and female
 * flags and a title, and returns them through the Role accessors. In every constant slim equals
 * female. Only CHARIN has a non-empty title, and only CHARIN returns true from storied.
 */
package io.github.branelia.lantea.core.athos;

import io.github.branelia.lantea.core.people.Role;

/**
 * Роли жителей Афоса.
 */
public enum AthosRole implements Role {

    CHARIN("charin", 1, true, false, true, "Charin"),

    MAN("man", 8, false, false, false, ""),
    WOMAN("woman", 8, true, false, true, ""),
    OLD_MAN("old_man", 3, false, false, false, ""),
    OLD_WOMAN("old_woman", 3, true, false, true, ""),
    BOY("boy", 5, false, true, false, ""),
    GIRL("girl", 5, true, true, true, ""),
    ;

    private final String id;
    private final int variants;
    private final boolean slim;
    private final boolean child;
    private final boolean female;
    private final String title;

    AthosRole(final String id, final int variants, final boolean slim,
              final boolean child, final boolean female, final String title) {
        this.id = id;
        this.variants = variants;
        this.slim = slim;
        this.child = child;
        this.female = female;
        this.title = title;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public int variants() {
        return variants;
    }

    @Override
    public boolean slim() {
        return slim;
    }

    @Override
    public boolean child() {
        return child;
    }

    @Override
    public boolean female() {
        return female;
    }

    @Override
    public boolean storied() {
        // Computed from identity rather than stored, so adding a storied role means changing this
        // check.
        return this == CHARIN;
    }

    public String title() {
        return title;
    }
}
