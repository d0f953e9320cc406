/*
 * Carries a block position and a typed address from client to server. The handler checks that a
 * DHD block entity sits at that loaded position and parses the address. It then asks the server's
 * DHD service to translate it for the player and answers with a DhdGuideS2C for the same position.
 * The reply holds the formatted translation, or an empty string when parsing fails, the services
 * are absent or no translation comes back.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.network.LanteaNetwork;
import io.github.branelia.lantea.server.LanteaServerServices;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: ask the DHD at {@code pos} to translate the typed address. */
public record DhdGuideC2S(BlockPos pos, String address) implements CustomPacketPayload {

    public static final Type<DhdGuideC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "dhd_guide_request"));

    public static final StreamCodec<FriendlyByteBuf, DhdGuideC2S> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), DhdGuideC2S::read);

    /**
     * Shared by write and read, so an address longer than 64 characters fails to encode rather
     * than being cut, and a longer string is refused when decoding.
     */
    private static final int MAX_LENGTH = 64;

    public DhdGuideC2S {
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(address, "address");
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeUtf(address, MAX_LENGTH);
    }

    public static DhdGuideC2S read(FriendlyByteBuf buf) {
        return new DhdGuideC2S(buf.readBlockPos(), buf.readUtf(MAX_LENGTH));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        apply((ServerPlayer) ctx.player());
    }

    private void apply(ServerPlayer player) {
        // A null player ends the request without any reply.
        if (player == null) return;
        ServerLevel level = player.serverLevel();
        // isLoaded is tested first so getBlockEntity only runs on a loaded position; a missing DHD
        // also ends without a reply.
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof DhdBlockEntity dhd)) return;
        var typed = AddressCodec.find(address);
        var target = typed.flatMap(found -> {
            // Absent server services give an empty result, so the client still gets an answer,
            // just an empty one.
            var services = LanteaServerServices.get(level.getServer()).orElse(null);
            return services == null ? Optional.<GateAddress>empty()
                    : services.dhd().translate(player, dhd, found);
        });
        LanteaNetwork.sendTo(player,
                new DhdGuideS2C(pos, target.map(AddressCodec::format).orElse("")));
    }
}
