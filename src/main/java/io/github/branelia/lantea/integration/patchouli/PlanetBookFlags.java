package io.github.branelia.lantea.integration.patchouli;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.galaxy.Planets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import vazkii.patchouli.api.PatchouliAPI;

/**
 * Keeps the books' planets pages (entries.json config flags) in step with the
 * disabledPlanets list: a disabled planet's page closes in the open book and
 * reopens by itself when re-enabled.
 */
public final class PlanetBookFlags {

    /**
     * the ids the book ships pages for, frozen at load: a disabledPlanets entry
     * naming any other id changes nothing for the book
     */
    private static final List<String> IN_THE_BOOK = LanteaConfig.OWN_PLANETS.stream()
            .map(Planets::id).toList();
    private static final String BATTERY = "lantea:jumper_battery";
    private static final String PADS = "lantea:jumper_pads";
    private static final String FAILSAFE = "lantea:failsafe_reroute";
    private static final String LAUNCH_PADS = "lantea:launch_pads";

    private PlanetBookFlags() {}

    /**
     * every flag true, whatever configs say — idempotent and config-independent
     */
    public static void open() {
        IN_THE_BOOK.forEach(id -> PatchouliAPI.get().setConfigFlag(flag(id), true));
        PatchouliAPI.get().setConfigFlag(BATTERY, true);
        PatchouliAPI.get().setConfigFlag(PADS, true);
        PatchouliAPI.get().setConfigFlag(FAILSAFE, true);
        PatchouliAPI.get().setConfigFlag(LAUNCH_PADS, true);
    }

    public static void onLoading(ModConfigEvent.Loading event) {
        onConfig(event);
    }

    public static void onReloading(ModConfigEvent.Reloading event) {
        onConfig(event);
    }

    public static void onUnloading(ModConfigEvent.Unloading event) {
        onConfig(event);
    }

    private static void onConfig(ModConfigEvent event) {
        // Only Lantea's server config carries disabledPlanets and the hardware switches, so every
        // other config or type is ignored.
        if (event.getConfig().getSpec() != LanteaConfig.SPEC
                || event.getConfig().getType() != ModConfig.Type.SERVER) {
            return;
        }
        if (event instanceof ModConfigEvent.Unloading) {
            /* server config unloaded: every page opens again */
            open();
            return;
        }
        // The comparison is by id: a disabled id the book has no page for is ignored, and a
        // duplicate entry collapses in the set.
        Set<String> closed = LanteaConfig.disabledPlanets().stream()
                .map(Planets::id).collect(Collectors.toSet());
        IN_THE_BOOK.forEach(p ->
                PatchouliAPI.get().setConfigFlag(flag(p), !closed.contains(p)));
        /* the hardware pages follow the server's switches */
        PatchouliAPI.get().setConfigFlag(BATTERY, LanteaConfig.jumperBattery());
        // The pads and launch pads pages read no server switch and stay on, just as open() leaves
        // them.
        PatchouliAPI.get().setConfigFlag(PADS, true);
        PatchouliAPI.get().setConfigFlag(FAILSAFE, LanteaConfig.failsafeReroute());
        PatchouliAPI.get().setConfigFlag(LAUNCH_PADS, true);
    }

    /** "lantea:ra" -> "lantea:planet_ra" (entries.json flag convention) */
    private static String flag(String id) {
        // With no colon, indexOf gives -1 and substring(0) keeps the whole id, so "ra" also
        // becomes "lantea:planet_ra".
        return "lantea:planet_" + id.substring(id.indexOf(':') + 1);
    }
}
