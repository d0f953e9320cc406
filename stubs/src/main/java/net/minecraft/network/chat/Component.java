// Part of the stand-in for the game.
package net.minecraft.network.chat;

public interface Component {
    class Serializer {
    }
    String getString();

    static Component literal(String text) { return new Plain(text, text); }

    static Component translatable(String key, Object... args) {
        StringBuilder text = new StringBuilder(key);
        for (Object arg : args) text.append(' ').append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        return new Plain(text.toString(), key);
    }

    record Plain(String getString, String key) implements Component {}
}
