/*
 * Registers the mod's blocks under the "lantea" namespace as deferred entries. Each static field
 * hands BLOCKS.register a name and a supplier, and the block object is built only when that
 * supplier runs during registration; the returned DeferredBlock then resolves to it. Families of
 * blocks share settings through private helpers that each return a fresh
 * BlockBehaviour.Properties, so a tweak chained onto one call never reaches another block. Many
 * entries reuse one class with a different kind, mark, part or pad argument, which is how Milky
 * Way and Pegasus gate blocks, generator marks and reactor parts differ. BLOCKS must stay declared
 * first, because static fields initialise top to bottom and every register call reads it,
 * including those made through reactor and awning.
 */
package io.github.branelia.lantea.registry;

import io.github.branelia.lantea.block.AncientLight;
import io.github.branelia.lantea.block.AncientLightSlabBlock;
import io.github.branelia.lantea.block.AncientLightStairsBlock;
import io.github.branelia.lantea.block.AncientLightStripBlock;
import io.github.branelia.lantea.block.AncientLitPilasterBlock;
import io.github.branelia.lantea.block.AncientLitPilasterSlabBlock;
import io.github.branelia.lantea.block.AncientPilasterBlock;
import io.github.branelia.lantea.block.AncientPilasterSlabBlock;
import io.github.branelia.lantea.block.AncientScriptBandBlock;
import io.github.branelia.lantea.block.AncientScriptBandSlabBlock;
import io.github.branelia.lantea.block.AncientStripCasingBlock;
import io.github.branelia.lantea.block.AthosCarvingBlock;
import io.github.branelia.lantea.block.AthosMarkedStoneBlock;
import io.github.branelia.lantea.block.AtlantisConsoleBlock;
import io.github.branelia.lantea.block.AtlantisDoorBlock;
import io.github.branelia.lantea.block.AtlantisDoorPanelBlock;
import io.github.branelia.lantea.block.AwningBlock;
import io.github.branelia.lantea.block.BeamEndBlock;
import io.github.branelia.lantea.block.BrazierBlock;
import io.github.branelia.lantea.block.BrotherhoodCandleBowlBlock;
import io.github.branelia.lantea.block.BrotherhoodCoverStoneBlock;
import io.github.branelia.lantea.block.BrotherhoodGraveBlock;
import io.github.branelia.lantea.block.BrotherhoodLedgeBlock;
import io.github.branelia.lantea.block.BrotherhoodMandalaBlock;
import io.github.branelia.lantea.block.BrotherhoodMuralBlock;
import io.github.branelia.lantea.block.BrotherhoodPedestalBlock;
import io.github.branelia.lantea.block.BrotherhoodPedestalSideBlock;
import io.github.branelia.lantea.block.BrotherhoodTabletBlock;
import io.github.branelia.lantea.block.BrotherhoodTombDoorBlock;
import io.github.branelia.lantea.block.CartoucheBlock;
import io.github.branelia.lantea.block.ControlChairBlock;
import io.github.branelia.lantea.block.DhdBlock;
import io.github.branelia.lantea.block.DroneLaunchPadBlock;
import io.github.branelia.lantea.block.DroneRackBlock;
import io.github.branelia.lantea.block.GateFrameBlock;
import io.github.branelia.lantea.block.GateIrisBlock;
import io.github.branelia.lantea.block.GateShieldBlock;
import io.github.branelia.lantea.block.HeliopolisDaisBlock;
import io.github.branelia.lantea.block.HeliopolisWallBlock;
import io.github.branelia.lantea.block.JumperPadBlock;
import io.github.branelia.lantea.block.MapRoomCarvingBlock;
import io.github.branelia.lantea.block.MapRoomHubBlock;
import io.github.branelia.lantea.block.MapRoomPanelBlock;
import io.github.branelia.lantea.block.MapRoomSkyBlock;
import io.github.branelia.lantea.block.NaquadahGeneratorBlock;
import io.github.branelia.lantea.block.NaquadahGeneratorConnectorBlock;
import io.github.branelia.lantea.block.NaquadahReactorBlock;
import io.github.branelia.lantea.block.NaquadahReactorOutputBlock;
import io.github.branelia.lantea.block.NaquadahRefineryBlock;
import io.github.branelia.lantea.block.PowerCableBlock;
import io.github.branelia.lantea.block.PowerNodeBlock;
import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.block.StargatePartBlock;
import io.github.branelia.lantea.block.VerdigrisPlateBlock;
import io.github.branelia.lantea.block.VerdigrisPlateSlabBlock;
import io.github.branelia.lantea.block.WraithDartChargerBlock;
import io.github.branelia.lantea.block.ZpmAdapterBlock;
import io.github.branelia.lantea.block.ZpmHubBaseBlock;
import io.github.branelia.lantea.block.ZpmHubBlock;
import io.github.branelia.lantea.block.arkhan.StelaBlock;
import io.github.branelia.lantea.block.arkhan.WideStelaBlock;
import io.github.branelia.lantea.core.energy.CableKind;
import io.github.branelia.lantea.core.energy.GeneratorMark;
import io.github.branelia.lantea.core.energy.ReactorLayout;
import io.github.branelia.lantea.core.jumper.JumperBattery;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.StargateStructurePart;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registrations and property helpers; the private constructor at the bottom
 * keeps it from being instantiated.
 */
public final class LanteaBlocks {

    /**
     * Each register call only records a name and a supplier; the suppliers run later, once this
     * register takes part in block registration, and until then the DeferredBlock fields cannot be
     * resolved to a block. It must be declared above every registering field, since a register
     * call made while BLOCKS is still null would throw during class initialisation.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("lantea");

    /**
     * Milky Way controller. The Pegasus entries below use the same classes and property helpers
     * with GateKind.PEGASUS as the only difference, so editing a helper changes both gate families
     * at once.
     */
    public static final DeferredBlock<Block> STARGATE_CONTROLLER = BLOCKS.register("stargate_controller",
            () -> new StargateControllerBlock(GateKind.MILKY_WAY, controllerProperties()));

    /**
     * dhdProperties differs from controllerProperties in strength, 3.0 hardness and 60 resistance
     * against 4.0 and 1200, and it also turns off occlusion so the DHD model does not hide
     * neighbouring faces.
     */
    public static final DeferredBlock<Block> DHD = BLOCKS.register("dhd",
            () -> new DhdBlock(GateKind.MILKY_WAY, dhdProperties()));

    /**
     * Ring and chevron share StargatePartBlock; the StargateStructurePart argument is the only
     * thing that tells the two apart.
     */
    public static final DeferredBlock<Block> STARGATE_RING = BLOCKS.register("stargate_ring",
            () -> new StargatePartBlock(GateKind.MILKY_WAY, StargateStructurePart.RING, partProperties()));
    public static final DeferredBlock<Block> STARGATE_CHEVRON = BLOCKS.register("stargate_chevron",
            () -> new StargatePartBlock(GateKind.MILKY_WAY, StargateStructurePart.CHEVRON, partProperties()));

    /**
     * Pegasus counterparts of the four Milky Way gate blocks above, built from the same helpers
     * with the gate kind swapped.
     */
    public static final DeferredBlock<Block> PEGASUS_STARGATE_CONTROLLER = BLOCKS.register("pegasus_stargate_controller",
            () -> new StargateControllerBlock(GateKind.PEGASUS, controllerProperties()));
    public static final DeferredBlock<Block> PEGASUS_DHD = BLOCKS.register("pegasus_dhd",
            () -> new DhdBlock(GateKind.PEGASUS, dhdProperties()));
    public static final DeferredBlock<Block> PEGASUS_STARGATE_RING = BLOCKS.register("pegasus_stargate_ring",
            () -> new StargatePartBlock(GateKind.PEGASUS, StargateStructurePart.RING, partProperties()));
    public static final DeferredBlock<Block> PEGASUS_STARGATE_CHEVRON = BLOCKS.register("pegasus_stargate_chevron",
            () -> new StargatePartBlock(GateKind.PEGASUS, StargateStructurePart.CHEVRON, partProperties()));

    /**
     * frameProperties uses the one-argument strength(1.0f), which sets hardness and resistance
     * both to 1.0, and it does not call requiresCorrectToolForDrops, so the cage breaks quickly
     * and drops are not tied to a tool.
     */
    public static final DeferredBlock<Block> GATE_FRAME_CAGE = BLOCKS.register("gate_frame_cage",
            () -> new GateFrameBlock(GateKind.MILKY_WAY, frameProperties()));

    public static final DeferredBlock<Block> PEGASUS_GATE_FRAME_CAGE = BLOCKS.register("pegasus_gate_frame_cage",
            () -> new GateFrameBlock(GateKind.PEGASUS, frameProperties()));

    /**
     * noLootTable means breaking the node drops nothing, and randomTicks makes the game call the
     * block's random tick hook. The three false predicates stop it suffocating entities, obscuring
     * the view from inside it or conducting redstone, and PushReaction.BLOCK keeps pistons from
     * moving it.
     */
    public static final DeferredBlock<Block> POWER_NODE = BLOCKS.register("power_node",
            () -> new PowerNodeBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0f, 1200.0f)
                    .sound(SoundType.METAL).noOcclusion().noLootTable().randomTicks()
                    .isSuffocating((state, level, pos) -> false).isViewBlocking((state, level, pos) -> false)
                    .isRedstoneConductor((state, level, pos) -> false).pushReaction(PushReaction.BLOCK)));

    public static final DeferredBlock<Block> NAQUADAH_GENERATOR_MK1 = BLOCKS.register("naquadah_generator_mk1",
            () -> new NaquadahGeneratorBlock(GeneratorMark.MARK_I, generatorProperties()));
    public static final DeferredBlock<Block> NAQUADAH_GENERATOR_MK2 = BLOCKS.register("naquadah_generator_mk2",
            () -> new NaquadahGeneratorBlock(GeneratorMark.MARK_II, generatorProperties()));
    public static final DeferredBlock<Block> NAQUADAH_GENERATOR_CONNECTOR = BLOCKS.register("naquadah_generator_connector",
            () -> new NaquadahGeneratorConnectorBlock(generatorProperties()));
    public static final DeferredBlock<Block> NAQUADAH_REFINERY = BLOCKS.register("naquadah_refinery",
            () -> new NaquadahRefineryBlock(generatorProperties()));

    /**
     * Each reactor part goes through reactor(), which prefixes the path, so reactor("casing",
     * CASING) registers "naquadah_reactor_casing". All seven share one property set, except that
     * GLASS gets the glass sound.
     */
    public static final DeferredBlock<Block> NAQUADAH_REACTOR_CASING = reactor("casing", ReactorLayout.Part.CASING);
    public static final DeferredBlock<Block> NAQUADAH_REACTOR_CORNER = reactor("corner", ReactorLayout.Part.CORNER);
    public static final DeferredBlock<Block> NAQUADAH_REACTOR_VENT = reactor("vent", ReactorLayout.Part.VENT);
    public static final DeferredBlock<Block> NAQUADAH_REACTOR_GLASS = reactor("glass", ReactorLayout.Part.GLASS);
    public static final DeferredBlock<Block> NAQUADAH_REACTOR_CORE = reactor("core", ReactorLayout.Part.CORE);
    /**
     * OUTPUT is the one part that reactor() turns into a NaquadahReactorOutputBlock instead of a
     * NaquadahReactorBlock.
     */
    public static final DeferredBlock<Block> NAQUADAH_REACTOR_OUTPUT = reactor("output", ReactorLayout.Part.OUTPUT);
    public static final DeferredBlock<Block> NAQUADAH_REACTOR_CONTROLLER = reactor("controller", ReactorLayout.Part.CONTROLLER);

    /**
     * The THIN, MEDIUM and HEAVY cable kinds map to these names. cableProperties copies the iron
     * block and then sets hardness 1.0 and resistance 6.0, so cables break faster than the
     * machines registered here.
     */
    public static final DeferredBlock<Block> COPPER_POWER_CABLE = BLOCKS.register("copper_power_cable",
            () -> new PowerCableBlock(CableKind.THIN, cableProperties(SoundType.COPPER)));
    public static final DeferredBlock<Block> HEAVY_COPPER_POWER_CABLE = BLOCKS.register("heavy_copper_power_cable",
            () -> new PowerCableBlock(CableKind.MEDIUM, cableProperties(SoundType.COPPER)));
    public static final DeferredBlock<Block> POWER_CABLE = BLOCKS.register("power_cable",
            () -> new PowerCableBlock(CableKind.HEAVY, cableProperties(SoundType.METAL)));
    /**
     * Same HEAVY kind and properties as power_cable; only the sound passed to cableProperties
     * differs.
     */
    public static final DeferredBlock<Block> WRAITH_CORD = BLOCKS.register("wraith_cord",
            () -> new PowerCableBlock(CableKind.HEAVY, cableProperties(SoundType.WART_BLOCK)));

    /**
     * The hub and the control chair use identical inline properties without
     * requiresCorrectToolForDrops, so no tool check applies to their drops; resistance 1200 and
     * PushReaction.BLOCK keep explosions and pistons from removing them.
     */
    public static final DeferredBlock<Block> ZPM_HUB = BLOCKS.register("zpm_hub",
            () -> new ZpmHubBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3.0f, 1200.0f).pushReaction(PushReaction.BLOCK)
                    .sound(SoundType.METAL).noOcclusion()));

    public static final DeferredBlock<Block> CONTROL_CHAIR = BLOCKS.register("control_chair",
            () -> new ControlChairBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3.0f, 1200.0f).pushReaction(PushReaction.BLOCK)
                    .sound(SoundType.METAL).noOcclusion()));

    /**
     * Jumper pads take the properties first and the JumperBattery.Pad second, the reverse of the
     * other typed constructors here. The Earth pads set no light level, while the Lantean pads
     * below emit a constant 7 in every state.
     */
    public static final DeferredBlock<Block> EARTH_JUMPER_PAD = BLOCKS.register("earth_jumper_pad",
            () -> new JumperPadBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN)
                    .strength(5.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL), JumperBattery.Pad.EARTH));

    public static final DeferredBlock<Block> LANTEAN_JUMPER_PAD = BLOCKS.register("lantean_jumper_pad",
            () -> new JumperPadBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .strength(5.0f, 6.0f).requiresCorrectToolForDrops()
                    .lightLevel(state -> 7).sound(SoundType.METAL), JumperBattery.Pad.LANTEAN));

    public static final DeferredBlock<Block> LANTEAN_JUMPER_PAD_SLIM = BLOCKS.register("lantean_jumper_pad_slim",
            () -> new JumperPadBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .strength(5.0f, 6.0f).requiresCorrectToolForDrops()
                    .lightLevel(state -> 7).sound(SoundType.METAL), JumperBattery.Pad.LANTEAN_SLIM));

    /**
     * MK1 pads differ from the plain Earth pads only by their grey map colour and their Pad value;
     * the slim versions follow the same pattern.
     */
    public static final DeferredBlock<Block> EARTH_JUMPER_PAD_MK1 = BLOCKS.register("earth_jumper_pad_mk1",
            () -> new JumperPadBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY)
                    .strength(5.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL),
                    JumperBattery.Pad.EARTH_MK1));

    public static final DeferredBlock<Block> EARTH_JUMPER_PAD_SLIM = BLOCKS.register("earth_jumper_pad_slim",
            () -> new JumperPadBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN)
                    .strength(5.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL),
                    JumperBattery.Pad.EARTH_SLIM));

    public static final DeferredBlock<Block> EARTH_JUMPER_PAD_MK1_SLIM = BLOCKS.register("earth_jumper_pad_mk1_slim",
            () -> new JumperPadBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY)
                    .strength(5.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL),
                    JumperBattery.Pad.EARTH_MK1_SLIM));

    /**
     * Constant light 5 in every state, bone block sounds, and occlusion off so its model does not
     * hide adjacent faces.
     */
    public static final DeferredBlock<Block> WRAITH_DART_CHARGER = BLOCKS.register("wraith_dart_charger",
            () -> new WraithDartChargerBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .strength(5.0f, 6.0f).requiresCorrectToolForDrops().lightLevel(state -> 5)
                    .noOcclusion().sound(SoundType.BONE_BLOCK)));

    /**
     * Plain blocks built from ancientProperties, whose argument is the constant light level: 0 for
     * wall and floor, 10 for lattice, 8 for pillar. The helper sets noLootTable, so mining them
     * yields nothing despite requiresCorrectToolForDrops, and hardness 20 makes them slow to
     * break.
     */
    public static final DeferredBlock<Block> ANCIENT_WALL = BLOCKS.register("ancient_wall",
            () -> new Block(ancientProperties(0)));
    public static final DeferredBlock<Block> ANCIENT_LATTICE = BLOCKS.register("ancient_lattice",
            () -> new Block(ancientProperties(10)));
    public static final DeferredBlock<Block> ANCIENT_PILLAR = BLOCKS.register("ancient_pillar",
            () -> new Block(ancientProperties(8)));
    public static final DeferredBlock<Block> ANCIENT_FLOOR = BLOCKS.register("ancient_floor",
            () -> new Block(ancientProperties(0)));

    /**
     * Light level 15 is the highest block light value, so this block glows at full strength in
     * every state.
     */
    public static final DeferredBlock<Block> ANCIENT_LIGHT = BLOCKS.register("ancient_light",
            () -> new Block(ancientProperties(15)));

    /**
     * Unlike the fixed-level ancient blocks, each state's light level is taken from its
     * AncientLight.GLOW value, so switching to a state with another GLOW changes the emitted
     * light; that property must exist on AncientLightStripBlock or building the states fails.
     * PushReaction.DESTROY makes a piston break the strip instead of moving it.
     */
    public static final DeferredBlock<Block> ANCIENT_LIGHT_STRIP = BLOCKS.register("ancient_light_strip",
            () -> new AncientLightStripBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(1.5f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(AncientLight.GLOW)).noOcclusion()
                    .pushReaction(PushReaction.DESTROY)));

    /**
     * Same properties as the light strip minus the GLOW-driven light, so the casing itself never
     * emits light.
     */
    public static final DeferredBlock<Block> ANCIENT_STRIP_CASING = BLOCKS.register("ancient_strip_casing",
            () -> new AncientStripCasingBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(1.5f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .noOcclusion().pushReaction(PushReaction.DESTROY)));

    /**
     * Light again follows GLOW. Unlike the vanilla StairBlock entries further down, this
     * constructor takes no base block state.
     */
    public static final DeferredBlock<Block> ANCIENT_LIGHT_STAIRS = BLOCKS.register("ancient_light_stairs",
            () -> new AncientLightStairsBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(AncientLight.GLOW))));

    /**
     * Verdigris blocks use the warped-stem map colour and copper sounds; the script band below
     * adds GLOW-driven light on top of the same settings.
     */
    public static final DeferredBlock<Block> VERDIGRIS_PLATE = BLOCKS.register("verdigris_plate",
            () -> new VerdigrisPlateBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WARPED_STEM)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.COPPER)));

    public static final DeferredBlock<Block> ANCIENT_SCRIPT_BAND = BLOCKS.register("ancient_script_band",
            () -> new AncientScriptBandBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WARPED_STEM)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.COPPER)
                    .lightLevel(state -> state.getValue(AncientLight.GLOW))));

    /**
     * Stone pilasters use polished deepslate sounds; the lit variant adds GLOW-driven light and is
     * otherwise identical.
     */
    public static final DeferredBlock<Block> ANCIENT_STONE_PILASTER = BLOCKS.register("ancient_stone_pilaster",
            () -> new AncientPilasterBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.POLISHED_DEEPSLATE)));

    public static final DeferredBlock<Block> ANCIENT_LIT_PILASTER = BLOCKS.register("ancient_lit_pilaster",
            () -> new AncientLitPilasterBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.POLISHED_DEEPSLATE)
                    .lightLevel(state -> state.getValue(AncientLight.GLOW))));

    /**
     * Each slab repeats the colour, strength and sound of its full-block counterpart, and the lit
     * slabs also read GLOW, so a full block and its slab look and mine alike.
     */
    public static final DeferredBlock<Block> VERDIGRIS_PLATE_SLAB = BLOCKS.register("verdigris_plate_slab",
            () -> new VerdigrisPlateSlabBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WARPED_STEM)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.COPPER)));

    public static final DeferredBlock<Block> ANCIENT_SCRIPT_BAND_SLAB = BLOCKS.register("ancient_script_band_slab",
            () -> new AncientScriptBandSlabBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WARPED_STEM)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.COPPER)
                    .lightLevel(state -> state.getValue(AncientLight.GLOW))));

    public static final DeferredBlock<Block> ANCIENT_STONE_PILASTER_SLAB = BLOCKS.register("ancient_stone_pilaster_slab",
            () -> new AncientPilasterSlabBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.POLISHED_DEEPSLATE)));

    public static final DeferredBlock<Block> ANCIENT_LIT_PILASTER_SLAB = BLOCKS.register("ancient_lit_pilaster_slab",
            () -> new AncientLitPilasterSlabBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.POLISHED_DEEPSLATE)
                    .lightLevel(state -> state.getValue(AncientLight.GLOW))));

    /**
     * Unlike the ancientProperties blocks, these two set no noLootTable, so their drops come from
     * their loot tables and need the correct tool.
     */
    public static final DeferredBlock<Block> POLISHED_ANCIENT_STONE = BLOCKS.register("polished_ancient_stone",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)));
    public static final DeferredBlock<Block> RAW_LANTEAN_STONE = BLOCKS.register("raw_lantean_stone",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE)));

    /**
     * The base state is vanilla polished deepslate rather than the polished ancient stone above,
     * so the behaviour StairBlock delegates to its base comes from that vanilla block.
     */
    public static final DeferredBlock<Block> POLISHED_ANCIENT_STONE_STAIRS = BLOCKS.register("polished_ancient_stone_stairs",
            () -> new StairBlock(Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
                            .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)));

    /**
     * Built with exactly the same base state and properties as polished_ancient_stone_stairs; only
     * the registry name differs.
     */
    public static final DeferredBlock<Block> ANCIENT_STONE_STAIRS = BLOCKS.register("ancient_stone_stairs",
            () -> new StairBlock(Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
                            .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)));

    /**
     * A vanilla SlabBlock with the polished ancient stone properties, so it gets the standard top,
     * bottom and double slab states.
     */
    public static final DeferredBlock<Block> POLISHED_ANCIENT_STONE_SLAB = BLOCKS.register("polished_ancient_stone_slab",
            () -> new SlabBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)));

    /**
     * Light follows the GLOW value of the slab's state through AncientLightSlabBlock.
     */
    public static final DeferredBlock<Block> ANCIENT_LIGHT_SLAB = BLOCKS.register("ancient_light_slab",
            () -> new AncientLightSlabBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(AncientLight.GLOW))));

    /**
     * Same class and properties as ancient_light_slab; the registry name is the only difference.
     */
    public static final DeferredBlock<Block> ANCIENT_BAY_SLAB = BLOCKS.register("ancient_bay_slab",
            () -> new AncientLightSlabBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(AncientLight.GLOW))));

    /**
     * Typed as DeferredBlock<DroneLaunchPadBlock> so get() returns the concrete class without a
     * cast. ancientProperties(7) returns a new object, so the pushReaction and noOcclusion added
     * here stay with this pad, which also keeps the helper's noLootTable and constant light 7.
     */
    public static final DeferredBlock<DroneLaunchPadBlock> ANCIENT_DRONE_PAD = BLOCKS.register("ancient_drone_pad",
            () -> new DroneLaunchPadBlock(ancientProperties(7)
                    .pushReaction(PushReaction.BLOCK).noOcclusion()));

    /**
     * Typed to DroneRackBlock like the drone pad; noLootTable means breaking the rack drops
     * nothing even though it requires the correct tool.
     */
    public static final DeferredBlock<DroneRackBlock> DRONE_RACK = BLOCKS.register("drone_rack",
            () -> new DroneRackBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3.0f, 6.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL).noLootTable().noOcclusion()));

    /**
     * Constant light 14 in every state; lantern sounds, and a piston breaks the brazier instead of
     * pushing it.
     */
    public static final DeferredBlock<Block> BRAZIER = BLOCKS.register("brazier",
            () -> new BrazierBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.LANTERN)
                    .lightLevel(state -> 14).noOcclusion().pushReaction(PushReaction.DESTROY)));

    /**
     * Strength -1 makes the shield impossible to mine in survival and resistance 3600000 keeps
     * explosions from destroying it, the values vanilla uses for bedrock. isValidSpawn returning
     * false stops mobs spawning on it; the other predicates stop it conducting redstone,
     * suffocating entities or blocking the view.
     */
    public static final DeferredBlock<Block> GATE_SHIELD = BLOCKS.register("gate_shield",
            () -> new GateShieldBlock(BlockBehaviour.Properties.of().strength(-1.0f, 3600000.0f)
                    .noLootTable().noOcclusion().isValidSpawn((state, level, pos, type) -> false)
                    .isRedstoneConductor((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * Property set identical to the gate shield's; only the block class differs.
     */
    public static final DeferredBlock<Block> GATE_IRIS = BLOCKS.register("gate_iris",
            () -> new GateIrisBlock(BlockBehaviour.Properties.of().strength(-1.0f, 3600000.0f)
                    .noLootTable().noOcclusion().isValidSpawn((state, level, pos, type) -> false)
                    .isRedstoneConductor((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * forceSolidOn marks the console's states as solid although occlusion is off; resistance 60
     * and PushReaction.BLOCK keep it in place against explosions and pistons.
     */
    public static final DeferredBlock<Block> ATLANTIS_CONSOLE = BLOCKS.register("atlantis_console",
            () -> new AtlantisConsoleBlock(BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_BROWN)
                    .strength(3.0f, 60.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(state -> 7).noOcclusion().forceSolidOn()
                    .pushReaction(PushReaction.BLOCK)));

    // Shared properties of the Atlantis doors; only the map colour differs.
    private static BlockBehaviour.Properties doorProperties(MapColor mapColor) {
        // A new Properties per call, so the two doors never share one mutable instance.
        // forceSolidOn counts the door as solid while the false predicates spare an entity inside
        // it from suffocation and view blocking.
        return BlockBehaviour.Properties.of().mapColor(mapColor)
                .strength(3.0f, 6.0f).sound(SoundType.COPPER).noOcclusion()
                .forceSolidOn().isSuffocating((state, level, pos) -> false)
                .isViewBlocking((state, level, pos) -> false)
                .pushReaction(PushReaction.BLOCK);
    }

    /**
     * The two doors share AtlantisDoorBlock and differ only in map colour: warped stem here,
     * terracotta brown for the bronze door.
     */
    public static final DeferredBlock<Block> ATLANTIS_DOOR = BLOCKS.register("atlantis_door",
            () -> new AtlantisDoorBlock(doorProperties(MapColor.WARPED_STEM)));

    public static final DeferredBlock<Block> BRONZE_ATLANTIS_DOOR = BLOCKS.register("bronze_atlantis_door",
            () -> new AtlantisDoorBlock(doorProperties(MapColor.TERRACOTTA_BROWN)));

    /**
     * noCollission lets entities pass through the panel, and PushReaction.DESTROY breaks it when a
     * piston pushes it; no tool is required for drops.
     */
    public static final DeferredBlock<Block> ATLANTIS_DOOR_PANEL = BLOCKS.register("atlantis_door_panel",
            () -> new AtlantisDoorPanelBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_BROWN).strength(1.5f, 6.0f)
                    .sound(SoundType.COPPER).noOcclusion().noCollission()
                    .pushReaction(PushReaction.DESTROY)));

    /**
     * strength(1.5f) sets hardness and resistance both to 1.5; wood sounds and no occlusion.
     */
    public static final DeferredBlock<Block> BEAM_END = BLOCKS.register("beam_end",
            () -> new BeamEndBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
                    .strength(1.5f).sound(SoundType.WOOD).noOcclusion()));

    /**
     * Each awning is registered through awning(), which passes the name straight through as the
     * registry path and only varies the map colour.
     */
    public static final DeferredBlock<Block> WHITE_AWNING = awning("white_awning", MapColor.SNOW);
    public static final DeferredBlock<Block> RED_AWNING = awning("red_awning", MapColor.COLOR_RED);
    public static final DeferredBlock<Block> BROWN_AWNING = awning("brown_awning", MapColor.COLOR_BROWN);

    /**
     * Spelt out inline, but matches mapRoom() and brotherhood() setting for setting: sand colour,
     * unbreakable, no loot, stone sound, immovable.
     */
    public static final DeferredBlock<Block> CARTOUCHE = BLOCKS.register("cartouche",
            () -> new CartoucheBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND)
                    .strength(-1.0f, 3600000.0f).noLootTable().sound(SoundType.STONE)
                    .pushReaction(PushReaction.BLOCK)));

    // Shared properties of the Athos cave blocks: unbreakable and without loot.
    private static BlockBehaviour.Properties athosCaves(MapColor mapColor) {
        // Each call builds a fresh instance, so the quartz and stone colours chosen below stay
        // with their own blocks.
        return BlockBehaviour.Properties.of().mapColor(mapColor)
                .strength(-1.0f, 3600000.0f).noLootTable()
                .sound(SoundType.STONE).pushReaction(PushReaction.BLOCK);
    }

    /**
     * Only Athos block with its own class and the quartz map colour.
     */
    public static final DeferredBlock<Block> ATHOS_CARVING = BLOCKS.register("athos_carving",
            () -> new AthosCarvingBlock(athosCaves(MapColor.QUARTZ)));

    /**
     * Relief and glyphs share AthosMarkedStoneBlock and identical properties; only their registry
     * names differ.
     */
    public static final DeferredBlock<Block> ATHOS_RELIEF = BLOCKS.register("athos_relief",
            () -> new AthosMarkedStoneBlock(athosCaves(MapColor.STONE)));

    public static final DeferredBlock<Block> ATHOS_GLYPHS = BLOCKS.register("athos_glyphs",
            () -> new AthosMarkedStoneBlock(athosCaves(MapColor.STONE)));

    /**
     * Shared map room settings: sand colour, unbreakable, no loot, stone sound and immovable by
     * pistons; a new object is returned for each block.
     */
    private static BlockBehaviour.Properties mapRoom() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.SAND)
                .strength(-1.0f, 3600000.0f).noLootTable().sound(SoundType.STONE)
                .pushReaction(PushReaction.BLOCK);
    }

    public static final DeferredBlock<Block> MAP_ROOM_PANEL = BLOCKS.register("map_room_panel",
            () -> new MapRoomPanelBlock(mapRoom()));

    public static final DeferredBlock<Block> MAP_ROOM_HUB = BLOCKS.register("map_room_hub",
            () -> new MapRoomHubBlock(mapRoom()));

    /**
     * Frieze and Lintel are nested classes of MapRoomCarvingBlock, both built on the shared map
     * room settings.
     */
    public static final DeferredBlock<Block> MAP_ROOM_FRIEZE = BLOCKS.register("map_room_frieze",
            () -> new MapRoomCarvingBlock.Frieze(mapRoom()));

    public static final DeferredBlock<Block> MAP_ROOM_LINTEL = BLOCKS.register("map_room_lintel",
            () -> new MapRoomCarvingBlock.Lintel(mapRoom()));

    public static final DeferredBlock<Block> MAP_ROOM_SKY = BLOCKS.register("map_room_sky",
            () -> new MapRoomSkyBlock(mapRoom()));

    /**
     * chamberColumn turns on dynamicShape and turns off occlusion, suffocation and view blocking,
     * so the wall's collision outline may change between queries without hiding nearby faces.
     */
    public static final DeferredBlock<Block> HELIOPOLIS_WALL = BLOCKS.register("heliopolis_wall",
            () -> new HeliopolisWallBlock(chamberColumn(MapColor.COLOR_BLACK)));

    /**
     * Unbreakable black stone with no loot and deepslate sounds; the stairs below use it as their
     * base state.
     */
    public static final DeferredBlock<Block> HELIOPOLIS_STONE = BLOCKS.register("heliopolis_stone",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .strength(-1.0f, 3600000.0f).noLootTable().sound(SoundType.DEEPSLATE)
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * HELIOPOLIS_STONE.get() runs only when this supplier runs, and it resolves because the stone
     * was registered earlier on the same register; moving this field above the stone would make
     * that call fail during registration.
     */
    public static final DeferredBlock<Block> HELIOPOLIS_STAIRS = BLOCKS.register("heliopolis_stairs",
            () -> new StairBlock(HELIOPOLIS_STONE.get().defaultBlockState(),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                            .strength(-1.0f, 3600000.0f).noLootTable().sound(SoundType.DEEPSLATE)
                            .pushReaction(PushReaction.BLOCK)));

    /**
     * Same flags as chamberColumn, including dynamicShape, but written inline with the stone map
     * colour instead of a colour argument.
     */
    public static final DeferredBlock<Block> HELIOPOLIS_DAIS = BLOCKS.register("heliopolis_dais",
            () -> new HeliopolisDaisBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(-1.0f, 3600000.0f).noLootTable().noOcclusion()
                    .dynamicShape().isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false).sound(SoundType.STONE)
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * Both stelae are typed to their concrete classes and share stela(): grey, unbreakable, no
     * loot, deepslate sounds.
     */
    public static final DeferredBlock<StelaBlock> STELA = BLOCKS.register("stela",
            () -> new StelaBlock(stela()));

    public static final DeferredBlock<WideStelaBlock> WIDE_STELA = BLOCKS.register("wide_stela",
            () -> new WideStelaBlock(stela()));

    /**
     * Uses generatorProperties, so the adapter mines like the generators: hardness 3.0, resistance
     * 30, correct tool required.
     */
    public static final DeferredBlock<Block> ZPM_ADAPTER = BLOCKS.register("zpm_adapter",
            () -> new ZpmAdapterBlock(generatorProperties()));

    // Shared properties of the Brotherhood blocks: unbreakable, sand-coloured, without loot.
    private static BlockBehaviour.Properties brotherhood() {
        // Every call returns a new object, so call sites below can chain their own overrides;
        // brotherhood().mapColor(MapColor.STONE) replaces the sand colour for that one block only.
        return BlockBehaviour.Properties.of().mapColor(MapColor.SAND)
                .strength(-1.0f, 3600000.0f).noLootTable().sound(SoundType.STONE)
                .pushReaction(PushReaction.BLOCK);
    }

    /**
     * Shaped Brotherhood pieces such as this pedestal add noOcclusion so their models do not cull
     * neighbouring faces.
     */
    public static final DeferredBlock<Block> BROTHERHOOD_PEDESTAL = BLOCKS.register(
            "brotherhood_pedestal", () -> new BrotherhoodPedestalBlock(brotherhood().noOcclusion()));

    /**
     * Tomb blocks are plain Blocks that only swap the map colour to stone; they keep the
     * unbreakable, loot-free settings.
     */
    public static final DeferredBlock<Block> BROTHERHOOD_TOMB_STONE = BLOCKS.register(
            "brotherhood_tomb_stone", () -> new Block(brotherhood().mapColor(MapColor.STONE)));

    public static final DeferredBlock<Block> BROTHERHOOD_TOMB_ANDESITE = BLOCKS.register(
            "brotherhood_tomb_andesite", () -> new Block(brotherhood().mapColor(MapColor.STONE)));

    /**
     * Tuff variant additionally overrides the stone sound with tuff sounds.
     */
    public static final DeferredBlock<Block> BROTHERHOOD_TOMB_TUFF = BLOCKS.register(
            "brotherhood_tomb_tuff", () -> new Block(brotherhood().mapColor(MapColor.STONE)
                    .sound(SoundType.TUFF)));

    public static final DeferredBlock<Block> BROTHERHOOD_TOMB_COBBLESTONE = BLOCKS.register(
            "brotherhood_tomb_cobblestone", () -> new Block(brotherhood().mapColor(MapColor.STONE)));
    public static final DeferredBlock<Block> BROTHERHOOD_TOMB_MOSSY_COBBLESTONE = BLOCKS.register(
            "brotherhood_tomb_mossy_cobblestone", () -> new Block(brotherhood().mapColor(MapColor.STONE)));
    public static final DeferredBlock<Block> BROTHERHOOD_TOMB_STONE_BRICKS = BLOCKS.register(
            "brotherhood_tomb_stone_bricks", () -> new Block(brotherhood().mapColor(MapColor.STONE)));
    public static final DeferredBlock<Block> BROTHERHOOD_TOMB_MOSSY_STONE_BRICKS = BLOCKS.register(
            "brotherhood_tomb_mossy_stone_bricks", () -> new Block(brotherhood().mapColor(MapColor.STONE)));
    public static final DeferredBlock<Block> BROTHERHOOD_TOMB_CRACKED_STONE_BRICKS = BLOCKS.register(
            "brotherhood_tomb_cracked_stone_bricks", () -> new Block(brotherhood().mapColor(MapColor.STONE)));
    /**
     * Vanilla SlabBlock on the same unbreakable settings, so it still has the standard slab
     * states.
     */
    public static final DeferredBlock<Block> BROTHERHOOD_TOMB_SLAB = BLOCKS.register(
            "brotherhood_tomb_slab", () -> new SlabBlock(brotherhood().mapColor(MapColor.STONE)));

    public static final DeferredBlock<Block> BROTHERHOOD_TOMB_DOOR = BLOCKS.register(
            "brotherhood_tomb_door",
            () -> new BrotherhoodTombDoorBlock(brotherhood().mapColor(MapColor.STONE).noOcclusion()));

    public static final DeferredBlock<Block> BROTHERHOOD_GRAVE = BLOCKS.register("brotherhood_grave",
            () -> new BrotherhoodGraveBlock(brotherhood().mapColor(MapColor.STONE).noOcclusion()));

    public static final DeferredBlock<Block> BROTHERHOOD_TABLET = BLOCKS.register("brotherhood_tablet",
            () -> new BrotherhoodTabletBlock(brotherhood()));

    public static final DeferredBlock<Block> BROTHERHOOD_COVER_STONE = BLOCKS.register(
            "brotherhood_cover_stone",
            () -> new BrotherhoodCoverStoneBlock(brotherhood().noOcclusion()));

    /**
     * No collision lets entities walk through the bowl; it emits a constant light 12 and plays
     * lantern sounds.
     */
    public static final DeferredBlock<Block> BROTHERHOOD_CANDLE_BOWL = BLOCKS.register(
            "brotherhood_candle_bowl", () -> new BrotherhoodCandleBowlBlock(brotherhood()
                    .noOcclusion().noCollission().sound(SoundType.LANTERN)
                    .lightLevel(state -> 12)));

    public static final DeferredBlock<Block> BROTHERHOOD_LEDGE = BLOCKS.register(
            "brotherhood_ledge", () -> new BrotherhoodLedgeBlock(brotherhood().noOcclusion()));

    public static final DeferredBlock<Block> BROTHERHOOD_PEDESTAL_SIDE = BLOCKS.register(
            "brotherhood_pedestal_side",
            () -> new BrotherhoodPedestalSideBlock(brotherhood().noOcclusion()));

    public static final DeferredBlock<Block> BROTHERHOOD_MANDALA = BLOCKS.register(
            "brotherhood_mandala",
            () -> new BrotherhoodMandalaBlock(brotherhood().noOcclusion()));

    /**
     * Panels and bricks below are plain Blocks differing only in name, with the stone map colour.
     */
    public static final DeferredBlock<Block> BROTHERHOOD_PANEL = BLOCKS.register("brotherhood_panel",
            () -> new Block(brotherhood().mapColor(MapColor.STONE)));

    public static final DeferredBlock<Block> BROTHERHOOD_PANEL_CORNER = BLOCKS.register(
            "brotherhood_panel_corner", () -> new Block(brotherhood().mapColor(MapColor.STONE)));

    public static final DeferredBlock<Block> BROTHERHOOD_STONE_BRICKS = BLOCKS.register(
            "brotherhood_stone_bricks", () -> new Block(brotherhood().mapColor(MapColor.STONE)));
    public static final DeferredBlock<Block> BROTHERHOOD_MOSSY_STONE_BRICKS = BLOCKS.register(
            "brotherhood_mossy_stone_bricks", () -> new Block(brotherhood().mapColor(MapColor.STONE)));
    public static final DeferredBlock<Block> BROTHERHOOD_CRACKED_STONE_BRICKS = BLOCKS.register(
            "brotherhood_cracked_stone_bricks", () -> new Block(brotherhood().mapColor(MapColor.STONE)));
    public static final DeferredBlock<Block> BROTHERHOOD_STONE = BLOCKS.register(
            "brotherhood_stone", () -> new Block(brotherhood().mapColor(MapColor.STONE)));
    /**
     * The three dirt variants switch to the dirt map colour; the plain and coarse dirt use gravel
     * sounds, the rooted dirt its own sound.
     */
    public static final DeferredBlock<Block> BROTHERHOOD_DIRT = BLOCKS.register(
            "brotherhood_dirt", () -> new Block(brotherhood().mapColor(MapColor.DIRT)
                    .sound(SoundType.GRAVEL)));
    public static final DeferredBlock<Block> BROTHERHOOD_COARSE_DIRT = BLOCKS.register(
            "brotherhood_coarse_dirt", () -> new Block(brotherhood().mapColor(MapColor.DIRT)
                    .sound(SoundType.GRAVEL)));
    public static final DeferredBlock<Block> BROTHERHOOD_ROOTED_DIRT = BLOCKS.register(
            "brotherhood_rooted_dirt", () -> new Block(brotherhood().mapColor(MapColor.DIRT)
                    .sound(SoundType.ROOTED_DIRT)));

    public static final DeferredBlock<Block> BROTHERHOOD_MURAL = BLOCKS.register("brotherhood_mural",
            () -> new BrotherhoodMuralBlock(brotherhood().noOcclusion()));

    /** Gives off light only while powered. */
    public static final DeferredBlock<Block> ZPM_HUB_BASE = BLOCKS.register("zpm_hub_base",
            () -> new ZpmHubBaseBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(3.0f, 1200.0f).pushReaction(PushReaction.BLOCK)
                    .sound(SoundType.METAL).lightLevel(state ->
                            state.getValue(ZpmHubBaseBlock.POWERED) ? 3 : 0)));

    /**
     * Ores start from a full copy of a vanilla ore's properties; naquadah keeps the copy
     * unchanged, so it mines exactly like iron ore or deepslate iron ore.
     */
    public static final DeferredBlock<Block> NAQUADAH_ORE = BLOCKS.register("naquadah_ore",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_ORE)));
    public static final DeferredBlock<Block> DEEPSLATE_NAQUADAH_ORE = BLOCKS.register("deepslate_naquadah_ore",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE_IRON_ORE)));
    /**
     * Strength called after ofFullCopy replaces the copied values: hardness 4.5 and resistance 3.0
     * here, 6.0 and 3.0 for the deepslate variant.
     */
    public static final DeferredBlock<Block> TITANIUM_ORE = BLOCKS.register("titanium_ore",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_ORE).strength(4.5f, 3.0f)));
    public static final DeferredBlock<Block> DEEPSLATE_TITANIUM_ORE = BLOCKS.register("deepslate_titanium_ore",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE_IRON_ORE).strength(6.0f, 3.0f)));
    /**
     * Stone trinium ore copies iron ore with the same 4.5 and 3.0 override as titanium ore.
     */
    public static final DeferredBlock<Block> STONE_TRINIUM_ORE = BLOCKS.register("stone_trinium_ore",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_ORE).strength(4.5f, 3.0f)));
    /**
     * Copies end stone, then sets hardness 4.5 and resistance 9.0 and requires the correct tool
     * for drops.
     */
    public static final DeferredBlock<Block> TRINIUM_ORE = BLOCKS.register("trinium_ore",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.END_STONE)
                    .strength(4.5f, 9.0f).requiresCorrectToolForDrops()));
    /**
     * Copies deepslate diamond ore and adds a constant light level 3 in every state; the
     * blackstone naquadria ore below does the same.
     */
    public static final DeferredBlock<Block> DEEPSLATE_NAQUADRIA_ORE = BLOCKS.register("deepslate_naquadria_ore",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE_DIAMOND_ORE)
                    .lightLevel(state -> 3)));
    /**
     * Despite the name, copies deepslate iron ore, so it shares that ore's sound and strength.
     */
    public static final DeferredBlock<Block> BLACKSTONE_NAQUADAH_ORE = BLOCKS.register("blackstone_naquadah_ore",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE_IRON_ORE)));
    public static final DeferredBlock<Block> BLACKSTONE_NAQUADRIA_ORE = BLOCKS.register("blackstone_naquadria_ore",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE_DIAMOND_ORE)
                    .lightLevel(state -> 3)));

    /**
     * Raw blocks copy the raw iron block's properties unchanged.
     */
    public static final DeferredBlock<Block> RAW_NAQUADAH_BLOCK = BLOCKS.register("raw_naquadah_block",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.RAW_IRON_BLOCK)));
    public static final DeferredBlock<Block> RAW_TRINIUM_BLOCK = BLOCKS.register("raw_trinium_block",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.RAW_IRON_BLOCK)));
    public static final DeferredBlock<Block> RAW_TITANIUM_BLOCK = BLOCKS.register("raw_titanium_block",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.RAW_IRON_BLOCK)));

    /**
     * Refined storage blocks copy the iron block's properties unchanged.
     */
    public static final DeferredBlock<Block> NAQUADAH_BLOCK = BLOCKS.register("naquadah_block",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)));
    public static final DeferredBlock<Block> TRINIUM_BLOCK = BLOCKS.register("trinium_block",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)));
    public static final DeferredBlock<Block> TITANIUM_BLOCK = BLOCKS.register("titanium_block",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)));

    // --- Property helpers -----------------------------------------------------

    private static BlockBehaviour.Properties cableProperties(SoundType sound) {
        // Starts from a full copy of the iron block, then replaces strength with 1.0 and 6.0 and
        // the sound with the caller's choice.
        return BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                .strength(1.0f, 6.0f).sound(sound).noOcclusion();
    }

    /**
     * Iron block copy raised to hardness 4.0 and resistance 1200, with correct tool required and
     * pistons blocked.
     */
    private static BlockBehaviour.Properties controllerProperties() {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                .strength(4.0f, 1200.0f).requiresCorrectToolForDrops()
                .sound(SoundType.METAL).pushReaction(PushReaction.BLOCK);
    }

    /**
     * Iron block copy with hardness 3.0, resistance 60 and occlusion off; pistons cannot move the
     * DHD.
     */
    private static BlockBehaviour.Properties dhdProperties() {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                .strength(3.0f, 60.0f).requiresCorrectToolForDrops()
                .sound(SoundType.METAL).noOcclusion()
                .pushReaction(PushReaction.BLOCK);
    }

    /**
     * Starts from empty properties rather than an iron block copy, so nothing but what is set here
     * applies.
     */
    private static BlockBehaviour.Properties frameProperties() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.WOOD)
                .strength(1.0f).sound(SoundType.WOOD)
                .noOcclusion().pushReaction(PushReaction.BLOCK);
    }

    /**
     * dynamicShape stops the game treating the shape as fixed per state, and forceSolidOn keeps
     * the part counted as solid although it does not occlude.
     */
    private static BlockBehaviour.Properties partProperties() {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                .strength(4.0f, 1200.0f).requiresCorrectToolForDrops()
                .sound(SoundType.METAL).noOcclusion().dynamicShape()
                .forceSolidOn().pushReaction(PushReaction.BLOCK);
    }

    // The output part gets its own block class; every other part is a plain reactor block.
    private static DeferredBlock<Block> reactor(String path, ReactorLayout.Part part) {
        // Only the name is built now; properties and block are created inside the supplier, so
        // nothing is constructed before registration runs.
        return BLOCKS.register("naquadah_reactor_" + path, () -> {
            // Generator properties with strength raised to 5.0 and 30. The sound depends on the
            // part: GLASS gets glass sounds, every other part metal.
            BlockBehaviour.Properties props = generatorProperties()
                    .strength(5.0f, 30.0f)
                    .sound(part == ReactorLayout.Part.GLASS ? SoundType.GLASS : SoundType.METAL)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)
                    .isRedstoneConductor((state, level, pos) -> false);
            // OUTPUT gets its dedicated class, which is not given the part value; every other part
            // passes the part into NaquadahReactorBlock.
            return part == ReactorLayout.Part.OUTPUT
                    ? new NaquadahReactorOutputBlock(props)
                    : new NaquadahReactorBlock(part, props);
        });
    }

    /**
     * Shared by both generator marks, the connector, the refinery, the ZPM adapter and the reactor
     * parts, which override only strength and sound.
     */
    private static BlockBehaviour.Properties generatorProperties() {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                .strength(3.0f, 30.0f).requiresCorrectToolForDrops()
                .sound(SoundType.METAL).noOcclusion();
    }

    /**
     * The lambda captures the argument, so every state of the block emits that constant level;
     * ancientProperties(10) gives a lattice lit at 10 whatever its state.
     */
    private static BlockBehaviour.Properties ancientProperties(int lightLevel) {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                .strength(20.0f, 1200.0f).requiresCorrectToolForDrops()
                .sound(SoundType.METAL).lightLevel(state -> lightLevel)
                .noLootTable();
    }

    /**
     * strength(0.1f) sets hardness and resistance both to 0.1, so awnings break almost instantly,
     * and ignitedByLava lets nearby lava set them alight.
     */
    private static DeferredBlock<Block> awning(String path, MapColor color) {
        return BLOCKS.register(path, () -> new AwningBlock(BlockBehaviour.Properties.of()
                .mapColor(color).strength(0.1f).sound(SoundType.WOOL).ignitedByLava()
                .noOcclusion()));
    }

    /**
     * Used only for the Heliopolis wall in this class; the colour argument is its one variable
     * setting.
     */
    private static BlockBehaviour.Properties chamberColumn(MapColor color) {
        return BlockBehaviour.Properties.of().mapColor(color)
                .strength(-1.0f, 3600000.0f).noLootTable().noOcclusion()
                .dynamicShape().isSuffocating((state, level, pos) -> false)
                .isViewBlocking((state, level, pos) -> false)
                .sound(SoundType.STONE).pushReaction(PushReaction.BLOCK);
    }

    /**
     * A new object per call, so the two stela blocks never share one Properties instance.
     */
    private static BlockBehaviour.Properties stela() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY)
                .strength(-1.0f, 3600000.0f).noLootTable().noOcclusion()
                .sound(SoundType.DEEPSLATE).pushReaction(PushReaction.BLOCK);
    }

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private LanteaBlocks() {
    }
}
