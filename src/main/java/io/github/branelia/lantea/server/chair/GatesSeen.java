package io.github.branelia.lantea.server.chair;

import io.github.branelia.lantea.core.id.GateId;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;

/**
 * What a player has found out about the gate network, kept in the player's persisted data.
 */
public final class GatesSeen {

  private static final String ROOT = "LanteaGatesSeen";

  private GatesSeen() {}

  /** Adds gates to a player's known set. */
  public static void remember(Player player, GateId... gates) {
    // Minecraft returns a fresh detached tag or list when the entry is missing. Both are put back
    // below, or new entries would be lost.
    CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
    ListTag list = persisted.getList(ROOT, Tag.TAG_STRING);
    Set<String> known = new HashSet<>();
    for (int i = 0; i < list.size(); i++) {
      known.add(list.getString(i));
    }
    // Duplicates, whether already stored or repeated in the arguments, are added once. Existing
    // order is kept.
    for (GateId gate : gates) {
      if (known.add(gate.toString())) {
        list.add(StringTag.valueOf(gate.toString()));
      }
    }
    persisted.put(ROOT, list);
    player.getPersistentData().put("PlayerPersisted", persisted);
  }

  /** The gates a player knows. */
  public static Set<GateId> of(Player player) {
    ListTag list =
        player.getPersistentData().getCompound("PlayerPersisted").getList(ROOT, Tag.TAG_STRING);
    Set<GateId> gates = new HashSet<>();
    for (int i = 0; i < list.size(); i++) {
      try {
        gates.add(new GateId(UUID.fromString(list.getString(i))));
      } catch (IllegalArgumentException ignored) {
        // Malformed entries are skipped.
      }
    }
    return gates;
  }
}
