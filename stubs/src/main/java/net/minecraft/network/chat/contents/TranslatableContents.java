// Part of the stand-in for the game.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Nullable;

/** A translation key with its arguments, resolved through the current {@link Language}. */
public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    @Nullable private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key; this.fallback = fallback; this.args = args;
    }

    public String getKey() { return key; }
    @Nullable public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /** The translated text split into literal parts and arguments. */
    private List<FormattedText> decompose() {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        List<FormattedText> parts = new ArrayList<>();
        try {
            Matcher m = FORMAT.matcher(format);
            int pos = 0, next = 0;
            while (m.find(pos)) {
                if (m.start() > pos) parts.add(FormattedText.of(format.substring(pos, m.start())));
                String conversion = m.group(2);
                if ("%".equals(conversion)) parts.add(FormattedText.of("%"));
                else if ("s".equals(conversion)) {
                    int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    if (index < 0 || index >= args.length) throw new IllegalArgumentException("Invalid index " + index);
                    Object arg = args[index];
                    parts.add(arg instanceof FormattedText t ? t : FormattedText.of(String.valueOf(arg)));
                } else throw new IllegalArgumentException("Unsupported format '" + m.group() + "'");
                pos = m.end();
            }
            if (pos < format.length()) parts.add(FormattedText.of(format.substring(pos)));
        } catch (RuntimeException e) {
            parts.clear();
            parts.add(FormattedText.of(format));
        }
        return parts;
    }

    /**
     * The stub reads Language.getInstance() and splits the text again on every visit, while the
     * game caches the parts until the language changes.
     */
    @Override public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) { Optional<T> r = part.visit(consumer); if (r.isPresent()) return r; }
        return Optional.empty();
    }

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) { Optional<T> r = part.visit(consumer, style); if (r.isPresent()) return r; }
        return Optional.empty();
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
