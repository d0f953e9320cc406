// Part of the stand-in for the game.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

import java.util.Locale;

/** Components in their JSON form, and a codec that writes that form in any format. */
public class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, toJsonTree(input)));
        }

        @Override public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(Pair.of(fromJsonTree(ops.convertTo(JsonOps.INSTANCE, input)), ops.empty()));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a component: " + input + ": " + e.getMessage());
            }
        }
    };
    /**
     * Built with xmap, so malformed JSON or an unknown component shape throws out of decoding,
     * whereas the game's flat codec returns an error result.
     */
    public static final Codec<Component> FLAT_CODEC = Codec.STRING.xmap(s -> fromJsonTree(com.google.gson.JsonParser.parseString(s)), c -> toJsonTree(c).toString());

    public static JsonElement toJsonTree(Component component) {
        JsonObject json = new JsonObject();
        ComponentContents contents = component.getContents();
        Style style = component.getStyle();
        if (contents instanceof PlainTextContents plain) {
            if (style.isEmpty() && component.getSiblings().isEmpty()) return new JsonPrimitive(plain.text());
            json.addProperty("text", plain.text());
        } else if (contents instanceof TranslatableContents t) {
            json.addProperty("translate", t.getKey());
            if (t.getFallback() != null) json.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : t.getArgs()) {
                    if (arg instanceof Component c) with.add(toJsonTree(c));
                    else if (arg instanceof Number n) with.add(n);
                    else if (arg instanceof Boolean b) with.add(b);
                    else with.add(String.valueOf(arg));
                }
                json.add("with", with);
            }
        } else if (contents instanceof KeybindContents k) {
            json.addProperty("keybind", k.name());
        } else {
            // Any other kind of contents is flattened to its plain text here, while the game
            // writes score, selector and NBT contents each in its own JSON form.
            json.addProperty("text", component.getString());
        }
        if (style.color != null) json.addProperty("color", style.color.serialize());
        if (style.bold != null) json.addProperty("bold", style.bold);
        if (style.italic != null) json.addProperty("italic", style.italic);
        if (style.underlined != null) json.addProperty("underlined", style.underlined);
        if (style.strikethrough != null) json.addProperty("strikethrough", style.strikethrough);
        if (style.obfuscated != null) json.addProperty("obfuscated", style.obfuscated);
        if (style.insertion != null) json.addProperty("insertion", style.insertion);
        if (style.font != null) json.addProperty("font", style.font.toString());
        if (style.clickEvent != null) {
            JsonObject click = new JsonObject();
            click.addProperty("action", style.clickEvent.getAction().getSerializedName());
            click.addProperty("value", style.clickEvent.getValue());
            json.add("clickEvent", click);
        }
        // Only show_text hover events are written and item or entity hover events are dropped,
        // whereas the game writes those too.
        if (style.hoverEvent != null && style.hoverEvent.getAction() == HoverEvent.Action.SHOW_TEXT) {
            JsonObject hover = new JsonObject();
            hover.addProperty("action", "show_text");
            hover.add("contents", toJsonTree(style.hoverEvent.getValue(HoverEvent.Action.SHOW_TEXT)));
            json.add("hoverEvent", hover);
        }
        if (!component.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sibling : component.getSiblings()) extra.add(toJsonTree(sibling));
            json.add("extra", extra);
        }
        return json;
    }

    public static MutableComponent fromJsonTree(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            MutableComponent out = null;
            for (JsonElement e : json.getAsJsonArray()) {
                MutableComponent c = fromJsonTree(e);
                if (out == null) out = c; else out.append(c);
            }
            if (out == null) throw new JsonParseException("Empty component array");
            return out;
        }
        if (!json.isJsonObject()) throw new JsonParseException("Not a component: " + json);
        JsonObject o = json.getAsJsonObject();
        MutableComponent out;
        // Only text, translate and keybind contents are read here, so score, selector and NBT
        // components, which the game reads, throw a JsonParseException.
        if (o.has("text")) out = Component.literal(o.get("text").getAsString());
        else if (o.has("translate")) {
            Object[] args = TranslatableContents.NO_ARGS;
            if (o.has("with")) {
                JsonArray with = o.getAsJsonArray("with");
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement a = with.get(i);
                    if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()) args[i] = a.getAsNumber();
                    else if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isBoolean()) args[i] = a.getAsBoolean();
                    else if (a.isJsonPrimitive()) args[i] = a.getAsString();
                    else args[i] = fromJsonTree(a);
                }
            }
            out = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args));
        } else if (o.has("keybind")) out = Component.keybind(o.get("keybind").getAsString());
        else throw new JsonParseException("Don't know how to turn " + json + " into a Component");
        Style style = Style.EMPTY;
        if (o.has("color")) style = style.withColor(TextColor.parseColor(o.get("color").getAsString()));
        if (o.has("bold")) style = style.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) style = style.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) style = style.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) style = style.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) style = style.withObfuscated(o.get("obfuscated").getAsBoolean());
        if (o.has("insertion")) style = style.withInsertion(o.get("insertion").getAsString());
        if (o.has("font")) style = style.withFont(ResourceLocation.parse(o.get("font").getAsString()));
        if (o.has("clickEvent")) {
            JsonObject click = o.getAsJsonObject("clickEvent");
            style = style.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(click.get("action").getAsString().toUpperCase(Locale.ROOT)), click.get("value").getAsString()));
        }
        // Hover events other than show_text are skipped without error, so item and entity tooltips
        // are lost on reading, unlike in the game.
        if (o.has("hoverEvent")) {
            JsonObject hover = o.getAsJsonObject("hoverEvent");
            if ("show_text".equals(hover.get("action").getAsString()) && hover.has("contents"))
                style = style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJsonTree(hover.get("contents"))));
        }
        out.setStyle(style);
        if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) out.append(fromJsonTree(e));
        return out;
    }
}
