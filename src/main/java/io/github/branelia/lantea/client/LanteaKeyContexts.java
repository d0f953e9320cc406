package io.github.branelia.lantea.client;

import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.item.JumperRemoteItem;
import io.github.branelia.lantea.jumper.Flown;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * The mod's extra {@link IKeyConflictContext}s. Each is active only while no screen is open, and
 * conflicts with itself and with {@link KeyConflictContext#IN_GAME}.
 */
public enum LanteaKeyContexts implements IKeyConflictContext {
    /** The player rides an ancient control chair. */
    CHAIR {
        @Override
        public boolean isActive() {
            LocalPlayer player = Minecraft.getInstance().player;
            // Active only with no screen open and the player riding a control chair.
            return Minecraft.getInstance().screen == null
                    && player != null
                    && player.getVehicle() instanceof ControlChairSeat;
        }
    },
    /** The player flies a jumper, or holds a jumper remote while not in a control chair. */
    JUMPER {
        @Override
        public boolean isActive() {
            LocalPlayer player = Minecraft.getInstance().player;
            if (Minecraft.getInstance().screen != null || player == null) {
                return false;
            }
            // && binds tighter than ||. Flying a Flown vehicle always counts. A held remote counts
            // only outside a control chair, so riding a chair with a remote does not switch this
            // on.
            return player.getVehicle() instanceof Flown
                    || !(player.getVehicle() instanceof ControlChairSeat)
                            && !JumperRemoteItem.held(player).isEmpty();
        }
    };

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        // CHAIR and JUMPER do not conflict with each other, so one key can be bound in both.
        return other == this || other == KeyConflictContext.IN_GAME;
    }
}
