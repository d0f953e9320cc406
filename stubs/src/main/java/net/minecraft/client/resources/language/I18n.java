// Part of the stand-in for the game.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import net.minecraft.locale.Language;

public class I18n {
    private static volatile Language language = Language.getInstance();

    public static void setLanguage(Language language) {
        I18n.language = language;
    }

    public static String get(String key, Object... args) {
        String format = language.getOrDefault(key);
        try {
            return String.format(format, args);
        } catch (IllegalFormatException failure) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return language.has(key);
    }
}
