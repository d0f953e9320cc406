/*
 * Carries an Ancient light's panel contents from server to client and passes them to the client
 * panel code when they arrive. The encoder and decoder must keep the same field order: position,
 * settings, light count, then name. The settings encoding lives here in writeSettings and
 * readSettings. AncientLightC2S, which sends settings back to the server, calls the same pair, so
 * both directions share one byte layout.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.LanteaClient;
import io.github.branelia.lantea.core.lights.LightSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * What to show on the Ancient light's panel: its settings, the light count and its name.
 */
public record AncientLightS2C(
    BlockPos pos, LightSettings settings, int lights, String name
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AncientLightS2C> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "ancient_light_panel"));

    public static final StreamCodec<FriendlyByteBuf, AncientLightS2C> STREAM_CODEC =
        StreamCodec.of((buf, message) -> message.write(buf), AncientLightS2C::read);

    /** Upper bound on the name's length, shared with {@link AncientLightC2S}. */
    static final int NAME_BYTES = 128;

    public void write(FriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        writeSettings(buffer, settings);
        // The light count is sent as a VarInt, so small counts take a single byte.
        buffer.writeVarInt(lights);
        buffer.writeUtf(name, NAME_BYTES);
    }

    public static AncientLightS2C read(FriendlyByteBuf buffer) {
        return new AncientLightS2C(
            buffer.readBlockPos(),
            readSettings(buffer),
            buffer.readVarInt(),
            buffer.readUtf(NAME_BYTES)
        );
    }

    /** Writes the settings field by field—shared with {@link AncientLightC2S}. */
    static void writeSettings(FriendlyByteBuf buffer, LightSettings settings) {
        // Settings go out as the mode ordinal, the gene-only flag, brightness, reach and the alone
        // flag, and readSettings reads them back in that order. Brightness and reach are written
        // as single bytes, so only values from -128 to 127 come back unchanged; 200, for example,
        // is read back as -56.
        buffer.writeByte(settings.mode().ordinal());
        buffer.writeBoolean(settings.geneOnly());
        buffer.writeByte(settings.brightness());
        buffer.writeByte(settings.reach());
        buffer.writeBoolean(settings.alone());
    }

    static LightSettings readSettings(FriendlyByteBuf buffer) {
        // Rebuilds the settings from the five wire fields. The sixth constructor argument is not
        // sent, so it is always 0L on the receiving side.
        return new LightSettings(
            LightSettings.Mode.of(buffer.readByte()),
            buffer.readBoolean(),
            buffer.readByte(),
            buffer.readByte(),
            buffer.readBoolean(),
            0L
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        LanteaClient.ancientLight(pos, settings, lights, name);
    }
}
