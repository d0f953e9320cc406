package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.server.chair.ChairGates;
import io.github.branelia.lantea.server.chair.GateNetwork;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A gate request from a player seated in a control chair. The chair is found on the
 * server through the seat the player rides, and the request is only acted on while the
 * chair is awake.
 */
public record ChairGateC2S(int action, String address) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ChairGateC2S> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "chair_gate_request"));

    public static final StreamCodec<FriendlyByteBuf, ChairGateC2S> STREAM_CODEC =
        StreamCodec.of((buf, message) -> message.write(buf), ChairGateC2S::read);

    /** Answer with the chair's current gate state. */
    public static final int QUERY = 0;
    /** Dial {@link #address}. */
    public static final int DIAL = 1;
    /** Close the gate. */
    public static final int CLOSE = 2;
    /** Project the gate network and send it. */
    public static final int NETWORK = 3;
    /** Send the gate network without projecting it. */
    public static final int NETWORK_QUERY = 4;

    public void write(FriendlyByteBuf buffer) {
        // The action goes out as a VarInt. Values other than the five constants are read without
        // error but do nothing in handle.
        buffer.writeVarInt(action);
        buffer.writeUtf(address);
    }

    public static ChairGateC2S read(FriendlyByteBuf buffer) {
        // The address is read with a 64-character bound.
        return new ChairGateC2S(buffer.readVarInt(), buffer.readUtf(64));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        // A null player ends the request before any chair lookup.
        ServerPlayer player = (ServerPlayer) context.player();
        if (player != null && player.getVehicle() instanceof ControlChairSeat seat) {
            // With no chair, or a chair that is not awake, every action, QUERY included, is
            // dropped without an answer.
            seat.chair().filter(ControlChairBlockEntity::awake).ifPresent(chair -> {
                if (action == QUERY) {
                    ChairGates.answer(player, chair);
                } else if (action == DIAL) {
                    // An address that cannot be found in the text is ignored.
                    Optional<GateAddress> parsed = AddressCodec.find(address);
                    parsed.ifPresent(found -> ChairGates.dial(player, chair, found));
                } else if (action == CLOSE) {
                    ChairGates.close(player, chair);
                } else if (action == NETWORK) {
                    // Project first, then send the network.
                    chair.projectNetwork(player, true, GateNetwork.home(chair));
                    GateNetwork.send(player, chair);
                } else if (action == NETWORK_QUERY) {
                    GateNetwork.send(player, chair);
                }
            });
        }
    }
}
