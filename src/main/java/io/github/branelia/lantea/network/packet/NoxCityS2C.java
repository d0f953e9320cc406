/*
 * Carries a direction and a device position from server to client, along with a hint flag.
 * STREAM_CODEC hands encoding to write and decoding to read, which use the same field order:
 * azimuth, elevation, device, hint. On the client, handle passes the decoded fields to
 * LanteaClient.noxCity.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.LanteaClient;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sends the client a direction (azimuth and elevation) and the device position it belongs to,
 * with a {@code hint} flag passed on to the client as is.
 */
public record NoxCityS2C(float azimuth, float elevation, BlockPos device, boolean hint)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<NoxCityS2C> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "nox_city"));

    /**
     * Sender and receiver share this codec, so write and read must stay in step field for field.
     */
    public static final StreamCodec<FriendlyByteBuf, NoxCityS2C> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), NoxCityS2C::read);

    public NoxCityS2C {
        // A null device is rejected when the payload is built, before write could reach it.
        Objects.requireNonNull(device, "device");
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeFloat(azimuth);
        buf.writeFloat(elevation);
        buf.writeBlockPos(device);
        buf.writeBoolean(hint);
    }

    /**
     * The argument order here must mirror write; swapping two reads would pair bytes with the
     * wrong fields.
     */
    public static NoxCityS2C read(FriendlyByteBuf buf) {
        return new NoxCityS2C(buf.readFloat(), buf.readFloat(), buf.readBlockPos(), buf.readBoolean());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * ctx is not consulted; the four fields reach the client unchanged.
     */
    public void handle(IPayloadContext ctx) {
        LanteaClient.noxCity(azimuth, elevation, device, hint);
    }
}
