package io.github.branelia.lantea.network.packet;

import io.github.branelia.lantea.block.AncientLight;
import io.github.branelia.lantea.core.lights.LightSettings;
import io.github.branelia.lantea.server.gene.AncientGenes;
import io.github.branelia.lantea.server.lights.AncientLights;
import io.github.branelia.lantea.server.lights.LightLinking;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The light's panel reports the player's changes: the full {@code settings}, its
 * {@code name}, and whether to start linking. Every value is carried, never a delta.
 */
public record AncientLightC2S(
    BlockPos pos, LightSettings settings, String name, boolean link
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AncientLightC2S> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("lantea", "ancient_light_set"));

    public static final StreamCodec<FriendlyByteBuf, AncientLightC2S> STREAM_CODEC =
        StreamCodec.of((buf, message) -> message.write(buf), AncientLightC2S::read);

    /** The furthest from the light the panel may be used from, in blocks. */
    private static final double HEARD = 8;

    public void write(FriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        // Settings and name reuse AncientLightS2C's encoding and bound, so both directions stay in
        // step.
        AncientLightS2C.writeSettings(buffer, settings);
        buffer.writeUtf(name, AncientLightS2C.NAME_BYTES);
        buffer.writeBoolean(link);
    }

    public static AncientLightC2S read(FriendlyByteBuf buffer) {
        // Read in the same order write() sends: position, settings, name, link flag.
        return new AncientLightC2S(
            buffer.readBlockPos(),
            AncientLightS2C.readSettings(buffer),
            buffer.readUtf(AncientLightS2C.NAME_BYTES),
            buffer.readBoolean()
        );
    }

    public void handle(IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)
            || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Only a gene carrier in reach of a loaded Ancient light may change it.
        if (!AncientGenes.carries(player)
            || player.distanceToSqr(pos.getCenter()) > HEARD * HEARD
            || !level.isLoaded(pos)
            || !(level.getBlockState(pos).getBlock() instanceof AncientLight)) {
            return;
        }
        // Settings are applied before the rename and the link, so linking starts from the new
        // settings.
        AncientLights.set(level, pos, settings);
        // A blank name leaves the current one untouched.
        if (!name.isBlank()) {
            AncientLights.rename(level, pos, name);
        }
        if (link) {
            LightLinking.start(level, pos, player);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
