/*
 * Asks the server to open or close one of the control chair's shows for the player in its seat.
 * The kind is a registry id, open says which way, and from is passed on to the shows that take it.
 * handle drops the request unless the sender rides a ControlChairSeat and the id names a known
 * kind. It then routes the request to the chair by the kind's stays flag and by its id.
 */
package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.api.chair.ChairShows;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.registry.LanteaChairShows;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A player choosing what the chair should show.
 *
 * <p>The kinds are registry entries. Whether it may be shown is decided here on the server.
 */
public record ChairShowC2S(ResourceLocation kind, boolean open, int from) implements CustomPacketPayload {

    public static final Type<ChairShowC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "chair_show"));

    public static final StreamCodec<FriendlyByteBuf, ChairShowC2S> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> packet.write(buf), ChairShowC2S::read);

    /**
     * Fields go out in the order read takes them back: kind, open, from.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeResourceLocation(kind);
        buf.writeBoolean(open);
        buf.writeVarInt(from);
    }

    public static ChairShowC2S read(FriendlyByteBuf buf) {
        return new ChairShowC2S(buf.readResourceLocation(), buf.readBoolean(), buf.readVarInt());
    }

    public void handle(IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        if (player == null || !(player.getVehicle() instanceof ControlChairSeat seat)) {
            return;
        }

        // An unknown kind shows nothing.
        ChairShows.Kind found = ChairShows.byId(kind).orElse(null);
        if (found == null) {
            return;
        }

        seat.chair().ifPresent(chair -> {
            // Kinds that do not stay are played or stopped by id, with open choosing which; from
            // is passed only when playing.
            if (!found.stays()) {
                if (open) chair.playShow(player, kind, from);
                else chair.stopShow(player, kind);
            } else if (LanteaChairShows.STAR_MAP.equals(kind)) {
                chair.projectMap(player, open, from, 0);
            } else if (LanteaChairShows.PEGASUS.equals(kind)) {
                chair.projectMap(player, open, 0, 1);
            } else if (LanteaChairShows.IDA.equals(kind)) {
                chair.projectMap(player, open, 0, 2);
            } else if (LanteaChairShows.ATOMS.equals(kind)) {
                // ATOMS is checked before atomGroup, so it takes the overload without a group, and
                // the element always comes from the chair, never from the packet.
                chair.projectAtoms(player, open, from, chair.atomElement());
            } else if (LanteaChairShows.atomGroup(kind) >= 0) {
                chair.projectAtoms(player, open, from, chair.atomElement(), LanteaChairShows.atomGroup(kind));
            }
            // Any other staying kind shows nothing.
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
