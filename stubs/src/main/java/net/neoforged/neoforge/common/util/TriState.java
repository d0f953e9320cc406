// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.common.util;

/** Yes, no, or no opinion (leave it to the game). */
public enum TriState {
    TRUE, DEFAULT, FALSE;

    public boolean isTrue() { return this == TRUE; }

    public boolean isDefault() { return this == DEFAULT; }

    public boolean isFalse() { return this == FALSE; }
}
