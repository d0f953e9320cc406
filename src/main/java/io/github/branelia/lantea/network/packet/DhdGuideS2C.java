/*
 * Carries the server's answer to a DHD guide request back to the client. It hands the parsed
 * address to both the DHD screen and the Atlantis console screen, each keyed by the DHD position.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.client.screen.AtlantisConsoleScreen;
import io.github.branelia.lantea.client.screen.DhdScreen;
import io.github.branelia.lantea.core.id.AddressCodec;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the translated address for the DHD at {@code pos}, or empty if none resolves. */
public record DhdGuideS2C(BlockPos pos, String address) implements CustomPacketPayload {

    public static final Type<DhdGuideS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "dhd_guide"));

    public static final StreamCodec<FriendlyByteBuf, DhdGuideS2C> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), DhdGuideS2C::read);

    /**
     * Matches the request's cap; an address longer than this fails to encode.
     */
    private static final int MAX_LENGTH = 64;

    public DhdGuideS2C {
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(address, "address");
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeUtf(address, MAX_LENGTH);
    }

    public static DhdGuideS2C read(FriendlyByteBuf buf) {
        return new DhdGuideS2C(buf.readBlockPos(), buf.readUtf(MAX_LENGTH));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // Both screens receive every reply whether or not either is open. The address is parsed
        // once per screen, and any string AddressCodec.find cannot parse reaches them as null, so
        // each screen must accept a null translation.
        DhdScreen.receiveTranslation(pos, AddressCodec.find(address).orElse(null));
        AtlantisConsoleScreen.receiveTranslation(pos, AddressCodec.find(address).orElse(null));
    }
}
