package io.github.branelia.lantea.registry;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Aliases for block/item ids that no longer exist.
 *
 * <ul>
 *   <li>{@link #GONE} — removed entirely. Its blocks and its items are aliased to
 *       {@code minecraft:air}.</li>
 *   <li>{@link #BECAME} — replaced by another entry. The old item id is aliased to the
 *       replacement item id.</li>
 * </ul>
 */
public final class RemovedEntries {

    private static final Set<String> GONE = Set.of("capacitor_bank");

    /**
     * Map.of rejects duplicate keys, so every old id has exactly one replacement. Several old ids
     * may share a target, as both platings do with naquadah_plate.
     */
    private static final Map<String, String> BECAME = Map.of(
            "dhd_intergalactic_crystal", "dhd_range_crystal",
            "naquadah_fuel_cell", "naquadah_vial",
            "empty_naquadah_fuel_cell", "empty_naquadah_vial",
            "milky_way_gate_plating", "naquadah_plate",
            "pegasus_gate_plating", "naquadah_plate",
            "gate_control_circuit", "dhd_blank_crystal");

    private RemovedEntries() {}

    public static void register() {
        // Ids in GONE resolve to minecraft:air for both blocks and items.
        ResourceLocation air = ResourceLocation.withDefaultNamespace("air");
        for (String path : GONE) {
            LanteaBlocks.BLOCKS.addAlias(id(path), air);
            LanteaItems.ITEMS.addAlias(id(path), air);
        }
        // These aliases apply to items only; no block alias is added for BECAME entries. Old and
        // new paths are both in the lantea namespace.
        BECAME.forEach((oldPath, now) -> LanteaItems.ITEMS.addAlias(id(oldPath), id(now)));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("lantea", path);
    }
}
