/*
 * Grove roles for the shared Role interface: each constant passes an id and three flags, slim,
 * child and female, through the constructor, and the overrides hand them back, while variants and
 * storied give the same fixed answer for every role.
 */
package io.github.branelia.lantea.core.nox;

import io.github.branelia.lantea.core.people.Role;

/**
 * The grove's roles, one id per role.
 */
public enum NoxRole implements Role {
    ANTEAUS("anteaus", false, false, false),
    LYA("lya", true, false, true),
    OHPER("ohper", false, false, false),
    NAFRAYU("nafrayu", false, true, false);

    private final String id;
    private final boolean slim;
    private final boolean child;
    private final boolean female;

    /**
     * Flags come in the order slim, child, female, so LYA is slim and female and NAFRAYU is the
     * only child.
     */
    NoxRole(String id, boolean slim, boolean child, boolean female) {
        this.id = id;
        this.slim = slim;
        this.child = child;
        this.female = female;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public int variants() {
        return 1;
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
        return true;
    }

    /** The in-world name — the id, capitalised. */
    public String displayName() {
        // For example, "nafrayu" becomes "Nafrayu".
        return Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }
}
