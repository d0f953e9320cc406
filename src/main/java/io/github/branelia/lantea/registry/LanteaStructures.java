/*
 * Gathers the mod's world-generation registry entries under the "lantea" namespace. There are
 * eight deferred registers, one per vanilla registry, and static holders that each queue one
 * codec, constructor or type into its register. Nothing is built when the class loads: each
 * supplier runs only when the game fires the registry event for that registry, which needs
 * register to have attached the registers to the mod event bus first. After that the holders
 * resolve to the registered objects, and data-pack JSON finds them by their namespaced ids. Two
 * helpers wrap a codec into a structure or placement type, and a key factory names structures in
 * the data-driven structure registry.
 */
package io.github.branelia.lantea.registry;

import io.github.branelia.lantea.worldgen.abydos.MapRoomPiece;
import io.github.branelia.lantea.worldgen.abydos.MapRoomPlacement;
import io.github.branelia.lantea.worldgen.abydos.MapRoomStructure;
import io.github.branelia.lantea.worldgen.abydos.MinePiece;
import io.github.branelia.lantea.worldgen.abydos.MineStructure;
import io.github.branelia.lantea.worldgen.abydos.NagadaPiece;
import io.github.branelia.lantea.worldgen.abydos.NagadaPlacement;
import io.github.branelia.lantea.worldgen.abydos.NagadaStructure;
import io.github.branelia.lantea.worldgen.abydos.PyramidPiece;
import io.github.branelia.lantea.worldgen.abydos.PyramidStructure;
import io.github.branelia.lantea.worldgen.arkhan.JumperClearingPiece;
import io.github.branelia.lantea.worldgen.arkhan.MeadowPiece;
import io.github.branelia.lantea.worldgen.arkhan.MeadowStructure;
import io.github.branelia.lantea.worldgen.arkhan.RuinsPiece;
import io.github.branelia.lantea.worldgen.arkhan.RuinsPlacement;
import io.github.branelia.lantea.worldgen.arkhan.RuinsStructure;
import io.github.branelia.lantea.worldgen.arkhan.SitePlacement;
import io.github.branelia.lantea.worldgen.arkhan.WayPiece;
import io.github.branelia.lantea.worldgen.athos.AthosCalmFunction;
import io.github.branelia.lantea.worldgen.athos.AthosCampPiece;
import io.github.branelia.lantea.worldgen.athos.AthosCampStructure;
import io.github.branelia.lantea.worldgen.athos.AthosCavesPiece;
import io.github.branelia.lantea.worldgen.athos.AthosCavesStructure;
import io.github.branelia.lantea.worldgen.athos.AthosLakePiece;
import io.github.branelia.lantea.worldgen.athos.AthosLakePlacement;
import io.github.branelia.lantea.worldgen.athos.AthosLakeStructure;
import io.github.branelia.lantea.worldgen.athos.AthosTreeFeature;
import io.github.branelia.lantea.worldgen.athos.AthosWayDryFunction;
import io.github.branelia.lantea.worldgen.athos.AthosWayPiece;
import io.github.branelia.lantea.worldgen.athos.AthosWayPlacement;
import io.github.branelia.lantea.worldgen.athos.AthosWayStructure;
import io.github.branelia.lantea.worldgen.athos.FieldKeepClearPlacement;
import io.github.branelia.lantea.worldgen.athos.FieldPiece;
import io.github.branelia.lantea.worldgen.athos.FieldStructure;
import io.github.branelia.lantea.worldgen.gateroom.GateRoomPiece;
import io.github.branelia.lantea.worldgen.gateroom.GateRoomStructure;
import io.github.branelia.lantea.worldgen.heliopolis.FortressPiece;
import io.github.branelia.lantea.worldgen.heliopolis.FortressStructure;
import io.github.branelia.lantea.worldgen.nox.CampPiece;
import io.github.branelia.lantea.worldgen.nox.CampPlacement;
import io.github.branelia.lantea.worldgen.nox.CampStructure;
import io.github.branelia.lantea.worldgen.nox.ClearingPiece;
import io.github.branelia.lantea.worldgen.nox.ClearingStructure;
import io.github.branelia.lantea.worldgen.outpost.OutpostPiece;
import io.github.branelia.lantea.worldgen.outpost.OutpostStructure;
import io.github.branelia.lantea.worldgen.planet.GladePlacement;
import io.github.branelia.lantea.worldgen.planet.KeepClearPlacement;
import io.github.branelia.lantea.worldgen.planet.PlanetGatePlacement;
import io.github.branelia.lantea.worldgen.praclarush.IslandPiece;
import io.github.branelia.lantea.worldgen.praclarush.IslandStructure;
import io.github.branelia.lantea.worldgen.praclarush.TaonasPiece;
import io.github.branelia.lantea.worldgen.praclarush.TaonasStructure;
import io.github.branelia.lantea.worldgen.pxy887.Pxy887BiomeSource;
import io.github.branelia.lantea.worldgen.pxy887.Pxy887GatePiece;
import io.github.branelia.lantea.worldgen.pxy887.Pxy887GateStructure;
import io.github.branelia.lantea.worldgen.pxy887.Pxy887Generator;
import io.github.branelia.lantea.worldgen.pxy887.Pxy887SitePlacement;
import io.github.branelia.lantea.worldgen.pxy887.Pxy887VillagePiece;
import io.github.branelia.lantea.worldgen.pxy887.Pxy887VillageStructure;
import io.github.branelia.lantea.worldgen.site.FixedSpotPlacement;
import io.github.branelia.lantea.worldgen.site.SingleSitePlacement;
import io.github.branelia.lantea.worldgen.sudaria.SudariaGatePiece;
import io.github.branelia.lantea.worldgen.sudaria.SudariaGateStructure;
import io.github.branelia.lantea.worldgen.sudaria.SudariaHillFunction;
import io.github.branelia.lantea.worldgen.sudaria.SudariaLandFeature;
import io.github.branelia.lantea.worldgen.sudaria.SudariaRiverFunction;
import io.github.branelia.lantea.worldgen.sudaria.SudariaShoreFunction;
import io.github.branelia.lantea.worldgen.sudaria.SudariaSitePlacement;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Worldgen registrations: structure types, structure placements, structure pieces, placement
 * modifiers, features, chunk generators, biome sources and density functions.
 */
public final class LanteaStructures {

    /**
     * The class has only static members, and the private constructor stops anyone from creating an
     * instance.
     */
    private LanteaStructures() {
    }

    /**
     * Holds structure types; a structure JSON picks one with its "type" field, such as
     * "lantea:ancient_outpost". Each register field must be declared above every holder that uses
     * it. Static fields initialise in textual order, so a holder reading a register that is still
     * null would throw a NullPointerException while the class loads.
     */
    public static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "lantea");

    /**
     * Structure placement types, chosen by the "type" inside the "placement" object of a
     * structure-set JSON.
     */
    public static final DeferredRegister<StructurePlacementType<?>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "lantea");

    /**
     * Piece type ids are written into saved structure data and looked up again when chunks reload.
     * Renaming one leaves pieces already saved under the old id unresolvable.
     */
    public static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "lantea");

    /**
     * Placement modifier types, named by the "type" of an entry in a placed-feature JSON's
     * "placement" list.
     */
    public static final DeferredRegister<net.minecraft.world.level.levelgen.placement.PlacementModifierType<?>> MODIFIERS =
            DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "lantea");

    /**
     * Feature types, chosen by the "type" of a configured-feature JSON.
     */
    public static final DeferredRegister<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "lantea");

    /**
     * This registry stores codecs, not generator instances, because each generator is decoded from
     * a dimension's JSON; the "type" of the dimension's generator picks the codec by id.
     */
    public static final DeferredRegister<com.mojang.serialization.MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "lantea");

    /**
     * Like GENERATORS, biome sources are registered as codecs and chosen by id from the
     * generator's biome source settings.
     */
    public static final DeferredRegister<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.biome.BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, "lantea");

    /**
     * Density function types are also codecs; a density-function JSON object with "type":
     * "lantea:athos_calm" decodes through the matching codec registered below.
     */
    public static final DeferredRegister<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.DensityFunction>> DENSITY =
            DeferredRegister.create(Registries.DENSITY_FUNCTION_TYPE, "lantea");

    /**
     * The lambda delays even the read of AthosWayDryFunction.CODEC until the density-function
     * registry event runs. The order of holders among themselves does not matter, only that each
     * sits below its register.
     */
    public static final DeferredHolder<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.DensityFunction>, com.mojang.serialization.MapCodec<AthosWayDryFunction>> ATHOS_WAY_DRY =
            DENSITY.register("athos_way_dry", () -> AthosWayDryFunction.CODEC);

    public static final DeferredHolder<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.DensityFunction>, com.mojang.serialization.MapCodec<AthosCalmFunction>> ATHOS_CALM =
            DENSITY.register("athos_calm", () -> AthosCalmFunction.CODEC);

    public static final DeferredHolder<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.DensityFunction>, com.mojang.serialization.MapCodec<SudariaShoreFunction>> SUDARIA_SHORE =
            DENSITY.register("sudaria_shore", () -> SudariaShoreFunction.CODEC);

    public static final DeferredHolder<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.DensityFunction>, com.mojang.serialization.MapCodec<SudariaHillFunction>> SUDARIA_HILL =
            DENSITY.register("sudaria_hill", () -> SudariaHillFunction.CODEC);

    /**
     * The registry id is "sudaria_kept_river", not the field name, so JSON must refer to
     * lantea:sudaria_kept_river while Java code reaches the same entry through SUDARIA_RIVER.
     */
    public static final DeferredHolder<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.DensityFunction>, com.mojang.serialization.MapCodec<SudariaRiverFunction>> SUDARIA_RIVER =
            DENSITY.register("sudaria_kept_river", () -> SudariaRiverFunction.CODEC);

    /**
     * The generator class is written out in full instead of imported. Its id "heliopolis" lives in
     * the chunk-generator registry, apart from the "heliopolis_fortress" structure and piece ids.
     */
    public static final DeferredHolder<com.mojang.serialization.MapCodec<? extends ChunkGenerator>, com.mojang.serialization.MapCodec<io.github.branelia.lantea.worldgen.heliopolis.HeliopolisGenerator>> HELIOPOLIS_GENERATOR =
            GENERATORS.register("heliopolis", () -> io.github.branelia.lantea.worldgen.heliopolis.HeliopolisGenerator.CODEC);

    /**
     * Shares the path "pxy887" with PXY887_BIOMES. Ids only need to be unique within one registry,
     * so the two entries do not clash.
     */
    public static final DeferredHolder<com.mojang.serialization.MapCodec<? extends ChunkGenerator>, com.mojang.serialization.MapCodec<Pxy887Generator>> PXY887_GENERATOR =
            GENERATORS.register("pxy887", () -> Pxy887Generator.CODEC);

    public static final DeferredHolder<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.biome.BiomeSource>, com.mojang.serialization.MapCodec<Pxy887BiomeSource>> PXY887_BIOMES =
            BIOME_SOURCES.register("pxy887", () -> Pxy887BiomeSource.CODEC);

    /**
     * PlacementModifierType is a single-method interface that returns a codec. The outer lambda is
     * the deferred supplier, and the inner lambda is the modifier type object the registry stores.
     */
    public static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<Pxy887SitePlacement>> PXY887_SITE =
            MODIFIERS.register("pxy887_site",
                    () -> () -> Pxy887SitePlacement.CODEC);

    /**
     * structureType wraps the codec, so a StructureType object is created only when the
     * structure-type registry event calls this supplier.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<OutpostStructure>> OUTPOST =
            TYPES.register("ancient_outpost", () -> structureType(OutpostStructure.CODEC));

    public static final DeferredHolder<StructureType<?>, StructureType<GateRoomStructure>> GATE_ROOM =
            TYPES.register("earth_gate_room", () -> structureType(GateRoomStructure.CODEC));

    public static final DeferredHolder<StructureType<?>, StructureType<PyramidStructure>> PYRAMID =
            TYPES.register("temple_of_ra", () -> structureType(PyramidStructure.CODEC));

    public static final DeferredHolder<StructureType<?>, StructureType<MineStructure>> ABYDOS_MINE =
            TYPES.register("abydos_mine", () -> structureType(MineStructure.CODEC));
    /**
     * "nagada" names four separate entries: this structure type, NAGADA_PLACEMENT, NAGADA_PIECE
     * and the structure key NAGADA_KEY. Each is in a different registry, so the shared path is
     * allowed.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<NagadaStructure>> NAGADA =
            TYPES.register("nagada", () -> structureType(NagadaStructure.CODEC));
    public static final DeferredHolder<StructureType<?>, StructureType<MapRoomStructure>> MAP_ROOM =
            TYPES.register("map_room", () -> structureType(MapRoomStructure.CODEC));
    public static final DeferredHolder<StructureType<?>, StructureType<FieldStructure>> ATHOS_FIELD =
            TYPES.register("athos_field", () -> structureType(FieldStructure.CODEC));
    public static final DeferredHolder<StructureType<?>, StructureType<ClearingStructure>> NOX_CLEARING =
            TYPES.register("nox_clearing", () -> structureType(ClearingStructure.CODEC));
    public static final DeferredHolder<StructureType<?>, StructureType<IslandStructure>> PRACLARUSH_ISLAND =
            TYPES.register("praclarush_island", () -> structureType(IslandStructure.CODEC));
    public static final DeferredHolder<StructureType<?>, StructureType<TaonasStructure>> PRACLARUSH_TAONAS =
            TYPES.register("praclarush_taonas", () -> structureType(TaonasStructure.CODEC));

    public static final DeferredHolder<StructureType<?>, StructureType<CampStructure>> NOX_CAMP =
            TYPES.register("nox_camp", () -> structureType(CampStructure.CODEC));
    public static final DeferredHolder<StructureType<?>, StructureType<FortressStructure>> HELIOPOLIS_FORTRESS =
            TYPES.register("heliopolis_fortress", () -> structureType(FortressStructure.CODEC));
    public static final DeferredHolder<StructureType<?>, StructureType<MeadowStructure>> ARKHAN_MEADOW =
            TYPES.register("arkhan_meadow", () -> structureType(MeadowStructure.CODEC));
    public static final DeferredHolder<StructureType<?>, StructureType<SudariaGateStructure>> SUDARIA_GATE =
            TYPES.register("sudaria_gate", () -> structureType(SudariaGateStructure.CODEC));

    public static final DeferredHolder<StructureType<?>, StructureType<Pxy887GateStructure>> PXY887_GATE =
            TYPES.register("pxy887_gate", () -> structureType(Pxy887GateStructure.CODEC));

    public static final DeferredHolder<StructureType<?>, StructureType<Pxy887VillageStructure>> PXY887_VILLAGE =
            TYPES.register("pxy887_village", () -> structureType(Pxy887VillageStructure.CODEC));
    public static final DeferredHolder<StructureType<?>, StructureType<AthosCampStructure>> ATHOS_CAMP =
            TYPES.register("athos_camp", () -> structureType(AthosCampStructure.CODEC));

    public static final DeferredHolder<StructureType<?>, StructureType<AthosWayStructure>> ATHOS_WAY =
            TYPES.register("athos_way", () -> structureType(AthosWayStructure.CODEC));

    public static final DeferredHolder<StructureType<?>, StructureType<AthosLakeStructure>> ATHOS_LAKE =
            TYPES.register("athos_lake", () -> structureType(AthosLakeStructure.CODEC));
    public static final DeferredHolder<StructureType<?>, StructureType<AthosCavesStructure>> ATHOS_CAVES =
            TYPES.register("athos_caves", () -> structureType(AthosCavesStructure.CODEC));

    /**
     * Placement holders sit between structure type holders. That works because each depends only
     * on PLACEMENTS, which is initialised above.
     */
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<AthosWayPlacement>> ATHOS_WAY_PLACEMENT =
            PLACEMENTS.register("athos_way", () -> placementType(AthosWayPlacement.CODEC));

    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<AthosLakePlacement>> ATHOS_LAKE_PLACEMENT =
            PLACEMENTS.register("athos_lake", () -> placementType(AthosLakePlacement.CODEC));

    public static final DeferredHolder<StructureType<?>, StructureType<RuinsStructure>> ARKHAN_RUINS =
            TYPES.register("arkhan_ruins", () -> structureType(RuinsStructure.CODEC));
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<RuinsPlacement>> ARKHAN_RUINS_PLACEMENT =
            PLACEMENTS.register("arkhan_ruins", () -> placementType(RuinsPlacement.CODEC));

    public static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<SitePlacement>> ARKHAN_SITE =
            MODIFIERS.register("arkhan_site",
                    () -> () -> SitePlacement.CODEC);

    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<CampPlacement>> NOX_CAMP_PLACEMENT =
            PLACEMENTS.register("nox_camp", () -> placementType(CampPlacement.CODEC));
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<MapRoomPlacement>> MAP_ROOM_PLACEMENT =
            PLACEMENTS.register("map_room", () -> placementType(MapRoomPlacement.CODEC));

    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<NagadaPlacement>> NAGADA_PLACEMENT =
            PLACEMENTS.register("nagada", () -> placementType(NagadaPlacement.CODEC));

    /**
     * Holders such as "planet_gate", "fixed_spot" and "single_site" carry no dimension prefix in
     * their ids. The ids are plain paths, and any structure set can name them.
     */
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<PlanetGatePlacement>> PLANET_GATE =
            PLACEMENTS.register("planet_gate", () -> placementType(PlanetGatePlacement.CODEC));
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<FixedSpotPlacement>> FIXED_SPOT =
            PLACEMENTS.register("fixed_spot", () -> placementType(FixedSpotPlacement.CODEC));
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<SingleSitePlacement>> SINGLE_SITE =
            PLACEMENTS.register("single_site", () -> placementType(SingleSitePlacement.CODEC));

    public static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<KeepClearPlacement>> KEEP_CLEAR =
            MODIFIERS.register("keep_clear",
                    () -> () -> KeepClearPlacement.CODEC);

    public static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<SudariaSitePlacement>> SUDARIA_SITE =
            MODIFIERS.register("sudaria_site",
                    () -> () -> SudariaSitePlacement.CODEC);

    /**
     * Here the constructor reference itself is the supplier, so the feature class is built with a
     * no-argument constructor, once, when the feature registry event runs.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>, SudariaLandFeature> SUDARIA_LAND =
            FEATURES.register("sudaria_land", SudariaLandFeature::new);

    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>, AthosTreeFeature> ATHOS_TREE =
            FEATURES.register("athos_tree", AthosTreeFeature::new);

    public static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<FieldKeepClearPlacement>> ATHOS_FIELD_CLEAR =
            MODIFIERS.register("athos_field_clear",
                    () -> () -> FieldKeepClearPlacement.CODEC);

    public static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<GladePlacement>> GLADES =
            MODIFIERS.register("glades",
                    () -> () -> GladePlacement.CODEC);

    /**
     * The cast selects StructurePieceType.ContextlessType, whose single method takes only the
     * saved tag, so OutpostPiece::new must be a constructor accepting that tag. Without the cast,
     * the reference would target StructurePieceType's own method, which also takes a serialization
     * context.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> OUTPOST_PIECE =
            PIECES.register("ancient_outpost", () -> (StructurePieceType.ContextlessType) OutpostPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> GATE_ROOM_PIECE =
            PIECES.register("earth_gate_room", () -> (StructurePieceType.ContextlessType) GateRoomPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> PYRAMID_PIECE =
            PIECES.register("temple_of_ra", () -> (StructurePieceType.ContextlessType) PyramidPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> ABYDOS_MINE_PIECE =
            PIECES.register("abydos_mine", () -> (StructurePieceType.ContextlessType) MinePiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> MAP_ROOM_PIECE =
            PIECES.register("map_room", () -> (StructurePieceType.ContextlessType) MapRoomPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> NAGADA_PIECE =
            PIECES.register("nagada", () -> (StructurePieceType.ContextlessType) NagadaPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ATHOS_FIELD_PIECE =
            PIECES.register("athos_field", () -> (StructurePieceType.ContextlessType) FieldPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> NOX_CLEARING_PIECE =
            PIECES.register("nox_clearing", () -> (StructurePieceType.ContextlessType) ClearingPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PRACLARUSH_ISLAND_PIECE =
            PIECES.register("praclarush_island", () -> (StructurePieceType.ContextlessType) IslandPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PRACLARUSH_TAONAS_PIECE =
            PIECES.register("praclarush_taonas", () -> (StructurePieceType.ContextlessType) TaonasPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> NOX_CAMP_PIECE =
            PIECES.register("nox_camp", () -> (StructurePieceType.ContextlessType) CampPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> HELIOPOLIS_FORTRESS_PIECE =
            PIECES.register("heliopolis_fortress", () -> (StructurePieceType.ContextlessType) FortressPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ARKHAN_MEADOW_PIECE =
            PIECES.register("arkhan_meadow", () -> (StructurePieceType.ContextlessType) MeadowPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> SUDARIA_GATE_PIECE =
            PIECES.register("sudaria_gate", () -> (StructurePieceType.ContextlessType) SudariaGatePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> PXY887_GATE_PIECE =
            PIECES.register("pxy887_gate", () -> (StructurePieceType.ContextlessType) Pxy887GatePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> PXY887_VILLAGE_PIECE =
            PIECES.register("pxy887_village", () -> (StructurePieceType.ContextlessType) Pxy887VillagePiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ATHOS_CAMP_PIECE =
            PIECES.register("athos_camp", () -> (StructurePieceType.ContextlessType) AthosCampPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ATHOS_LAKE_PIECE =
            PIECES.register("athos_lake", () -> (StructurePieceType.ContextlessType) AthosLakePiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> ATHOS_CAVES_PIECE =
            PIECES.register("athos_caves", () -> (StructurePieceType.ContextlessType) AthosCavesPiece::new);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> ATHOS_WAY_PIECE =
            PIECES.register("athos_way", () -> (StructurePieceType.ContextlessType) AthosWayPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ARKHAN_RUINS_PIECE =
            PIECES.register("arkhan_ruins", () -> (StructurePieceType.ContextlessType) RuinsPiece::new);
    /**
     * "arkhan_way" and "arkhan_clearing" have no structure type of the same name in TYPES; they
     * are registered here only as piece types.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ARKHAN_WAY_PIECE =
            PIECES.register("arkhan_way", () -> (StructurePieceType.ContextlessType) WayPiece::new);
    /**
     * The id "arkhan_clearing" is what gets saved, so that string, not the class name
     * JumperClearingPiece, is what must stay stable.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ARKHAN_CLEARING_PIECE =
            PIECES.register("arkhan_clearing", () -> (StructurePieceType.ContextlessType) JumperClearingPiece::new);
    /** Registers all structure machinery with the mod event bus. */
    public static void register(IEventBus modBus) {
        // Each call only adds a listener for its own registry's event, so the calls can run in any
        // order. All of them must happen during mod construction, before those events fire, and
        // each register can be attached to only one bus.
        TYPES.register(modBus);
        PLACEMENTS.register(modBus);
        PIECES.register(modBus);
        MODIFIERS.register(modBus);
        GENERATORS.register(modBus);
        BIOME_SOURCES.register(modBus);
        FEATURES.register(modBus);
        // Leaving out one of these calls leaves that register's holders unbound. Resolving such a
        // holder later fails, and JSON ids of that kind do not resolve.
        DENSITY.register(modBus);
    }

    /**
     * The keys register nothing; they only name entries of the data-driven structure registry, so
     * each path must match a structure JSON in the data pack. Calling key before its declaration
     * is fine, because method calls are not bound by field order and key reads no static field.
     */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> PXY887_VILLAGE_KEY = key("pxy887_village");
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> ATHOS_CAMP_KEY = key("athos_camp");
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> NOX_CAMP_KEY = key("nox_camp");

    /**
     * The key path repeats a structure type path, such as "ancient_outpost", but the ids are in
     * different registries. The key names the structure defined by JSON, and OUTPOST names the
     * type that JSON declares.
     */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> OUTPOST_KEY = key("ancient_outpost");
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> GATE_ROOM_KEY = key("earth_gate_room");
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> ABYDOS_MINE_KEY = key("abydos_mine");
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> NAGADA_KEY = key("nagada");

    /**
     * For the path "nagada" this yields lantea:nagada in Registries.STRUCTURE.
     * fromNamespaceAndPath throws on characters outside the allowed id set, such as uppercase
     * letters, which would abort class initialisation.
     */
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> key(String path) {
        return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.STRUCTURE,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lantea", path));
    }

    /**
     * Declared after key, unlike the other keys, with the same effect.
     */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> MAP_ROOM_KEY = key("map_room");

    /**
     * StructureType's only method returns its codec, so this lambda is a complete StructureType.
     * The generic S ties the result to the codec's structure class, so holders such as OUTPOST
     * keep their precise type.
     */
    private static <S extends Structure> StructureType<S> structureType(com.mojang.serialization.MapCodec<S> codec) {
        // The lambda captures the codec reference, so every call on the returned type hands back
        // that same codec object.
        return () -> codec;
    }

    /**
     * Same pattern for StructurePlacementType, whose only method also returns the codec; P keeps
     * holders such as ATHOS_WAY_PLACEMENT typed to their placement class.
     */
    private static <P extends StructurePlacement> StructurePlacementType<P> placementType(
            com.mojang.serialization.MapCodec<P> codec) {
        // A new lambda is made per call, and this helper is called only from suppliers, so once
        // per placement registration.
        return () -> codec;
    }
}
