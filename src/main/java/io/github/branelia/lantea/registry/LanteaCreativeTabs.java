/*
 * Registers four creative-mode tabs under the "lantea" namespace through the single deferred
 * register TABS, whose entries only exist once that register is attached to the mod event bus.
 * Each tab's display-items lambda pushes stacks into the output, and the order of those calls is
 * the order players see. The tabs form a chain through withTabsBefore: SHIPS follows MAIN,
 * DECORATION follows SHIPS, and MATERIALS follows DECORATION. Each tab reads the previous holder's
 * key in its static initializer, so the fields must keep this declaration order. The item holders
 * are resolved only inside the icon and display lambdas, which run when a tab is built rather than
 * when the class loads.
 */
package io.github.branelia.lantea.registry;

import io.github.branelia.lantea.item.GateAddressItem;
import io.github.branelia.lantea.item.GateAddressPieceItem;
import io.github.branelia.lantea.item.PowerNodeItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Lantea creative-mode tabs.
 */
public final class LanteaCreativeTabs {
    /**
     * Private so the class, which only holds static registry fields, is never instantiated.
     */
    private LanteaCreativeTabs() {
    }

    /**
     * Every tab registered here gets an id in the "lantea" namespace, for example "main" becomes
     * lantea:main, which is the key the later tabs use for ordering.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "lantea");

    /**
     * MAIN has no withTabsBefore call, so it is the head of the chain the other three tabs hang
     * from.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.lantea"))
                    .icon(() -> new ItemStack(LanteaItems.PEGASUS_STARGATE.get()))
                    .displayItems((params, out) -> {
                        // Passing an item to accept adds a default single stack of it. The vanilla
                        // builder throws if two stacks with the same item and the same data are
                        // accepted into one tab, so every entry here must stay distinct in item or
                        // data.
                        out.accept(LanteaItems.MILKY_WAY_STARGATE.get());
                        out.accept(LanteaItems.STARGATE_CONTROLLER.get());
                        out.accept(LanteaItems.STARGATE_RING.get());
                        out.accept(LanteaItems.STARGATE_CHEVRON.get());
                        out.accept(LanteaItems.DHD.get());
                        out.accept(LanteaItems.MILKY_WAY_GATE_FRAME.get());
                        out.accept(LanteaItems.PEGASUS_STARGATE.get());
                        out.accept(LanteaItems.PEGASUS_STARGATE_CONTROLLER.get());
                        out.accept(LanteaItems.PEGASUS_STARGATE_RING.get());
                        out.accept(LanteaItems.PEGASUS_STARGATE_CHEVRON.get());
                        out.accept(LanteaItems.PEGASUS_DHD.get());
                        out.accept(LanteaItems.PEGASUS_GATE_FRAME.get());
                        out.accept(LanteaItems.ATLANTIS_CONSOLE.get());
                        out.accept(LanteaItems.NAQUADAH_GENERATOR_MK1.get());
                        out.accept(LanteaItems.NAQUADAH_GENERATOR_MK2.get());
                        out.accept(LanteaItems.NAQUADAH_GENERATOR_CONNECTOR.get());
                        out.accept(LanteaItems.NAQUADAH_REFINERY.get());
                        out.accept(LanteaItems.NAQUADAH_REACTOR_CONTROLLER.get());
                        out.accept(LanteaItems.NAQUADAH_REACTOR_CASING.get());
                        out.accept(LanteaItems.NAQUADAH_REACTOR_CORNER.get());
                        out.accept(LanteaItems.NAQUADAH_REACTOR_VENT.get());
                        out.accept(LanteaItems.NAQUADAH_REACTOR_GLASS.get());
                        out.accept(LanteaItems.NAQUADAH_REACTOR_CORE.get());
                        out.accept(LanteaItems.NAQUADAH_REACTOR_OUTPUT.get());
                        out.accept(LanteaItems.EMPTY_NAQUADAH_VIAL.get());
                        out.accept(LanteaItems.NAQUADAH_VIAL.get());
                        out.accept(LanteaItems.COPPER_POWER_CABLE.get());
                        out.accept(LanteaItems.HEAVY_COPPER_POWER_CABLE.get());
                        out.accept(LanteaItems.POWER_CABLE.get());
                        out.accept(LanteaItems.STARGATE_POWER_COUPLER.get());
                        out.accept(LanteaItems.TITANIUM_IRIS.get());
                        out.accept(LanteaItems.TRINIUM_IRIS.get());
                        out.accept(LanteaItems.GDO.get());
                        // the power node: a default stack plus a pre-charged one.
                        out.accept(LanteaItems.POWER_NODE.get());
                        // This is the second power node entry. It can coexist with the default
                        // stack only because withCharge gives it data that differs from the plain
                        // item, so the vanilla duplicate check accepts both. The literal sets a
                        // charge of ten million.
                        out.accept(PowerNodeItem.withCharge(10000000L));
                        out.accept(LanteaItems.CONTROL_CHAIR.get());
                        out.accept(LanteaItems.ANCIENT_DRONE_PAD.get());
                        out.accept(LanteaItems.ZPM_HUB.get());
                        out.accept(LanteaItems.ZPM_HUB_BASE.get());
                        out.accept(LanteaItems.ZPM_ADAPTER.get());
                        out.accept(LanteaItems.ANCIENT_SCANNER.get());
                        out.accept(LanteaItems.LIFE_SIGNS_DETECTOR.get());
                        out.accept(LanteaItems.LOCATION_SHARD_BEARING.get());
                        out.accept(LanteaItems.LOCATION_SHARD_DISTANCE.get());
                        out.accept(LanteaItems.LOCATION_SHARD_TERRAIN.get());
                        out.accept(LanteaItems.LOCATION_PLATE.get());
                        out.accept(LanteaItems.SANDSTONE_TABLET_BEARING.get());
                        out.accept(LanteaItems.SANDSTONE_TABLET_DISTANCE.get());
                        out.accept(LanteaItems.SANDSTONE_TABLET_TERRAIN.get());
                        // One address piece per world and piece number (1 to 3), grouped per world.
                        for (String world : GateAddressPieceItem.WORLDS) {
                            for (int part = 1; part <= GateAddressPieceItem.PIECES; part++) {
                                // Every stack comes from the same GATE_ADDRESS_PIECE item. They
                                // pass the duplicate check only because of() stores a different
                                // world and part on each one.
                                out.accept(GateAddressPieceItem.of(LanteaItems.GATE_ADDRESS_PIECE.get(), world, part));
                            }
                        }
                        // Follows the address pieces directly, so its position does not depend on
                        // how many pieces the loop above produced.
                        out.accept(LanteaItems.SANDSTONE_TABLET.get());
                        out.accept(LanteaItems.PAPYRUS_MAP.get());
                        out.accept(LanteaItems.ATA_GENE_THERAPY.get());
                        out.accept(LanteaItems.ATA_REAGENT.get());
                        out.accept(LanteaItems.EMPTY_SYRINGE.get());
                        out.accept(LanteaItems.DHD_BLANK_CRYSTAL.get());
                        out.accept(LanteaItems.DHD_MASTER_CRYSTAL.get());
                        out.accept(LanteaItems.DHD_RANGE_CRYSTAL.get());
                        out.accept(LanteaItems.DHD_MEMORY_CRYSTAL.get());
                        out.accept(LanteaItems.DHD_STABILIZER_CRYSTAL.get());
                        out.accept(LanteaItems.DHD_SECURITY_CRYSTAL.get());
                        out.accept(LanteaItems.DHD_HOLD_CRYSTAL.get());
                        out.accept(LanteaItems.DHD_POWER_CRYSTAL.get());
                        out.accept(LanteaItems.DHD_SHIELD_CRYSTAL.get());
                        out.accept(LanteaItems.UNLIT_LANTEAN_CRYSTAL.get());
                        out.accept(LanteaItems.LANTEAN_LIGHT_CRYSTAL.get());
                        out.accept(LanteaItems.ZERO_POINT_MODULE.get());
                        out.accept(LanteaItems.ZERO_POINT_MODULE_SHELL.get());
                        // The blank address card is listed just before the pre-filled gate
                        // addresses built from a different item.
                        out.accept(LanteaItems.ADDRESS_CARD.get());
                        // one pre-filled gate address per world.
                        for (String world : GateAddressItem.WORLDS) {
                            out.accept(GateAddressItem.of(LanteaItems.GATE_ADDRESS.get(), world));
                        }
                        // The last entry in the main tab. It lands after however many gate
                        // addresses the loop produced.
                        out.accept(LanteaItems.ATHOSIAN_NECKLACE.get());
                    })
                    .build());

    /** Transport */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SHIPS =
            TABS.register("1_ships", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.lantea.ships"))
                    .icon(() -> new ItemStack(LanteaItems.PUDDLE_JUMPER.get()))
                    .withTabsBefore(MAIN.getKey())
                    .displayItems((params, out) -> {
                        // This tab is ordered right after MAIN by the key passed to
                        // withTabsBefore. Its icon is the same puddle jumper item that it lists
                        // first, so the icon supplier and this entry resolve the same holder.
                        out.accept(LanteaItems.PUDDLE_JUMPER.get());
                        out.accept(LanteaItems.JUMPER_DRIVE_CRYSTAL.get());
                        out.accept(LanteaItems.JUMPER_CLOAK_CRYSTAL.get());
                        out.accept(LanteaItems.JUMPER_DHD_CRYSTAL.get());
                        out.accept(LanteaItems.EARTH_JUMPER_PAD_MK1.get());
                        out.accept(LanteaItems.EARTH_JUMPER_PAD_MK1_SLIM.get());
                        out.accept(LanteaItems.EARTH_JUMPER_PAD.get());
                        out.accept(LanteaItems.EARTH_JUMPER_PAD_SLIM.get());
                        out.accept(LanteaItems.LANTEAN_JUMPER_PAD.get());
                        out.accept(LanteaItems.LANTEAN_JUMPER_PAD_SLIM.get());
                        out.accept(LanteaItems.DRONE.get());
                        out.accept(LanteaItems.DRONE_RACK.get());
                        out.accept(LanteaItems.LOADED_DRONE_RACK.get());
                        out.accept(LanteaItems.WRAITH_DART.get());
                        out.accept(LanteaItems.WRAITH_DART_CHARGER.get());
                        out.accept(LanteaItems.WRAITH_CORD.get());
                    })
                    .build());

    /** Building */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> DECORATION =
            TABS.register("2_decoration", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.lantea.decoration"))
                    .icon(() -> new ItemStack(LanteaItems.VERDIGRIS_PLATE.get()))
                    .withTabsBefore(SHIPS.getKey())
                    .displayItems((params, out) -> {
                        // DECORATION is chained after SHIPS by key. Its icon, the verdigris plate,
                        // is one of the listed blocks, and each full block here is followed by its
                        // slab, stairs or lit variant.
                        out.accept(LanteaItems.RAW_LANTEAN_STONE.get());
                        out.accept(LanteaItems.POLISHED_ANCIENT_STONE.get());
                        out.accept(LanteaItems.POLISHED_ANCIENT_STONE_SLAB.get());
                        out.accept(LanteaItems.POLISHED_ANCIENT_STONE_STAIRS.get());
                        out.accept(LanteaItems.ANCIENT_STONE_STAIRS.get());
                        out.accept(LanteaItems.ANCIENT_LIGHT_STAIRS.get());
                        out.accept(LanteaItems.ANCIENT_LIGHT_SLAB.get());
                        out.accept(LanteaItems.ANCIENT_BAY_SLAB.get());
                        out.accept(LanteaItems.ANCIENT_LIGHT_STRIP.get());
                        out.accept(LanteaItems.ANCIENT_STRIP_CASING.get());
                        out.accept(LanteaItems.VERDIGRIS_PLATE.get());
                        out.accept(LanteaItems.VERDIGRIS_PLATE_SLAB.get());
                        out.accept(LanteaItems.ANCIENT_SCRIPT_BAND.get());
                        out.accept(LanteaItems.ANCIENT_SCRIPT_BAND_SLAB.get());
                        out.accept(LanteaItems.ATLANTIS_DOOR.get());
                        out.accept(LanteaItems.BRONZE_ATLANTIS_DOOR.get());
                        out.accept(LanteaItems.ATLANTIS_DOOR_PANEL.get());
                        out.accept(LanteaItems.ANCIENT_STONE_PILASTER.get());
                        out.accept(LanteaItems.ANCIENT_STONE_PILASTER_SLAB.get());
                        out.accept(LanteaItems.ANCIENT_LIT_PILASTER.get());
                        out.accept(LanteaItems.ANCIENT_LIT_PILASTER_SLAB.get());
                        out.accept(LanteaItems.ANCIENT_WALL.get());
                        out.accept(LanteaItems.ANCIENT_LATTICE.get());
                        out.accept(LanteaItems.ANCIENT_PILLAR.get());
                        out.accept(LanteaItems.ANCIENT_FLOOR.get());
                        out.accept(LanteaItems.ANCIENT_LIGHT.get());
                        out.accept(LanteaItems.BRAZIER.get());
                        out.accept(LanteaItems.WHITE_AWNING.get());
                        out.accept(LanteaItems.RED_AWNING.get());
                        out.accept(LanteaItems.BROWN_AWNING.get());
                    })
                    .build());

    /** Resources & Refining */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MATERIALS =
            TABS.register("3_materials", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.lantea.materials"))
                    .icon(() -> new ItemStack(LanteaItems.STONE_TRINIUM_ORE.get()))
                    .withTabsBefore(DECORATION.getKey())
                    .displayItems((params, out) -> {
                        // MATERIALS is the last link in the chain, placed after DECORATION. The
                        // list runs from ores to raw items, then raw and refined storage blocks,
                        // then a nugget, ingot and plate for each metal in turn.
                        out.accept(LanteaItems.NAQUADAH_ORE.get());
                        out.accept(LanteaItems.DEEPSLATE_NAQUADAH_ORE.get());
                        out.accept(LanteaItems.TITANIUM_ORE.get());
                        out.accept(LanteaItems.DEEPSLATE_TITANIUM_ORE.get());
                        out.accept(LanteaItems.STONE_TRINIUM_ORE.get());
                        out.accept(LanteaItems.TRINIUM_ORE.get());
                        out.accept(LanteaItems.DEEPSLATE_NAQUADRIA_ORE.get());
                        out.accept(LanteaItems.BLACKSTONE_NAQUADAH_ORE.get());
                        out.accept(LanteaItems.BLACKSTONE_NAQUADRIA_ORE.get());
                        out.accept(LanteaItems.RAW_NAQUADAH.get());
                        out.accept(LanteaItems.RAW_TITANIUM.get());
                        out.accept(LanteaItems.RAW_TRINIUM.get());
                        out.accept(LanteaItems.RAW_NAQUADAH_BLOCK.get());
                        out.accept(LanteaItems.RAW_TITANIUM_BLOCK.get());
                        out.accept(LanteaItems.RAW_TRINIUM_BLOCK.get());
                        out.accept(LanteaItems.NAQUADAH_BLOCK.get());
                        out.accept(LanteaItems.TITANIUM_BLOCK.get());
                        out.accept(LanteaItems.TRINIUM_BLOCK.get());
                        out.accept(LanteaItems.NAQUADAH_NUGGET.get());
                        out.accept(LanteaItems.NAQUADAH_INGOT.get());
                        out.accept(LanteaItems.NAQUADAH_PLATE.get());
                        out.accept(LanteaItems.TITANIUM_NUGGET.get());
                        out.accept(LanteaItems.TITANIUM_INGOT.get());
                        out.accept(LanteaItems.TITANIUM_PLATE.get());
                        out.accept(LanteaItems.TRINIUM_NUGGET.get());
                        out.accept(LanteaItems.TRINIUM_INGOT.get());
                        out.accept(LanteaItems.TRINIUM_PLATE.get());
                        out.accept(LanteaItems.NAQUADRIA_NUGGET.get());
                        out.accept(LanteaItems.NAQUADRIA_INGOT.get());
                        out.accept(LanteaItems.NAQUADRIA_PLATE.get());
                    })
                    .build());
}
