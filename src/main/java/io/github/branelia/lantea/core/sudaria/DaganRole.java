/*
 * Enum of the dagan kinds, each fixing an id, a variant count, slim, child and female flags, and a
 * title, all served back through the Role accessors. The title is non-empty only for ALLINA, LIRRA
 * and SANNA, which each have one variant; named() reads the title, and storied() is false for
 * every kind.
 */
package io.github.branelia.lantea.core.sudaria;

import io.github.branelia.lantea.core.people.Role;

/** The kinds of dagan. */
public enum DaganRole implements Role {
    /* The three named characters first; the rest carry an empty title. */
    ALLINA("allina", 1, true, false, true, "Allina"),
    LIRRA("lirra", 1, true, false, true, "Lirra"),
    SANNA("sanna", 1, true, false, true, "Sanna"),

    MAN("man", 8, false, false, false, ""),
    WOMAN("woman", 8, true, false, true, ""),
    OLD_MAN("old_man", 3, false, false, false, ""),
    OLD_WOMAN("old_woman", 3, true, false, true, ""),
    /**
     * BOY and GIRL are the only kinds with the child flag set.
     */
    BOY("boy", 5, false, true, false, ""),
    GIRL("girl", 5, true, true, true, ""),
    ;

    private final String id;
    private final int variants;
    private final boolean slim;
    private final boolean child;
    private final boolean female;
    private final String title;

    /**
     * Arguments arrive in the constants' order: id, variants, slim, child, female, title.
     */
    DaganRole(String id, int variants, boolean slim, boolean child, boolean female, String title) {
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
        return false;
    }

    /**
     * Any non-empty title makes a kind named, so giving a crowd kind a title changes this result.
     */
    public boolean named() {
        return !title.isEmpty();
    }

    public String title() {
        return title;
    }
}
