// Part of the stand-in for the game.
package net.minecraft.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.Reader;
import java.io.StringReader;
import javax.annotation.Nullable;

public class GsonHelper {
    private static final Gson GSON = new GsonBuilder().create();

    public static boolean isValidNode(@Nullable JsonObject json, String key) { return json != null && json.get(key) != null; }
    public static boolean isStringValue(JsonObject json, String key) { return isValidPrimitive(json, key) && json.getAsJsonPrimitive(key).isString(); }
    public static boolean isStringValue(JsonElement json) { return json.isJsonPrimitive() && json.getAsJsonPrimitive().isString(); }
    public static boolean isNumberValue(JsonObject json, String key) { return isValidPrimitive(json, key) && json.getAsJsonPrimitive(key).isNumber(); }
    public static boolean isNumberValue(JsonElement json) { return json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber(); }
    public static boolean isBooleanValue(JsonObject json, String key) { return isValidPrimitive(json, key) && json.getAsJsonPrimitive(key).isBoolean(); }
    public static boolean isArrayNode(JsonObject json, String key) { return isValidNode(json, key) && json.get(key).isJsonArray(); }
    public static boolean isObjectNode(JsonObject json, String key) { return isValidNode(json, key) && json.get(key).isJsonObject(); }
    public static boolean isValidPrimitive(JsonObject json, String key) { return isValidNode(json, key) && json.get(key).isJsonPrimitive(); }

    public static String getType(@Nullable JsonElement json) {
        String s = String.valueOf(json);
        // This keeps the first ten characters and adds "..."; the game instead shortens in the
        // middle, to ten characters in total, so both ends of the value stay visible.
        if (s.length() > 10) s = s.substring(0, 10) + "...";
        if (json == null) return "null (missing)";
        if (json.isJsonNull()) return "NULL";
        if (json.isJsonArray()) return "an array (" + s + ")";
        if (json.isJsonObject()) return "an object (" + s + ")";
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isNumber()) return "a number (" + s + ")";
            if (p.isBoolean()) return "a boolean (" + s + ")";
        }
        return s;
    }

    private static JsonElement need(JsonObject json, String key, String what) {
        JsonElement e = json.get(key);
        if (e == null) throw new JsonSyntaxException("Missing " + key + ", expected to find " + what);
        return e;
    }

    public static String convertToString(JsonElement json, String name) {
        if (json.isJsonPrimitive()) return json.getAsString();
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + getType(json));
    }

    public static String getAsString(JsonObject json, String key) { return convertToString(need(json, key, "a string"), key); }
    @Nullable public static String getAsString(JsonObject json, String key, @Nullable String fallback) { return json.has(key) ? convertToString(json.get(key), key) : fallback; }

    public static boolean convertToBoolean(JsonElement json, String name) {
        if (json.isJsonPrimitive()) return json.getAsBoolean();
        throw new JsonSyntaxException("Expected " + name + " to be a Boolean, was " + getType(json));
    }

    public static boolean getAsBoolean(JsonObject json, String key) { return convertToBoolean(need(json, key, "a Boolean"), key); }
    public static boolean getAsBoolean(JsonObject json, String key, boolean fallback) { return json.has(key) ? convertToBoolean(json.get(key), key) : fallback; }

    private static JsonPrimitive number(JsonElement json, String name, String kind) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) return json.getAsJsonPrimitive();
        throw new JsonSyntaxException("Expected " + name + " to be a " + kind + ", was " + getType(json));
    }

    public static double convertToDouble(JsonElement json, String name) { return number(json, name, "Double").getAsDouble(); }
    public static double getAsDouble(JsonObject json, String key) { return convertToDouble(need(json, key, "a Double"), key); }
    public static double getAsDouble(JsonObject json, String key, double fallback) { return json.has(key) ? convertToDouble(json.get(key), key) : fallback; }
    public static float convertToFloat(JsonElement json, String name) { return number(json, name, "Float").getAsFloat(); }
    public static float getAsFloat(JsonObject json, String key) { return convertToFloat(need(json, key, "a Float"), key); }
    public static float getAsFloat(JsonObject json, String key, float fallback) { return json.has(key) ? convertToFloat(json.get(key), key) : fallback; }
    public static long convertToLong(JsonElement json, String name) { return number(json, name, "Long").getAsLong(); }
    public static long getAsLong(JsonObject json, String key) { return convertToLong(need(json, key, "a Long"), key); }
    public static long getAsLong(JsonObject json, String key, long fallback) { return json.has(key) ? convertToLong(json.get(key), key) : fallback; }
    public static int convertToInt(JsonElement json, String name) { return number(json, name, "Int").getAsInt(); }
    public static int getAsInt(JsonObject json, String key) { return convertToInt(need(json, key, "a Int"), key); }
    public static int getAsInt(JsonObject json, String key, int fallback) { return json.has(key) ? convertToInt(json.get(key), key) : fallback; }

    public static JsonObject convertToJsonObject(JsonElement json, String name) {
        if (json.isJsonObject()) return json.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + getType(json));
    }

    public static JsonObject getAsJsonObject(JsonObject json, String key) { return convertToJsonObject(need(json, key, "a JsonObject"), key); }
    @Nullable public static JsonObject getAsJsonObject(JsonObject json, String key, @Nullable JsonObject fallback) { return json.has(key) ? convertToJsonObject(json.get(key), key) : fallback; }

    public static JsonArray convertToJsonArray(JsonElement json, String name) {
        if (json.isJsonArray()) return json.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + getType(json));
    }

    public static JsonArray getAsJsonArray(JsonObject json, String key) { return convertToJsonArray(need(json, key, "a JsonArray"), key); }
    @Nullable public static JsonArray getAsJsonArray(JsonObject json, String key, @Nullable JsonArray fallback) { return json.has(key) ? convertToJsonArray(json.get(key), key) : fallback; }

    public static JsonObject parse(Reader reader) { return parse(reader, false); }

    public static JsonObject parse(Reader reader, boolean lenient) {
        JsonReader json = new JsonReader(reader);
        json.setLenient(lenient);
        // JsonParser.parseReader switches a JsonReader to lenient mode for the parse, so
        // lenient=false does not enforce strict syntax here, unlike the game. Any non-object top
        // level also gets the "null or empty" message.
        JsonElement element = JsonParser.parseReader(json);
        if (element == null || !element.isJsonObject()) throw new JsonParseException("JSON data was null or empty");
        return element.getAsJsonObject();
    }

    public static JsonObject parse(String text) { return parse(new StringReader(text)); }
    public static JsonObject parse(String text, boolean lenient) { return parse(new StringReader(text), lenient); }
    public static JsonArray parseArray(Reader reader) { return JsonParser.parseReader(reader).getAsJsonArray(); }
    public static JsonArray parseArray(String text) { return parseArray(new StringReader(text)); }
    /**
     * Gson gives null for empty input and passes it through here; the game throws a
     * JsonParseException on null data.
     */
    public static <T> T fromJson(Gson gson, Reader reader, Class<T> type) { return gson.fromJson(reader, type); }
    /**
     * Object members come out in their stored order; the game sorts object keys, so equal content
     * always yields the same string.
     */
    public static String toStableString(JsonElement json) { return GSON.toJson(json); }
}
