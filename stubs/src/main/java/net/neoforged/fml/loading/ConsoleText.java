// Part of the stand-in for the NeoForge loader: how the console (and the client's chat log) prints a message.
package net.neoforged.fml.loading;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

/**
 * A message as the console prints it. The language files hold few lines, so a translation with no known text is printed
 * as its key followed by its arguments, each printed the same way: {@code key[first, second]}. The console draws no
 * fonts either, so text set in a font of its own is printed as what a click on it copies, when it copies anything.
 */
public final class ConsoleText {
    private ConsoleText() {}

    public static String of(Component message) {
        StringBuilder out = new StringBuilder();
        Style style = message.getStyle();
        ClickEvent click = style.getClickEvent();
        if (style.getFont() != null && !style.getFont().equals(ResourceLocation.withDefaultNamespace("default"))
                && click != null && click.getAction() == ClickEvent.Action.COPY_TO_CLIPBOARD) {
            out.append(click.getValue());
        } else if (message.getContents() instanceof TranslatableContents translation && translation.getFallback() == null
                && !Language.getInstance().has(translation.getKey())) {
            out.append(translation.getKey());
            if (translation.getArgs().length > 0) {
                out.append(Arrays.stream(translation.getArgs())
                        .map(arg -> arg instanceof Component component ? of(component) : String.valueOf(arg))
                        .collect(Collectors.joining(", ", "[", "]")));
            }
        } else {
            message.getContents().visit(text -> {
                out.append(text);
                return Optional.empty();
            });
        }
        message.getSiblings().forEach(sibling -> out.append(of(sibling)));
        return out.toString();
    }
}
