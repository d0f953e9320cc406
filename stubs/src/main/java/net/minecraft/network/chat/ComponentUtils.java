// Part of the stand-in for the game.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.Collection;
import java.util.function.Function;

public class ComponentUtils {
    public static final String DEFAULT_SEPARATOR_TEXT = ", ";

    public static MutableComponent wrapInSquareBrackets(Component component) { return Component.translatable("chat.square_brackets", component); }

    public static Component fromMessage(Message message) { return message instanceof Component c ? c : Component.literal(message.getString()); }

    public static MutableComponent mergeStyles(MutableComponent component, Style style) { return component.setStyle(component.getStyle().applyTo(style)); }

    public static <T> Component formatList(Collection<? extends T> items, Function<T, Component> formatter) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (T item : items) {
            if (!first) out.append(Component.literal(DEFAULT_SEPARATOR_TEXT).withStyle(net.minecraft.ChatFormatting.GRAY));
            out.append(formatter.apply(item));
            first = false;
        }
        return out;
    }

    public static Component formatList(Collection<? extends Component> items) { return formatList(items, c -> c); }
}
