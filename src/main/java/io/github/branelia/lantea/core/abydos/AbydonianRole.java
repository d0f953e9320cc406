/*
 * Lists the Abydonian roles, each with an id, a variant count and slim, child and female flags
 * that it reports through Role; only the kasuf counts as storied. byId maps an id back to a role,
 * and anyone draws a weighted ordinary role.
 */
package io.github.branelia.lantea.core.abydos;

import io.github.branelia.lantea.core.people.Role;

import java.util.Random;

public enum AbydonianRole implements Role {

    KASUF("kasuf", 1, false, false, false),
    TOWNSMAN("townsman", 8, false, false, false),
    WOMAN("woman", 8, true, false, true),
    MINER("miner", 6, false, false, false),
    WATER_CARRIER("water_carrier", 6, true, false, true),
    POTTER("potter", 6, false, false, false),
    BOY("boy", 8, false, true, false),
    GIRL("girl", 8, true, true, true);

    private final String id;
    private final int variants;
    private final boolean slim;
    private final boolean child;
    private final boolean female;

    AbydonianRole(String id, int variants, boolean slim, boolean child, boolean female) {
        this.id = id;
        this.variants = variants;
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
        return this == KASUF;
    }

    /**
     * Unknown ids, including null, fall back to TOWNSMAN rather than failing.
     */
    public static AbydonianRole byId(String id) {
        for (AbydonianRole role : values())
            if (role.id.equals(id)) return role;
        return TOWNSMAN;
    }

    /* Any ordinary person, never the kasuf. */
    public static AbydonianRole anyone(Random random) {
        // Townsman and woman appear twice, so each is drawn with chance 2/9 and each other listed
        // role with 1/9; KASUF is absent.
        AbydonianRole[] common = {
                TOWNSMAN, TOWNSMAN, WOMAN, WOMAN, BOY, GIRL, MINER, WATER_CARRIER, POTTER
        };

        return common[random.nextInt(common.length)];
    }
}
