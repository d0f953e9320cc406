/*
 * Declares the mod's block entity types through one deferred register. Each holder's supplier runs
 * only when the block entity registry is filled, which comes after blocks are registered, so the
 * LanteaBlocks lookups inside the lambdas resolve then rather than at class load. Each type pairs
 * a constructor taking a position and a block state with the blocks allowed to host it. Several
 * types are shared by variant blocks, so one block entity class serves them all. Saved chunks
 * store each entry's registry name to recreate the block entity, so renaming an entry leaves
 * existing saved data without a matching type.
 */
package io.github.branelia.lantea.registry;

import io.github.branelia.lantea.blockentity.AtlantisDoorBlockEntity;
import io.github.branelia.lantea.blockentity.BrotherhoodCoverStoneBlockEntity;
import io.github.branelia.lantea.blockentity.BrotherhoodMuralBlockEntity;
import io.github.branelia.lantea.blockentity.BrotherhoodPedestalBlockEntity;
import io.github.branelia.lantea.blockentity.BrotherhoodTabletBlockEntity;
import io.github.branelia.lantea.blockentity.BrotherhoodZpmPlateBlockEntity;
import io.github.branelia.lantea.blockentity.ControlChairBlockEntity;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.blockentity.DroneLaunchPadBlockEntity;
import io.github.branelia.lantea.blockentity.GateFrameBlockEntity;
import io.github.branelia.lantea.blockentity.HeliopolisDeviceBlockEntity;
import io.github.branelia.lantea.blockentity.HeliopolisWritingBlockEntity;
import io.github.branelia.lantea.blockentity.JumperPadBlockEntity;
import io.github.branelia.lantea.blockentity.MapRoomRecordBlockEntity;
import io.github.branelia.lantea.blockentity.NaquadahGeneratorBlockEntity;
import io.github.branelia.lantea.blockentity.NaquadahGeneratorConnectorBlockEntity;
import io.github.branelia.lantea.blockentity.NaquadahReactorControllerBlockEntity;
import io.github.branelia.lantea.blockentity.NaquadahReactorOutputBlockEntity;
import io.github.branelia.lantea.blockentity.NaquadahRefineryBlockEntity;
import io.github.branelia.lantea.blockentity.PowerCableBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.blockentity.StargatePartBlockEntity;
import io.github.branelia.lantea.blockentity.WraithDartChargerBlockEntity;
import io.github.branelia.lantea.blockentity.ZpmAdapterBlockEntity;
import io.github.branelia.lantea.blockentity.ZpmHubBaseBlockEntity;
import io.github.branelia.lantea.blockentity.ZpmHubBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LanteaBlockEntities {

    /**
     * This register must be attached to the mod event bus before any holder below is read, because
     * calling get on a holder that was never bound fails.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "lantea");

    /**
     * The standard and Pegasus cage blocks share one type, so code checking for GATE_FRAME matches
     * either block. build(null) supplies no data-fixer type, which is usual for mod block
     * entities.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GateFrameBlockEntity>> GATE_FRAME =
            BLOCK_ENTITIES.register("gate_frame", () -> BlockEntityType.Builder
                    .of(GateFrameBlockEntity::new,
                            LanteaBlocks.GATE_FRAME_CAGE.get(),
                            LanteaBlocks.PEGASUS_GATE_FRAME_CAGE.get())
                    .build(null));

    /**
     * Shared by the standard and Pegasus controller blocks. The block lookups stay inside the
     * supplier because the block holders are not bound until block registration has run.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StargateControllerBlockEntity>> STARGATE_CONTROLLER =
            BLOCK_ENTITIES.register("stargate_controller", () -> BlockEntityType.Builder
                    .of(StargateControllerBlockEntity::new,
                            LanteaBlocks.STARGATE_CONTROLLER.get(),
                            LanteaBlocks.PEGASUS_STARGATE_CONTROLLER.get())
                    .build(null));

    /**
     * Three blocks, including the Atlantis console, host the same DhdBlockEntity type, so telling
     * them apart needs the block state rather than the type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DhdBlockEntity>> DHD =
            BLOCK_ENTITIES.register("dhd", () -> BlockEntityType.Builder
                    .of(DhdBlockEntity::new,
                            LanteaBlocks.DHD.get(),
                            LanteaBlocks.PEGASUS_DHD.get(),
                            LanteaBlocks.ATLANTIS_CONSOLE.get())
                    .build(null));

    /**
     * Rings and chevrons of both gate styles use one part type. The type's isValid check accepts
     * only the four blocks listed here, so any other block would be rejected as a host.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StargatePartBlockEntity>> STARGATE_PART =
            BLOCK_ENTITIES.register("stargate_part", () -> BlockEntityType.Builder
                    .of(StargatePartBlockEntity::new,
                            LanteaBlocks.STARGATE_RING.get(),
                            LanteaBlocks.STARGATE_CHEVRON.get(),
                            LanteaBlocks.PEGASUS_STARGATE_RING.get(),
                            LanteaBlocks.PEGASUS_STARGATE_CHEVRON.get())
                    .build(null));

    /**
     * The MK1 and MK2 generators share this type, so the type alone does not tell the two tiers
     * apart.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NaquadahGeneratorBlockEntity>> NAQUADAH_GENERATOR =
            BLOCK_ENTITIES.register("naquadah_generator", () -> BlockEntityType.Builder
                    .of(NaquadahGeneratorBlockEntity::new,
                            LanteaBlocks.NAQUADAH_GENERATOR_MK1.get(),
                            LanteaBlocks.NAQUADAH_GENERATOR_MK2.get())
                    .build(null));
    /**
     * A type built with a single block, as here, is valid only for that block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NaquadahRefineryBlockEntity>> NAQUADAH_REFINERY =
            BLOCK_ENTITIES.register("naquadah_refinery", () -> BlockEntityType.Builder
                    .of(NaquadahRefineryBlockEntity::new,
                            LanteaBlocks.NAQUADAH_REFINERY.get()).build(null));
    /**
     * The reactor controller and the reactor output below are separate types, each tied to its own
     * block, so code that reaches from one to the other has to check each type on its own.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NaquadahReactorControllerBlockEntity>> NAQUADAH_REACTOR_CONTROLLER =
            BLOCK_ENTITIES.register("naquadah_reactor_controller", () -> BlockEntityType.Builder
                    .of(NaquadahReactorControllerBlockEntity::new,
                            LanteaBlocks.NAQUADAH_REACTOR_CONTROLLER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NaquadahReactorOutputBlockEntity>> NAQUADAH_REACTOR_OUTPUT =
            BLOCK_ENTITIES.register("naquadah_reactor_output", () -> BlockEntityType.Builder
                    .of(NaquadahReactorOutputBlockEntity::new,
                            LanteaBlocks.NAQUADAH_REACTOR_OUTPUT.get()).build(null));
    /**
     * The name naquadah_generator_connector is what saved chunks record for this block entity, so
     * it must stay stable once worlds exist.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NaquadahGeneratorConnectorBlockEntity>> NAQUADAH_GENERATOR_CONNECTOR =
            BLOCK_ENTITIES.register("naquadah_generator_connector", () -> BlockEntityType.Builder
                    .of(NaquadahGeneratorConnectorBlockEntity::new,
                            LanteaBlocks.NAQUADAH_GENERATOR_CONNECTOR.get()).build(null));
    /**
     * The copper, heavy copper, plain and wraith cord cable blocks all share one
     * PowerCableBlockEntity type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PowerCableBlockEntity>> POWER_CABLE =
            BLOCK_ENTITIES.register("power_cable", () -> BlockEntityType.Builder
                    .of(PowerCableBlockEntity::new,
                            LanteaBlocks.COPPER_POWER_CABLE.get(),
                            LanteaBlocks.HEAVY_COPPER_POWER_CABLE.get(),
                            LanteaBlocks.POWER_CABLE.get(),
                            LanteaBlocks.WRAITH_CORD.get())
                    .build(null));
    /**
     * The chair, the ZPM hub, the hub base and the adapter each get a dedicated type bound to
     * exactly one block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ControlChairBlockEntity>> CONTROL_CHAIR =
            BLOCK_ENTITIES.register("control_chair", () -> BlockEntityType.Builder
                    .of(ControlChairBlockEntity::new, LanteaBlocks.CONTROL_CHAIR.get())
                    .build(null));

    /**
     * The hub and its base are distinct types, each valid only on its own block, so a lookup
     * expecting one will not match the other even at adjacent positions.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ZpmHubBlockEntity>> ZPM_HUB =
            BLOCK_ENTITIES.register("zpm_hub", () -> BlockEntityType.Builder
                    .of(ZpmHubBlockEntity::new, LanteaBlocks.ZPM_HUB.get())
                    .build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ZpmHubBaseBlockEntity>> ZPM_HUB_BASE =
            BLOCK_ENTITIES.register("zpm_hub_base", () -> BlockEntityType.Builder
                    .of(ZpmHubBaseBlockEntity::new, LanteaBlocks.ZPM_HUB_BASE.get())
                    .build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ZpmAdapterBlockEntity>> ZPM_ADAPTER =
            BLOCK_ENTITIES.register("zpm_adapter", () -> BlockEntityType.Builder
                    .of(ZpmAdapterBlockEntity::new, LanteaBlocks.ZPM_ADAPTER.get())
                    .build(null));

    /**
     * The Brotherhood group registers five types, each tied to a single block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BrotherhoodPedestalBlockEntity>> BROTHERHOOD_PEDESTAL =
            BLOCK_ENTITIES.register("brotherhood_pedestal", () -> BlockEntityType.Builder
                    .of(BrotherhoodPedestalBlockEntity::new, LanteaBlocks.BROTHERHOOD_PEDESTAL.get())
                    .build(null));
    /**
     * The registry name brotherhood_zpm_plate is bound to the BROTHERHOOD_MANDALA block, so the
     * saved id and the block's name differ.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BrotherhoodZpmPlateBlockEntity>> BROTHERHOOD_ZPM_PLATE =
            BLOCK_ENTITIES.register("brotherhood_zpm_plate", () -> BlockEntityType.Builder
                    .of(BrotherhoodZpmPlateBlockEntity::new, LanteaBlocks.BROTHERHOOD_MANDALA.get())
                    .build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BrotherhoodMuralBlockEntity>> BROTHERHOOD_MURAL =
            BLOCK_ENTITIES.register("brotherhood_mural", () -> BlockEntityType.Builder
                    .of(BrotherhoodMuralBlockEntity::new, LanteaBlocks.BROTHERHOOD_MURAL.get())
                    .build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BrotherhoodTabletBlockEntity>> BROTHERHOOD_TABLET =
            BLOCK_ENTITIES.register("brotherhood_tablet", () -> BlockEntityType.Builder
                    .of(BrotherhoodTabletBlockEntity::new, LanteaBlocks.BROTHERHOOD_TABLET.get())
                    .build(null));
    /**
     * The cover stone has its own type, separate from the other Brotherhood blocks, so it cannot
     * be found by checking for any of the types above.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BrotherhoodCoverStoneBlockEntity>> BROTHERHOOD_COVER_STONE =
            BLOCK_ENTITIES.register("brotherhood_cover_stone", () -> BlockEntityType.Builder
                    .of(BrotherhoodCoverStoneBlockEntity::new, LanteaBlocks.BROTHERHOOD_COVER_STONE.get())
                    .build(null));

    /**
     * Six jumper pad blocks share one type: the Earth and Lantean pads, their slim forms, and the
     * Earth MK1 in full and slim.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<JumperPadBlockEntity>> JUMPER_PAD =
            BLOCK_ENTITIES.register("jumper_pad", () -> BlockEntityType.Builder
                    .of(JumperPadBlockEntity::new,
                            LanteaBlocks.EARTH_JUMPER_PAD.get(),
                            LanteaBlocks.LANTEAN_JUMPER_PAD.get(),
                            LanteaBlocks.LANTEAN_JUMPER_PAD_SLIM.get(),
                            LanteaBlocks.EARTH_JUMPER_PAD_MK1.get(),
                            LanteaBlocks.EARTH_JUMPER_PAD_SLIM.get(),
                            LanteaBlocks.EARTH_JUMPER_PAD_MK1_SLIM.get())
                    .build(null));

    /**
     * The wraith dart charger has its own type on a single block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WraithDartChargerBlockEntity>> WRAITH_DART_CHARGER =
            BLOCK_ENTITIES.register("wraith_dart_charger", () -> BlockEntityType.Builder
                    .of(WraithDartChargerBlockEntity::new,
                            LanteaBlocks.WRAITH_DART_CHARGER.get())
                    .build(null));

    /**
     * The plain and bronze Atlantis door blocks both use this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AtlantisDoorBlockEntity>> ATLANTIS_DOOR =
            BLOCK_ENTITIES.register("atlantis_door", () -> BlockEntityType.Builder
                    .of(AtlantisDoorBlockEntity::new,
                            LanteaBlocks.ATLANTIS_DOOR.get(),
                            LanteaBlocks.BRONZE_ATLANTIS_DOOR.get())
                    .build(null));

    /**
     * Registered as drone_launch_pad but attached to the ANCIENT_DRONE_PAD block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DroneLaunchPadBlockEntity>> DRONE_LAUNCH_PAD =
            BLOCK_ENTITIES.register("drone_launch_pad", () -> BlockEntityType.Builder
                    .of(DroneLaunchPadBlockEntity::new, LanteaBlocks.ANCIENT_DRONE_PAD.get())
                    .build(null));

    /**
     * The map room panel and the map room hub share one record type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MapRoomRecordBlockEntity>> MAP_ROOM_RECORD =
            BLOCK_ENTITIES.register("map_room_record", () -> BlockEntityType.Builder
                    .of(MapRoomRecordBlockEntity::new, LanteaBlocks.MAP_ROOM_PANEL.get(), LanteaBlocks.MAP_ROOM_HUB.get())
                    .build(null));

    /**
     * The writing type lives on the HELIOPOLIS_WALL block, and the device type below lives on
     * HELIOPOLIS_DAIS.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HeliopolisWritingBlockEntity>> HELIOPOLIS_WRITING =
            BLOCK_ENTITIES.register("heliopolis_writing", () -> BlockEntityType.Builder
                    .of(HeliopolisWritingBlockEntity::new, LanteaBlocks.HELIOPOLIS_WALL.get())
                    .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HeliopolisDeviceBlockEntity>> HELIOPOLIS_DEVICE =
            BLOCK_ENTITIES.register("heliopolis_device", () -> BlockEntityType.Builder
                    .of(HeliopolisDeviceBlockEntity::new, LanteaBlocks.HELIOPOLIS_DAIS.get())
                    .build(null));

    /**
     * The private constructor prevents instances; the class exists only to hold its static
     * holders.
     */
    private LanteaBlockEntities() {
    }
}
