/*
 * Defines the gate clearing structure on top of PlanetGateStructure. It supplies the clearing's
 * gate house from ClearingLayout, builds a ClearingPiece for the origin, gate id and address it is
 * given, and reports its registered structure type.
 */
package io.github.branelia.lantea.worldgen.nox;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.galaxy.GateHouse;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.nox.ClearingLayout;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.planet.PlanetGateStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The gate clearing. {@link PlanetGateStructure} owns the placement; this
 * supplies the clearing's gate house and its {@link ClearingPiece}.
 */
public final class ClearingStructure extends PlanetGateStructure {
  /**
   * Reads the shared structure settings plus a required "planet" string into the constructor, and
   * writes planet back through PlanetGateStructure::planet.
   */
  public static final MapCodec<ClearingStructure> CODEC =
      RecordCodecBuilder.mapCodec(
          instance ->
              instance
                  .group(settingsCodec(instance), Codec.STRING.fieldOf("planet").forGetter(PlanetGateStructure::planet))
                  .apply(instance, ClearingStructure::new));

  public ClearingStructure(Structure.StructureSettings settings, String planet) {
    super(settings, planet);
  }

  @Override
  public GateHouse house() {
    return ClearingLayout.HOUSE;
  }

  @Override
  protected StructurePiece piece(BlockPos origin, GateId gateId, GateAddress address) {
    // The piece stores exactly these three values, so they are all a saved clearing keeps.
    return new ClearingPiece(origin, gateId, address);
  }

  @Override
  public StructureType<?> type() {
    // Returns the registered NOX_CLEARING type, which ties this class to its codec registration.
    return LanteaStructures.NOX_CLEARING.get();
  }
}
