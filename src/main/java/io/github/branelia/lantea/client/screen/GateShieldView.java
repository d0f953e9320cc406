package io.github.branelia.lantea.client.screen;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.network.packet.DhdActionC2S;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Leitura do estado do escudo do gate no cliente.
 */
public final class GateShieldView {

    /**
     * Static helpers only.
     */
    private GateShieldView() {
    }

    /**
     * Escudo do gate em {@code controller}; {@code false} sem posicao ou com o gate nao carregado.
     */
    public static boolean up(@Nullable BlockPos controller) {
        Minecraft minecraft = Minecraft.getInstance();
        // Short-circuits, so a null position or missing level never reaches getBlockEntity.
        return controller != null && minecraft.level != null
                && minecraft.level.getBlockEntity(controller) instanceof StargateControllerBlockEntity gate
                && gate.shieldUp();
    }

    /**
     * Escudo do gate carregado; sem gate carregado vale o ultimo estado recebido {@code heard}.
     */
    public static boolean up(@Nullable BlockPos controller, boolean heard) {
        Minecraft minecraft = Minecraft.getInstance();
        if (controller != null && minecraft.level != null
                && minecraft.level.getBlockEntity(controller) instanceof StargateControllerBlockEntity gate) {
            return gate.shieldUp();
        }
        // The fallback applies only when the gate is not loaded. A loaded gate always overrides
        // the received state.
        return heard;
    }

    /** Escudo do gate pareado com a DHD. */
    public static boolean up(DhdBlockEntity dhd) {
        return up(dhd.gatePos().orElse(null));
    }

    /** Acao do botao: baixa o escudo se estiver erguido, senao ergue. */
    public static DhdActionC2S press(DhdBlockEntity dhd) {
        // The choice uses the client's view. With the gate unloaded or unpaired, up is false, so
        // the button sends SHIELD_UP.
        return DhdActionC2S.of(dhd.getBlockPos(),
                up(dhd) ? DhdActionC2S.Action.SHIELD_DOWN : DhdActionC2S.Action.SHIELD_UP);
    }
}
