/*
 * Declares every item of the mod in one DeferredRegister under the "lantea" namespace, as static
 * DeferredItem handles that other code reads through get(). Each handle is created while the class
 * initializes, in field order. The item object itself is built by its supplier only when NeoForge
 * fills the item registry, which comes after blocks, so suppliers may call get() on LanteaBlocks
 * handles. Most block items come from the private block helper, which names the item after the
 * block's registry path. Items that need their own class, a stack limit, a rarity or fire
 * resistance are registered directly. The three jumper crystals go through jumperCrystalItem, and
 * jumperCrystal maps each JumperCrystal constant back to its handle.
 */
package io.github.branelia.lantea.registry;

import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.iris.IrisMetal;
import io.github.branelia.lantea.core.jumper.JumperCrystal;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.item.AddressCardItem;
import io.github.branelia.lantea.item.AncientGeneTherapyItem;
import io.github.branelia.lantea.item.AncientScannerItem;
import io.github.branelia.lantea.item.AtaReagentItem;
import io.github.branelia.lantea.item.BrotherhoodMapPieceItem;
import io.github.branelia.lantea.item.BrotherhoodTileItem;
import io.github.branelia.lantea.item.ControlChairItem;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.item.DroneLaunchPadItem;
import io.github.branelia.lantea.item.DroneRackItem;
import io.github.branelia.lantea.item.GateAddressItem;
import io.github.branelia.lantea.item.GateAddressPieceItem;
import io.github.branelia.lantea.item.GateFrameItem;
import io.github.branelia.lantea.item.GdoItem;
import io.github.branelia.lantea.item.IrisItem;
import io.github.branelia.lantea.item.JumperRemoteItem;
import io.github.branelia.lantea.item.LocationPlateItem;
import io.github.branelia.lantea.item.LocationShardItem;
import io.github.branelia.lantea.item.LocationTarget;
import io.github.branelia.lantea.item.NaquadahVialItem;
import io.github.branelia.lantea.item.PapyrusMapItem;
import io.github.branelia.lantea.item.PowerNodeItem;
import io.github.branelia.lantea.item.PuddleJumperItem;
import io.github.branelia.lantea.item.StargateItem;
import io.github.branelia.lantea.item.StargatePowerCouplerItem;
import io.github.branelia.lantea.item.WraithDartItem;
import io.github.branelia.lantea.item.ZeroPointModuleItem;
import io.github.branelia.lantea.item.ZeroPointModuleShellItem;
import io.github.branelia.lantea.item.ZpmHubBaseItem;
import io.github.branelia.lantea.item.ZpmHubItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All items of the mod: block items and items without a block form.
 */
public final class LanteaItems {

    /**
     * Owns every registration below, and the "lantea" string is the namespace of every item id, so
     * the name "dhd" becomes lantea:dhd. It must stay the first field: the static initializer runs
     * top to bottom, and every later field, including those made through block and
     * jumperCrystalItem, calls ITEMS.register, which would throw a NullPointerException while this
     * field is still null.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("lantea");

    // Stargate / DHD blocks
    public static final DeferredItem<Item> STARGATE_CONTROLLER =
            ITEMS.register("stargate_controller", () -> new BlockItem(LanteaBlocks.STARGATE_CONTROLLER.get(), new Item.Properties()));
    /**
     * Like the other classic gate parts around it, this builds a plain BlockItem with default
     * properties by hand. The item name is the string written here, not one taken from the block,
     * so renaming the block does not rename this item, unlike the items made by block.
     */
    public static final DeferredItem<Item> DHD =
            ITEMS.register("dhd", () -> new BlockItem(LanteaBlocks.DHD.get(), new Item.Properties()));
    public static final DeferredItem<Item> STARGATE_RING =
            ITEMS.register("stargate_ring", () -> new BlockItem(LanteaBlocks.STARGATE_RING.get(), new Item.Properties()));
    public static final DeferredItem<Item> STARGATE_CHEVRON =
            ITEMS.register("stargate_chevron", () -> new BlockItem(LanteaBlocks.STARGATE_CHEVRON.get(), new Item.Properties()));

    // Pegasus variant
    public static final DeferredItem<Item> PEGASUS_STARGATE_CONTROLLER = block(LanteaBlocks.PEGASUS_STARGATE_CONTROLLER);
    /**
     * The Pegasus parts use block, so each item name follows its block's registry path. For
     * example, a block registered as lantea:pegasus_dhd yields the item lantea:pegasus_dhd.
     */
    public static final DeferredItem<Item> PEGASUS_DHD = block(LanteaBlocks.PEGASUS_DHD);
    public static final DeferredItem<Item> PEGASUS_STARGATE_RING = block(LanteaBlocks.PEGASUS_STARGATE_RING);
    public static final DeferredItem<Item> PEGASUS_STARGATE_CHEVRON = block(LanteaBlocks.PEGASUS_STARGATE_CHEVRON);

    /**
     * Whole gates, one per gate kind (see {@link StargateItem}).
     */
    public static final DeferredItem<Item> MILKY_WAY_STARGATE =
            ITEMS.register("milky_way_stargate", () -> new StargateItem(GateKind.MILKY_WAY, new Item.Properties().stacksTo(1)));
    /**
     * Both whole gates share StargateItem and a stack of one. The GateKind argument is the only
     * thing passed differently, so any difference between the two gates in StargateItem comes from
     * that value.
     */
    public static final DeferredItem<Item> PEGASUS_STARGATE =
            ITEMS.register("pegasus_stargate", () -> new StargateItem(GateKind.PEGASUS, new Item.Properties().stacksTo(1)));

    /**
     * Gate frames, one per gate kind (see {@link GateFrameItem}).
     */
    public static final DeferredItem<Item> MILKY_WAY_GATE_FRAME =
            ITEMS.register("milky_way_gate_frame", () -> new GateFrameItem(GateKind.MILKY_WAY, new Item.Properties().stacksTo(16)));
    /**
     * Frames use the same GateKind split as the whole gates, but they stack to 16 instead of one.
     */
    public static final DeferredItem<Item> PEGASUS_GATE_FRAME =
            ITEMS.register("pegasus_gate_frame", () -> new GateFrameItem(GateKind.PEGASUS, new Item.Properties().stacksTo(16)));

    /**
     * EPIC rarity only changes the colour of the name. fireResistant keeps the dropped item from
     * burning in fire or lava, and stacksTo(1) puts each module in its own stack.
     */
    public static final DeferredItem<Item> ZERO_POINT_MODULE =
            ITEMS.register("zero_point_module", () -> new ZeroPointModuleItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    /**
     * Unlike the full module, the shell keeps common rarity and is not fire resistant. Only its
     * stack size of one is set.
     */
    public static final DeferredItem<Item> ZERO_POINT_MODULE_SHELL =
            ITEMS.register("zero_point_module_shell", () -> new ZeroPointModuleShellItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<Item> ADDRESS_CARD =
            ITEMS.register("address_card", () -> new AddressCardItem(new Item.Properties().stacksTo(1)));

    /**
     * The address and its piece below are both fire resistant and capped at one per stack. The
     * address card above has the same cap but not the fire resistance.
     */
    public static final DeferredItem<Item> GATE_ADDRESS =
            ITEMS.register("gate_address", () -> new GateAddressItem(new Item.Properties().fireResistant().stacksTo(1)));

    public static final DeferredItem<Item> GATE_ADDRESS_PIECE =
            ITEMS.register("gate_address_piece", () -> new GateAddressPieceItem(new Item.Properties().fireResistant().stacksTo(1)));

    public static final DeferredItem<Item> BROTHERHOOD_TILE =
            ITEMS.register("brotherhood_tile", () -> new BrotherhoodTileItem(new Item.Properties().fireResistant().stacksTo(1)));

    /**
     * Same properties as the tile: fire resistant, one per stack, and common rarity.
     */
    public static final DeferredItem<Item> BROTHERHOOD_MAP_PIECE =
            ITEMS.register("brotherhood_map_piece", () -> new BrotherhoodMapPieceItem(new Item.Properties().fireResistant().stacksTo(1)));

    /**
     * A plain Item with default properties: it stacks to 64, has common rarity, and its class adds
     * nothing to vanilla item behaviour.
     */
    public static final DeferredItem<Item> DHD_BLANK_CRYSTAL =
            ITEMS.register("dhd_blank_crystal", () -> new Item(new Item.Properties()));

    /**
     * The DHD crystal set: one item per {@link io.github.branelia.lantea.core.dial.DhdCrystal}.
     */
    public static final DeferredItem<Item> DHD_MASTER_CRYSTAL =
            ITEMS.register("dhd_master_crystal", () -> new DhdCrystalItem(DhdCrystal.MASTER, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    /**
     * Every DHD crystal uses DhdCrystalItem with a stack of one. MASTER, POWER and SHIELD get RARE
     * and the other five get UNCOMMON. The rarity only colours the name, while the DhdCrystal
     * constant passed in is what sets each crystal apart inside DhdCrystalItem.
     */
    public static final DeferredItem<Item> DHD_RANGE_CRYSTAL =
            ITEMS.register("dhd_range_crystal", () -> new DhdCrystalItem(DhdCrystal.RANGE, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> DHD_MEMORY_CRYSTAL =
            ITEMS.register("dhd_memory_crystal", () -> new DhdCrystalItem(DhdCrystal.MEMORY, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> DHD_STABILIZER_CRYSTAL =
            ITEMS.register("dhd_stabilizer_crystal", () -> new DhdCrystalItem(DhdCrystal.STABILIZER, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> DHD_SECURITY_CRYSTAL =
            ITEMS.register("dhd_security_crystal", () -> new DhdCrystalItem(DhdCrystal.SECURITY, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> DHD_HOLD_CRYSTAL =
            ITEMS.register("dhd_hold_crystal", () -> new DhdCrystalItem(DhdCrystal.HOLD, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> DHD_POWER_CRYSTAL =
            ITEMS.register("dhd_power_crystal", () -> new DhdCrystalItem(DhdCrystal.POWER, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredItem<Item> DHD_SHIELD_CRYSTAL =
            ITEMS.register("dhd_shield_crystal", () -> new DhdCrystalItem(DhdCrystal.SHIELD, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

    // Naquadah generators
    public static final DeferredItem<Item> NAQUADAH_GENERATOR_MK1 =
            ITEMS.register("naquadah_generator_mk1", () -> new BlockItem(LanteaBlocks.NAQUADAH_GENERATOR_MK1.get(), new Item.Properties().stacksTo(1)));
    /**
     * Both generators are written out only to cap their stack at one. The connector below goes
     * through block and keeps the default stack of 64.
     */
    public static final DeferredItem<Item> NAQUADAH_GENERATOR_MK2 =
            ITEMS.register("naquadah_generator_mk2", () -> new BlockItem(LanteaBlocks.NAQUADAH_GENERATOR_MK2.get(), new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> NAQUADAH_GENERATOR_CONNECTOR = block(LanteaBlocks.NAQUADAH_GENERATOR_CONNECTOR);

    // Naquadah refinery
    public static final DeferredItem<Item> NAQUADAH_REFINERY = block(LanteaBlocks.NAQUADAH_REFINERY);

    // Naquadah reactor parts
    public static final DeferredItem<Item> NAQUADAH_REACTOR_CASING = block(LanteaBlocks.NAQUADAH_REACTOR_CASING);
    public static final DeferredItem<Item> NAQUADAH_REACTOR_CORNER = block(LanteaBlocks.NAQUADAH_REACTOR_CORNER);
    public static final DeferredItem<Item> NAQUADAH_REACTOR_VENT = block(LanteaBlocks.NAQUADAH_REACTOR_VENT);
    public static final DeferredItem<Item> NAQUADAH_REACTOR_GLASS = block(LanteaBlocks.NAQUADAH_REACTOR_GLASS);
    public static final DeferredItem<Item> NAQUADAH_REACTOR_CORE = block(LanteaBlocks.NAQUADAH_REACTOR_CORE);
    public static final DeferredItem<Item> NAQUADAH_REACTOR_OUTPUT = block(LanteaBlocks.NAQUADAH_REACTOR_OUTPUT);
    /**
     * The controller is the only reactor part built by hand, just to cap its stack at one. The
     * casing, corner, vent, glass, core and output above all stack to 64 through block.
     */
    public static final DeferredItem<Item> NAQUADAH_REACTOR_CONTROLLER =
            ITEMS.register("naquadah_reactor_controller", () -> new BlockItem(LanteaBlocks.NAQUADAH_REACTOR_CONTROLLER.get(), new Item.Properties().stacksTo(1)));

    // Naquadah vials: empty and filled (see NaquadahVialItem)
    public static final DeferredItem<Item> EMPTY_NAQUADAH_VIAL =
            ITEMS.register("empty_naquadah_vial", () -> new NaquadahVialItem(new Item.Properties(), false));
    /**
     * Both vials share NaquadahVialItem and default properties. The boolean is false for the empty
     * vial and true for this one, so apart from the names the flag is the only difference between
     * them.
     */
    public static final DeferredItem<Item> NAQUADAH_VIAL =
            ITEMS.register("naquadah_vial", () -> new NaquadahVialItem(new Item.Properties(), true));

    // Power cables
    public static final DeferredItem<Item> COPPER_POWER_CABLE = block(LanteaBlocks.COPPER_POWER_CABLE);
    /**
     * The cables and the wraith cord go through block, so each stacks to 64 and takes its name
     * from its block's path.
     */
    public static final DeferredItem<Item> HEAVY_COPPER_POWER_CABLE = block(LanteaBlocks.HEAVY_COPPER_POWER_CABLE);
    public static final DeferredItem<Item> POWER_CABLE = block(LanteaBlocks.POWER_CABLE);
    public static final DeferredItem<Item> WRAITH_CORD = block(LanteaBlocks.WRAITH_CORD);

    // Location shards and plates for the Ancient outpost and the Earth gate
    public static final DeferredItem<Item> LOCATION_SHARD_BEARING =
            ITEMS.register("location_shard_bearing", () -> new LocationShardItem(LocationTarget.ANCIENT_OUTPOST, LocationShardItem.Part.BEARING, new Item.Properties().fireResistant().rarity(Rarity.UNCOMMON)));
    /**
     * Each shard passes the same LocationTarget and a different LocationShardItem.Part: BEARING,
     * DISTANCE or TERRAIN. The shards keep the default stack of 64, are fire resistant and are
     * UNCOMMON.
     */
    public static final DeferredItem<Item> LOCATION_SHARD_DISTANCE =
            ITEMS.register("location_shard_distance", () -> new LocationShardItem(LocationTarget.ANCIENT_OUTPOST, LocationShardItem.Part.DISTANCE, new Item.Properties().fireResistant().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> LOCATION_SHARD_TERRAIN =
            ITEMS.register("location_shard_terrain", () -> new LocationShardItem(LocationTarget.ANCIENT_OUTPOST, LocationShardItem.Part.TERRAIN, new Item.Properties().fireResistant().rarity(Rarity.UNCOMMON)));
    /**
     * The plate for the outpost target stacks to one and is RARE, a step above its shards.
     */
    public static final DeferredItem<Item> LOCATION_PLATE =
            ITEMS.register("location_plate", () -> new LocationPlateItem(LocationTarget.ANCIENT_OUTPOST, new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()));
    /**
     * The Earth-gate set mirrors the outpost set with LocationTarget.EARTH_GATE. Only the
     * registered names (sandstone_tablet_*) and the target argument differ from the
     * location_shard_* items.
     */
    public static final DeferredItem<Item> SANDSTONE_TABLET_BEARING =
            ITEMS.register("sandstone_tablet_bearing", () -> new LocationShardItem(LocationTarget.EARTH_GATE, LocationShardItem.Part.BEARING, new Item.Properties().fireResistant().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> SANDSTONE_TABLET_DISTANCE =
            ITEMS.register("sandstone_tablet_distance", () -> new LocationShardItem(LocationTarget.EARTH_GATE, LocationShardItem.Part.DISTANCE, new Item.Properties().fireResistant().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> SANDSTONE_TABLET_TERRAIN =
            ITEMS.register("sandstone_tablet_terrain", () -> new LocationShardItem(LocationTarget.EARTH_GATE, LocationShardItem.Part.TERRAIN, new Item.Properties().fireResistant().rarity(Rarity.UNCOMMON)));
    /**
     * The builder calls are ordered differently than in LOCATION_PLATE, but each Item.Properties
     * setter sets its own value, so both plates end up with the same stack size, rarity and fire
     * resistance.
     */
    public static final DeferredItem<Item> SANDSTONE_TABLET =
            ITEMS.register("sandstone_tablet", () -> new LocationPlateItem(LocationTarget.EARTH_GATE, new Item.Properties().fireResistant().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredItem<Item> PAPYRUS_MAP =
            ITEMS.register("papyrus_map", () -> new PapyrusMapItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> ANCIENT_SCANNER =
            ITEMS.register("ancient_scanner", () -> new AncientScannerItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    /**
     * Unlike the scanner above, this is a plain Item, so its class adds no behaviour. Only a stack
     * of one and RARE rarity are set.
     */
    public static final DeferredItem<Item> LIFE_SIGNS_DETECTOR = ITEMS.register(
            "life_signs_detector",
            () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    /**
     * The therapy stacks to 16. The empty syringe below is a plain Item stacking to 64, and the
     * reagent uses its own class with the default stack.
     */
    public static final DeferredItem<Item> ATA_GENE_THERAPY =
            ITEMS.register("ata_gene_therapy", () -> new AncientGeneTherapyItem(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> EMPTY_SYRINGE =
            ITEMS.register("empty_syringe", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> ATA_REAGENT =
            ITEMS.register("ata_reagent", () -> new AtaReagentItem(new Item.Properties().rarity(Rarity.UNCOMMON)));
    /**
     * ControlChairItem, ZpmHubItem and ZpmHubBaseItem are given their block directly, like a
     * BlockItem. Calling LanteaBlocks get() inside the supplier is valid only because the supplier
     * runs during item registration, after blocks are registered.
     */
    public static final DeferredItem<Item> CONTROL_CHAIR =
            ITEMS.register("control_chair", () -> new ControlChairItem(LanteaBlocks.CONTROL_CHAIR.get(), new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredItem<Item> ZPM_HUB =
            ITEMS.register("zpm_hub", () -> new ZpmHubItem(LanteaBlocks.ZPM_HUB.get(), new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    /**
     * The hub base stacks to 16 and is RARE, while the hub above is capped at one and is EPIC.
     */
    public static final DeferredItem<Item> ZPM_HUB_BASE =
            ITEMS.register("zpm_hub_base", () -> new ZpmHubBaseItem(LanteaBlocks.ZPM_HUB_BASE.get(), new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
    public static final DeferredItem<Item> ZPM_ADAPTER = block(LanteaBlocks.ZPM_ADAPTER);
    /**
     * All six jumper-pad variants go through block with default properties. Each one's item name
     * follows its own block path.
     */
    public static final DeferredItem<Item> EARTH_JUMPER_PAD = block(LanteaBlocks.EARTH_JUMPER_PAD);
    public static final DeferredItem<Item> LANTEAN_JUMPER_PAD = block(LanteaBlocks.LANTEAN_JUMPER_PAD);
    public static final DeferredItem<Item> LANTEAN_JUMPER_PAD_SLIM = block(LanteaBlocks.LANTEAN_JUMPER_PAD_SLIM);
    public static final DeferredItem<Item> EARTH_JUMPER_PAD_MK1 = block(LanteaBlocks.EARTH_JUMPER_PAD_MK1);
    public static final DeferredItem<Item> EARTH_JUMPER_PAD_SLIM = block(LanteaBlocks.EARTH_JUMPER_PAD_SLIM);
    public static final DeferredItem<Item> EARTH_JUMPER_PAD_MK1_SLIM = block(LanteaBlocks.EARTH_JUMPER_PAD_MK1_SLIM);

    // Ancient building blocks
    public static final DeferredItem<Item> ANCIENT_WALL = block(LanteaBlocks.ANCIENT_WALL);
    /**
     * The Ancient building blocks, stairs and slabs here all go through block, so none of them set
     * a stack limit or rarity.
     */
    public static final DeferredItem<Item> ANCIENT_LATTICE = block(LanteaBlocks.ANCIENT_LATTICE);
    public static final DeferredItem<Item> ANCIENT_PILLAR = block(LanteaBlocks.ANCIENT_PILLAR);
    public static final DeferredItem<Item> ANCIENT_FLOOR = block(LanteaBlocks.ANCIENT_FLOOR);
    public static final DeferredItem<Item> ANCIENT_LIGHT = block(LanteaBlocks.ANCIENT_LIGHT);
    public static final DeferredItem<Item> ANCIENT_LIGHT_STRIP = block(LanteaBlocks.ANCIENT_LIGHT_STRIP);
    public static final DeferredItem<Item> ANCIENT_STRIP_CASING = block(LanteaBlocks.ANCIENT_STRIP_CASING);
    public static final DeferredItem<Item> ANCIENT_LIGHT_STAIRS = block(LanteaBlocks.ANCIENT_LIGHT_STAIRS);
    public static final DeferredItem<Item> VERDIGRIS_PLATE = block(LanteaBlocks.VERDIGRIS_PLATE);
    public static final DeferredItem<Item> ANCIENT_SCRIPT_BAND = block(LanteaBlocks.ANCIENT_SCRIPT_BAND);
    public static final DeferredItem<Item> ANCIENT_STONE_PILASTER = block(LanteaBlocks.ANCIENT_STONE_PILASTER);
    public static final DeferredItem<Item> ANCIENT_LIT_PILASTER = block(LanteaBlocks.ANCIENT_LIT_PILASTER);
    public static final DeferredItem<Item> VERDIGRIS_PLATE_SLAB = block(LanteaBlocks.VERDIGRIS_PLATE_SLAB);
    public static final DeferredItem<Item> ANCIENT_SCRIPT_BAND_SLAB = block(LanteaBlocks.ANCIENT_SCRIPT_BAND_SLAB);
    public static final DeferredItem<Item> ANCIENT_STONE_PILASTER_SLAB = block(LanteaBlocks.ANCIENT_STONE_PILASTER_SLAB);
    public static final DeferredItem<Item> ANCIENT_LIT_PILASTER_SLAB = block(LanteaBlocks.ANCIENT_LIT_PILASTER_SLAB);
    public static final DeferredItem<Item> POLISHED_ANCIENT_STONE = block(LanteaBlocks.POLISHED_ANCIENT_STONE);
    public static final DeferredItem<Item> POLISHED_ANCIENT_STONE_STAIRS = block(LanteaBlocks.POLISHED_ANCIENT_STONE_STAIRS);
    public static final DeferredItem<Item> ANCIENT_STONE_STAIRS = block(LanteaBlocks.ANCIENT_STONE_STAIRS);
    public static final DeferredItem<Item> POLISHED_ANCIENT_STONE_SLAB = block(LanteaBlocks.POLISHED_ANCIENT_STONE_SLAB);
    public static final DeferredItem<Item> ANCIENT_LIGHT_SLAB = block(LanteaBlocks.ANCIENT_LIGHT_SLAB);
    public static final DeferredItem<Item> ANCIENT_BAY_SLAB = block(LanteaBlocks.ANCIENT_BAY_SLAB);
    public static final DeferredItem<Item> RAW_LANTEAN_STONE = block(LanteaBlocks.RAW_LANTEAN_STONE);
    /**
     * LanteaBlocks is written out in full here, although it is the same class in this package that
     * every other field uses. DroneLaunchPadItem wraps that block with default properties.
     */
    public static final DeferredItem<Item> ANCIENT_DRONE_PAD = ITEMS.register("ancient_drone_pad",
            () -> new DroneLaunchPadItem(io.github.branelia.lantea.registry.LanteaBlocks.ANCIENT_DRONE_PAD.get(),
                    new Item.Properties()));
    public static final DeferredItem<Item> BRAZIER = block(LanteaBlocks.BRAZIER);
    public static final DeferredItem<Item> ATLANTIS_CONSOLE = block(LanteaBlocks.ATLANTIS_CONSOLE);
    public static final DeferredItem<Item> ATLANTIS_DOOR = block(LanteaBlocks.ATLANTIS_DOOR);
    public static final DeferredItem<Item> BRONZE_ATLANTIS_DOOR = block(LanteaBlocks.BRONZE_ATLANTIS_DOOR);
    public static final DeferredItem<Item> ATLANTIS_DOOR_PANEL = block(LanteaBlocks.ATLANTIS_DOOR_PANEL);
    public static final DeferredItem<Item> BEAM_END = block(LanteaBlocks.BEAM_END);
    /**
     * The three awnings are separate blocks, so each gets its own block item through block.
     */
    public static final DeferredItem<Item> WHITE_AWNING = block(LanteaBlocks.WHITE_AWNING);
    public static final DeferredItem<Item> RED_AWNING = block(LanteaBlocks.RED_AWNING);
    public static final DeferredItem<Item> BROWN_AWNING = block(LanteaBlocks.BROWN_AWNING);
    /**
     * Built by its own class with no block passed in, and stacks to 16.
     */
    public static final DeferredItem<Item> STARGATE_POWER_COUPLER =
            ITEMS.register("stargate_power_coupler", () -> new StargatePowerCouplerItem(new Item.Properties().stacksTo(16)));
    /** Titanium and trinium irises (see {@link io.github.branelia.lantea.item.IrisItem}). */
    public static final DeferredItem<Item> TITANIUM_IRIS =
            ITEMS.register("titanium_iris", () -> new IrisItem(
                    IrisMetal.TITANIUM, new Item.Properties().stacksTo(16)));
    /**
     * Both irises share IrisItem and a stack of 16. The IrisMetal argument, TITANIUM or TRINIUM,
     * is the only difference.
     */
    public static final DeferredItem<Item> TRINIUM_IRIS =
            ITEMS.register("trinium_iris", () -> new IrisItem(
                    IrisMetal.TRINIUM, new Item.Properties().stacksTo(16)));
    /**
     * One GDO per stack, with default rarity.
     */
    public static final DeferredItem<Item> GDO =
            ITEMS.register("gdo", () -> new GdoItem(new Item.Properties().stacksTo(1)));

    // ── Transport and drones ───────────────────────────────────────────────────
    public static final DeferredItem<Item> POWER_NODE =
            ITEMS.register("power_node", () -> new PowerNodeItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
    /**
     * The jumper and the dart below use their own classes, one per stack, and are RARE.
     */
    public static final DeferredItem<Item> PUDDLE_JUMPER =
            ITEMS.register("puddle_jumper", () -> new PuddleJumperItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredItem<Item> WRAITH_DART =
            ITEMS.register("wraith_dart", () -> new WraithDartItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    /**
     * The charger is a plain block item through block, unlike the dart it sits next to.
     */
    public static final DeferredItem<Item> WRAITH_DART_CHARGER = block(LanteaBlocks.WRAITH_DART_CHARGER);
    /**
     * A plain Item limited to one per stack, with no class of its own.
     */
    public static final DeferredItem<Item> ATHOSIAN_NECKLACE =
            ITEMS.register("athosian_necklace", () -> new Item(new Item.Properties().stacksTo(1)));
    /** Jumper crystals: one item per {@link JumperCrystal}. */
    public static final DeferredItem<Item> JUMPER_DRIVE_CRYSTAL = jumperCrystalItem(JumperCrystal.DRIVE);
    /**
     * Made through jumperCrystalItem, so the registered name is whatever JumperCrystal.item()
     * returns for CLOAK, not a string written here. jumperCrystal maps the constant back to this
     * field.
     */
    public static final DeferredItem<Item> JUMPER_CLOAK_CRYSTAL = jumperCrystalItem(JumperCrystal.CLOAK);
    public static final DeferredItem<Item> JUMPER_DHD_CRYSTAL = jumperCrystalItem(JumperCrystal.DHD);

    /**
     * A plain Item that stacks to 12, the same limit as the two drone racks below.
     */
    public static final DeferredItem<Item> DRONE =
            ITEMS.register("drone", () -> new Item(new Item.Properties().stacksTo(12).rarity(Rarity.UNCOMMON)));
    /**
     * Drone racks: an empty and a loaded item, both placing the same block.
     */
    public static final DeferredItem<DroneRackItem> DRONE_RACK =
            ITEMS.register("drone_rack", () -> new DroneRackItem(
                    LanteaBlocks.DRONE_RACK.get(), new Item.Properties().stacksTo(12), false));
    /**
     * Same block and class as DRONE_RACK: only the boolean (true here, false for the empty rack)
     * and UNCOMMON rarity differ. Both rack fields are typed DeferredItem<DroneRackItem>, so their
     * get() returns a DroneRackItem without a cast, unlike the DeferredItem<Item> fields.
     */
    public static final DeferredItem<DroneRackItem> LOADED_DRONE_RACK =
            ITEMS.register("loaded_drone_rack", () -> new DroneRackItem(
                    LanteaBlocks.DRONE_RACK.get(), new Item.Properties().stacksTo(12).rarity(Rarity.UNCOMMON), true));
    /**
     * The remote is capped at one and is UNCOMMON.
     */
    public static final DeferredItem<Item> JUMPER_REMOTE =
            ITEMS.register("jumper_remote", () -> new JumperRemoteItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    // Ores, raw materials, ingots and blocks
    public static final DeferredItem<Item> NAQUADAH_ORE = block(LanteaBlocks.NAQUADAH_ORE);
    /**
     * Every ore, raw block and metal block from here to the ingots goes through block. Each stacks
     * to 64 and is named after its block's path.
     */
    public static final DeferredItem<Item> DEEPSLATE_NAQUADAH_ORE = block(LanteaBlocks.DEEPSLATE_NAQUADAH_ORE);
    public static final DeferredItem<Item> TITANIUM_ORE = block(LanteaBlocks.TITANIUM_ORE);
    public static final DeferredItem<Item> DEEPSLATE_TITANIUM_ORE = block(LanteaBlocks.DEEPSLATE_TITANIUM_ORE);
    public static final DeferredItem<Item> STONE_TRINIUM_ORE = block(LanteaBlocks.STONE_TRINIUM_ORE);
    public static final DeferredItem<Item> TRINIUM_ORE = block(LanteaBlocks.TRINIUM_ORE);
    public static final DeferredItem<Item> DEEPSLATE_NAQUADRIA_ORE = block(LanteaBlocks.DEEPSLATE_NAQUADRIA_ORE);
    public static final DeferredItem<Item> BLACKSTONE_NAQUADAH_ORE = block(LanteaBlocks.BLACKSTONE_NAQUADAH_ORE);
    public static final DeferredItem<Item> BLACKSTONE_NAQUADRIA_ORE = block(LanteaBlocks.BLACKSTONE_NAQUADRIA_ORE);

    public static final DeferredItem<Item> RAW_NAQUADAH_BLOCK = block(LanteaBlocks.RAW_NAQUADAH_BLOCK);
    public static final DeferredItem<Item> RAW_TRINIUM_BLOCK = block(LanteaBlocks.RAW_TRINIUM_BLOCK);
    public static final DeferredItem<Item> RAW_TITANIUM_BLOCK = block(LanteaBlocks.RAW_TITANIUM_BLOCK);

    public static final DeferredItem<Item> NAQUADAH_BLOCK = block(LanteaBlocks.NAQUADAH_BLOCK);
    public static final DeferredItem<Item> TRINIUM_BLOCK = block(LanteaBlocks.TRINIUM_BLOCK);
    public static final DeferredItem<Item> TITANIUM_BLOCK = block(LanteaBlocks.TITANIUM_BLOCK);

    /**
     * Raw metals, ingots, nuggets and plates are plain Items with no block form. Among them, only
     * the naquadria ingot and nugget get a rarity, UNCOMMON.
     */
    public static final DeferredItem<Item> RAW_NAQUADAH =
            ITEMS.register("raw_naquadah", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> RAW_TRINIUM =
            ITEMS.register("raw_trinium", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> RAW_TITANIUM =
            ITEMS.register("raw_titanium", () -> new Item(new Item.Properties()));

    public static final DeferredItem<Item> NAQUADAH_INGOT =
            ITEMS.register("naquadah_ingot", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> NAQUADAH_NUGGET =
            ITEMS.register("naquadah_nugget", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> TRINIUM_INGOT =
            ITEMS.register("trinium_ingot", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> TRINIUM_NUGGET =
            ITEMS.register("trinium_nugget", () -> new Item(new Item.Properties()));
    /**
     * UNCOMMON rarity only changes how the name is coloured.
     */
    public static final DeferredItem<Item> NAQUADRIA_INGOT =
            ITEMS.register("naquadria_ingot", () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> NAQUADRIA_NUGGET =
            ITEMS.register("naquadria_nugget", () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> TITANIUM_INGOT =
            ITEMS.register("titanium_ingot", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> TITANIUM_NUGGET =
            ITEMS.register("titanium_nugget", () -> new Item(new Item.Properties()));

    // Plates
    public static final DeferredItem<Item> TITANIUM_PLATE =
            ITEMS.register("titanium_plate", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> NAQUADAH_PLATE =
            ITEMS.register("naquadah_plate", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> NAQUADRIA_PLATE =
            ITEMS.register("naquadria_plate", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> TRINIUM_PLATE =
            ITEMS.register("trinium_plate", () -> new Item(new Item.Properties()));

    /**
     * The unlit crystal and the light crystal below are both plain Items with default properties.
     */
    public static final DeferredItem<Item> UNLIT_LANTEAN_CRYSTAL =
            ITEMS.register("unlit_lantean_crystal", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> LANTEAN_LIGHT_CRYSTAL =
            ITEMS.register("lantean_light_crystal", () -> new Item(new Item.Properties()));

    /** The jumper-crystal item for a function. */
    public static Item jumperCrystal(JumperCrystal crystal) {
        // A switch expression over an enum with no default compiles only while it covers every
        // JumperCrystal constant, so adding a constant forces a new case here. Each case calls
        // get() on its handle, which works only after item registration has run. For example,
        // jumperCrystal(JumperCrystal.CLOAK) returns the Item that JUMPER_CLOAK_CRYSTAL
        // registered.
        return switch (crystal) {
            case DRIVE -> JUMPER_DRIVE_CRYSTAL.get();
            case CLOAK -> JUMPER_CLOAK_CRYSTAL.get();
            case DHD -> JUMPER_DHD_CRYSTAL.get();
        };
    }

    /**
     * Gives all three jumper crystals the same properties: a stack of one, UNCOMMON rarity and
     * fire resistance. Each JumperCrystal must return a different item() name, because
     * DeferredRegister rejects a name registered twice.
     */
    private static DeferredItem<Item> jumperCrystalItem(JumperCrystal crystal) {
        return ITEMS.register(crystal.item(),
                () -> new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
                        .fireResistant()));
    }

    /**
     * Uses only the path of the block's id, so the item always lands in this register's "lantea"
     * namespace. For example, a block lantea:brazier yields the item lantea:brazier. getId() is
     * read during class initialization, while block.get() waits inside the supplier, because the
     * block object is only available after block registration.
     */
    private static DeferredItem<Item> block(DeferredBlock<Block> block) {
        return ITEMS.register(block.getId().getPath(), () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /**
     * Private and empty so that the class is never instantiated, since all of its state is static.
     */
    private LanteaItems() {}
}
