package io.github.branelia.lantea.integration.patchouli;

import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.energy.EnergyUnit;
import io.github.branelia.lantea.energy.PowerTooltip;

import net.neoforged.fml.event.config.ModConfigEvent;

import vazkii.patchouli.api.PatchouliAPI;

/**
 * Keeps the books' energy config flag in step with the client config:
 * on whenever Lantea shows Forge Energy.
 */
public final class EnergyBookFlag {

    private static final String FE = "lantea:energy_fe";

    private EnergyBookFlag() {}

    public static void onLoading(ModConfigEvent.Loading event) {
        onConfig(event);
    }

    public static void onReloading(ModConfigEvent.Reloading event) {
        onConfig(event);
    }

    private static void onConfig(ModConfigEvent event) {
        // Both events fire for every config Lantea registers, but only the client spec decides the
        // displayed unit.
        if (event.getConfig().getSpec() == LanteaClientConfig.SPEC) {
            set();
        }
    }

    /** sets the flag from the currently displayed energy unit */
    public static void set() {
        // The flag is false for every unit other than FE.
        PatchouliAPI.get().setConfigFlag(FE, PowerTooltip.unit() == EnergyUnit.FE);
    }
}
