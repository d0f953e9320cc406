// Part of the stand-in for the game.
package net.minecraft.locale;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The translations in use. With no language file loaded, each key stands for itself. */
public abstract class Language {
    public static final String DEFAULT = "en_us";
    /**
     * Begins empty, unlike the game, which loads its bundled en_us strings, so until inject is
     * called every lookup returns its key or fallback.
     */
    private static volatile Language instance = fromMap(Map.of());

    public static Language getInstance() { return instance; }
    public static void inject(Language language) { instance = language; }

    /** A language whose translations are the given map. */
    public static Language fromMap(Map<String, String> translations) {
        Map<String, String> copy = Map.copyOf(translations);
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return copy.containsKey(key); }
            @Override public boolean isDefaultRightToLeft() { return false; }
            @Override public FormattedCharSequence getVisualOrder(FormattedText text) {
                List<FormattedCharSequence> parts = new ArrayList<>();
                text.visit((style, s) -> { parts.add(FormattedCharSequence.forward(s, style)); return Optional.empty(); }, Style.EMPTY);
                return FormattedCharSequence.composite(parts);
            }
        };
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    public abstract FormattedCharSequence getVisualOrder(FormattedText text);

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) { return texts.stream().map(this::getVisualOrder).toList(); }
}
