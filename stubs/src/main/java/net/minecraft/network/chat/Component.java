// Part of the stand-in for the game.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.mojang.brigadier.Message;
import net.minecraft.core.HolderLookup;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;

/** A piece of chat text: contents, a style, and sibling components appended after it. */
public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override default String getString() { return FormattedText.super.getString(); }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default MutableComponent copy() {
        MutableComponent copy = MutableComponent.create(getContents()).setStyle(getStyle());
        copy.getSiblings().addAll(getSiblings());
        return copy;
    }

    default FormattedCharSequence getVisualOrderText() { return Language.getInstance().getVisualOrder(this); }

    @Override default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> r = getContents().visit(consumer);
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) { r = sibling.visit(consumer); if (r.isPresent()) return r; }
        return Optional.empty();
    }

    @Override default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component sibling : getSiblings()) { r = sibling.visit(consumer, style); if (r.isPresent()) return r; }
        return Optional.empty();
    }

    /** This component and its siblings, each with its own contents and full style. */
    default List<Component> toFlatList() {
        List<Component> out = new ArrayList<>();
        visit((style, text) -> {
            if (!text.isEmpty()) out.add(literal(text).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    static Component nullToEmpty(@Nullable String text) { return text != null ? literal(text) : CommonComponents.EMPTY; }
    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS)); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
    /**
     * Passes the arguments through unchanged, whereas the game's version first turns each argument
     * that is neither a Component nor an allowed primitive into its String.valueOf text.
     */
    static MutableComponent translatableEscape(String key, Object... args) { return translatable(key, args); }
    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) { return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS)); }
    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) { return MutableComponent.create(new TranslatableContents(key, fallback, args)); }
    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }
    static MutableComponent keybind(String name) { return MutableComponent.create(new KeybindContents(name)); }

    /** Components to and from their JSON text. */
    class Serializer {
        private Serializer() {}

        /**
         * The registries argument is ignored here and in both fromJson forms, while the game's
         * serializer encodes and decodes through them, which registry-backed parts such as item
         * hover events need.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) { return ComponentSerialization.toJsonTree(component).toString(); }
        public static JsonElement serialize(Component component, HolderLookup.Provider registries) { return ComponentSerialization.toJsonTree(component); }

        @Nullable public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement element = com.google.gson.JsonParser.parseString(json);
            return element == null || element.isJsonNull() ? null : ComponentSerialization.fromJsonTree(element);
        }

        @Nullable public static MutableComponent fromJson(@Nullable JsonElement json, HolderLookup.Provider registries) {
            return json == null || json.isJsonNull() ? null : ComponentSerialization.fromJsonTree(json);
        }

        @Nullable public static MutableComponent fromJsonLenient(String json, HolderLookup.Provider registries) { return fromJson(json, registries); }
    }
}
