package io.github.branelia.lantea.server.brotherhood;

import io.github.branelia.lantea.core.sudaria.SettlementPlan;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

/**
 * Keeps animals out of the castle on Sudaria: stops them spawning there and
 * clears the wild ones already inside.
 */
public final class CastleAnimals {
  private CastleAnimals() {}

  /** Fails natural and chunk-generation animal spawns inside the castle on Sudaria. */
  public static void onSpawnCheck(MobSpawnEvent.PositionCheck event) {
    // Only Animal entities are affected, only for natural and chunk-generation spawns, and only on
    // Sudaria. Other spawn types pass.
    MobSpawnType type = event.getSpawnType();
    if ((!(event.getEntity() instanceof Animal))) return;
    if (!(type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION)) return;
    if (!(event.getLevel().getLevel().dimension().equals(SudariaCrypt.SUDARIA))) return;
    // Only the entity's block X and Z are tested; height does not matter.
    if (SettlementPlan.inCastle(event.getEntity().getBlockX(), event.getEntity().getBlockZ(), 0)) {
      event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
    }
  }

  /** Discards the wild animals within the castle's box and returns how many there were. */
  static int clear(ServerLevel level) {
    // A fixed box, X 118 to 182 and Z -168 to -92 over the full build height. It is set here,
    // apart from SettlementPlan.inCastle.
    AABB hilltop = new AABB(118, level.getMinBuildHeight(), -168, 182, level.getMaxBuildHeight(), -92);
    var animals = level.getEntitiesOfClass(Animal.class, hilltop, CastleAnimals::theLands);
    // discard removes the animals without a death, so nothing drops.
    animals.forEach(Entity::discard);
    return animals.size();
  }

  /** Unnamed, unleashed, unridden and untamed animals. */
  private static boolean theLands(Animal animal) {
    // Any sign of a player's hold, such as a name, lead, rider or mount, spares the animal.
    if (animal.hasCustomName() || animal.isLeashed() || animal.isVehicle() || animal.isPassenger()) return false;
    if (animal instanceof TamableAnimal tame && tame.isTame()) return false;
    // Horses keep their tamed state apart from TamableAnimal, so they need their own check.
    return !(animal instanceof AbstractHorse horse && horse.isTamed());
  }
}
