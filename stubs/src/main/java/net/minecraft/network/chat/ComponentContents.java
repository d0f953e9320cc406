// Part of the stand-in for the game.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component says, before its style and siblings. */
public interface ComponentContents {
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) { return Optional.empty(); }

    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) { return Optional.empty(); }
}
