package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.entity.ControlChairSeat;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Asks the control chair the sender sits in to project the star map at a level and system, or,
 * when {@code galaxy} is not {@value #SAME_GALAXY}, to cross to that galaxy's network.
 */
public record StarMapC2S(boolean open, int level, int system, int galaxy) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StarMapC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "star_map"));

    public static final StreamCodec<FriendlyByteBuf, StarMapC2S> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), StarMapC2S::read);

    /** Marks a request that stays in the current galaxy. */
    public static final int SAME_GALAXY = -1;

    /** A map request that stays in the current galaxy. */
    public StarMapC2S(boolean open, int level, int system) {
        // Requests made this way never cross networks.
        this(open, level, system, SAME_GALAXY);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBoolean(open);

        // VarInts take one byte for 0 to 127, but five for any negative number. SAME_GALAXY (-1)
        // therefore costs five bytes.
        buf.writeVarInt(level);
        buf.writeVarInt(system);
        buf.writeVarInt(galaxy);
    }

    public static StarMapC2S read(FriendlyByteBuf buf) {
        return new StarMapC2S(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    public void handle(IPayloadContext ctx) {
        ServerPlayer player = (ServerPlayer) ctx.player();

        // Only a player seated in a control chair is served. Anyone else is ignored.
        if (player == null || !(player.getVehicle() instanceof ControlChairSeat seat)) return;

        // A seat with no chair does nothing.
        seat.chair().ifPresent(chair -> {
            // Any galaxy other than -1 crosses networks, and open, level and system are then
            // unused.
            if (galaxy == SAME_GALAXY) {
                chair.projectMapInto(player, open, level, system);
            } else {
                chair.crossNetwork(galaxy);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
