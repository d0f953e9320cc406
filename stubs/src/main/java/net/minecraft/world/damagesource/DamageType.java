// Part of the stand-in for the game.
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public record DamageType(String msgId, String scaling, float exhaustion) {
    public DamageType(String msgId, float exhaustion) { this(msgId, "when_caused_by_living_non_player", exhaustion); }

    /** Reads data/NAMESPACE/damage_type/PATH.json from the class path, as the data pack would give it. */
    public static Optional<DamageType> fromData(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/damage_type/" + id.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = DamageType.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return Optional.of(new DamageType(json.get("message_id").getAsString(),
                    json.has("scaling") ? json.get("scaling").getAsString() : "never",
                    json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
