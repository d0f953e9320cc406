// Part of the stand-in for the game.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

/** Text made of plain strings, each with a style. */
public interface FormattedText {
    /**
     * Holds Boolean.TRUE here, whereas the game's constant is an Optional<Unit> holding
     * Unit.INSTANCE, so code that checks the contained value or its type sees a difference.
     */
    Optional<Object> STOP_ITERATION = Optional.of(Boolean.TRUE);
    FormattedText EMPTY = new FormattedText() {
        @Override public <T> Optional<T> visit(ContentConsumer<T> consumer) { return Optional.empty(); }
        @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) { return Optional.empty(); }
    };

    <T> Optional<T> visit(ContentConsumer<T> consumer);

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder b = new StringBuilder();
        visit(s -> { b.append(s); return Optional.empty(); });
        return b.toString();
    }

    static FormattedText of(String text) { return of(text, Style.EMPTY); }

    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override public <T> Optional<T> visit(ContentConsumer<T> consumer) { return consumer.accept(text); }
            @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) { return consumer.accept(style.applyTo(parent), text); }
        };
    }

    static FormattedText composite(FormattedText... parts) { return composite(List.of(parts)); }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return new FormattedText() {
            @Override public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                for (FormattedText p : parts) { Optional<T> r = p.visit(consumer); if (r.isPresent()) return r; }
                return Optional.empty();
            }

            @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText p : parts) { Optional<T> r = p.visit(consumer, style); if (r.isPresent()) return r; }
                return Optional.empty();
            }
        };
    }

    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
