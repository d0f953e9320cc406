package io.github.branelia.lantea.jumper;

import net.minecraft.network.chat.Component;

/**
 * <p>The name a Jumper shows the player.</p>
 *
 * <p>Numbers one to twelve are translated words from the language table; any other number is shown as the number itself.</p>
 */
public final class JumperNames {
    private static final int WORDS = 12;

    private JumperNames() {}

    /** The default name for a numbered Jumper. */
    public static Component of(int number) {
        // Only 1 to 12 have words. Zero, negatives and larger numbers are shown as digits.
        return Component.translatable("lantea.jumper.name", number >= 1 && number <= WORDS
                ? Component.translatable("lantea.jumper.number." + number) : Component.literal(Integer.toString(number)));
    }

    /** A ship a player has named shows that name; a blank name falls back to the number. */
    public static Component of(int number, String name) {
        // Only an empty string falls back to the number.
        return name.isEmpty() ? of(number) : Component.literal(name);
    }
}
