package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.blockentity.HeliopolisDeviceBlockEntity;
import io.github.branelia.lantea.core.heliopolis.Chamber;
import io.github.branelia.lantea.core.heliopolis.FortressLayout;
import io.github.branelia.lantea.server.heliopolis.HeliopolisStorm;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * What a player asks of the Heliopolis device: touch the book, or turn a page. Only acted
 * on in the Heliopolis dimension, with the device loaded and present; the device decides
 * the rest.
 */
public record BookC2S(Action action) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BookC2S> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "book"));

    public static final StreamCodec<FriendlyByteBuf, BookC2S> STREAM_CODEC =
        StreamCodec.of((buf, message) -> message.write(buf), BookC2S::read);

    /** What a player can ask the device to do. */
    public enum Action {
        /** Touch the book. */
        TOUCH,
        /** Turn the page forwards. */
        NEXT,
        /** Turn the page back. */
        BACK
    }

    /** Where the device stands: the fortress origin plus the chamber's device offset. */
    public static final BlockPos DEVICE = new BlockPos(
            FortressLayout.ORIGIN.x() + Chamber.device().x(),
            FortressLayout.ORIGIN.y() + Chamber.device().y(),
            FortressLayout.ORIGIN.z() + Chamber.device().z());

    public void write(FriendlyByteBuf buffer) {
        // writeEnum sends the ordinal, so reordering Action constants changes what sent packets
        // mean.
        buffer.writeEnum(action);
    }

    public static BookC2S read(FriendlyByteBuf buffer) {
        return new BookC2S(buffer.readEnum(Action.class));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void handle(IPayloadContext context) {
        // DEVICE is a fixed position, so it is only meaningful once the player is known to be in
        // Heliopolis. The loaded check guards the lookup below.
        if (!(context.player() instanceof ServerPlayer player)
                || !player.level().dimension().equals(HeliopolisStorm.HELIOPOLIS)
                || !player.level().isLoaded(DEVICE)) {
            return;
        }
        // A loaded chunk does not mean the device is still there.
        if (!(player.level().getBlockEntity(DEVICE) instanceof HeliopolisDeviceBlockEntity device)) {
            return;
        }
        // The device decides what the action does, including whether to refuse it.
        device.clicked(player, action);
    }
}
