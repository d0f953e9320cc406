/*
 * Holds the built-in lists of things each gate frame part takes to lay, for the Pegasus kind and
 * for every other kind. Each part's list is a sequence of steps, and each step is a list of needs
 * naming what it accepts, the item to show, and how many it takes. The steps method picks a list
 * by kind and part, and units sums one step's counts. The constants and part lists are immutable
 * once built, so the same lists are handed to every caller.
 */
package io.github.branelia.lantea.core.structure;

import java.util.List;
import java.util.Objects;

/**
 * The built-in steps it takes to lay each part of a gate frame: each step
 * names the things it needs, and the next step opens once the last is down.
 */
public final class GateFrameSteps {

  /** One kind of thing, in how many it takes. */
  public record Need(List<String> accepts, String shown, int count) {

    /**
     * The accepted entries are copied before the emptiness check, so a later change to the
     * caller's list cannot reach the need. A null list or null entry fails inside List.copyOf;
     * empty accepts or a count below one is rejected.
     */
    public Need {
      accepts = List.copyOf(accepts);
      Objects.requireNonNull(shown, "shown");
      if (accepts.isEmpty() || count < 1) {
        throw new IllegalArgumentException("a need takes at least one of something");
      }
    }
  }

  private static final Need NAQUADAH_INGOTS_2 =
      tag("ingots/naquadah", "lantea:naquadah_ingot", 2);
  private static final Need NAQUADAH_INGOT =
      tag("ingots/naquadah", "lantea:naquadah_ingot", 1);
  /**
   * This need takes the plain item id as well as the tag, unlike the tag-only needs built by
   * tag().
   */
  private static final Need NAQUADAH_PLATES_2 =
      new Need(List.of("lantea:naquadah_plate", "#plates/naquadah"), "lantea:naquadah_plate", 2);
  private static final Need TITANIUM_PLATES_2 =
      tag("plates/titanium", "lantea:titanium_plate", 2);
  private static final Need TITANIUM_PLATES_5 =
      tag("plates/titanium", "lantea:titanium_plate", 5);
  private static final Need NAQUADAH_PLATE =
      new Need(List.of("lantea:naquadah_plate", "#plates/naquadah"), "lantea:naquadah_plate", 1);
  private static final Need NAQUADAH_NUGGET =
      tag("nuggets/naquadah", "lantea:naquadah_nugget", 1);
  private static final Need BLANK_CRYSTALS_2 =
      item("lantea:dhd_blank_crystal", 2);
  private static final Need GOLD_INGOTS_2 = tag("ingots/gold", "minecraft:gold_ingot", 2);

  // ---------------------------------------------------------------------------
  // Milky Way
  // ---------------------------------------------------------------------------

  // THE CONTROLLER
  private static final List<List<Need>> MILKY_WAY_CONTROLLER =
      List.of(
          List.of(tag("ingots/naquadah", "lantea:naquadah_ingot", 3)),
          List.of(
              NAQUADAH_PLATE,
              NAQUADAH_NUGGET,
              tag("storage_blocks/redstone", "minecraft:redstone_block", 1)),
          List.of(BLANK_CRYSTALS_2));
  private static final List<List<Need>> MILKY_WAY_CHEVRON =
      List.of(
          List.of(TITANIUM_PLATES_2, NAQUADAH_INGOT),
          List.of(
              GOLD_INGOTS_2, item("minecraft:red_stained_glass", 1),
              tag("dusts/glowstone", "minecraft:glowstone_dust", 1)));
  /**
   * The first step takes 2 + 1 = 3 things and the second 5 + 2 + 1 = 8, for a cage of 11.
   */
  private static final List<List<Need>> MILKY_WAY_RING =
      List.of(
          List.of(item("minecraft:obsidian", 2), NAQUADAH_INGOT),
          List.of(TITANIUM_PLATES_5, NAQUADAH_PLATES_2, NAQUADAH_NUGGET));

  // ---------------------------------------------------------------------------
  // Pegasus
  // ---------------------------------------------------------------------------

  private static final List<List<Need>> PEGASUS_CONTROLLER =
      List.of(
          List.of(tag("storage_blocks/trinium", "lantea:trinium_block", 2), tag("ingots/trinium", "lantea:trinium_ingot", 4)),
          List.of(NAQUADAH_INGOTS_2, tag("ingots/naquadria", "lantea:naquadria_ingot", 1), tag("plates/titanium", "lantea:titanium_plate", 1)),
          List.of(BLANK_CRYSTALS_2));
  private static final List<List<Need>> PEGASUS_CHEVRON =
      List.of(
          List.of(tag("plates/titanium", "lantea:titanium_plate", 3), NAQUADAH_INGOT),
          List.of(
              GOLD_INGOTS_2, item("minecraft:light_blue_stained_glass", 1),
              tag("dusts/glowstone", "minecraft:glowstone_dust", 1), tag("nuggets/naquadria", "lantea:naquadria_nugget", 1)));
  private static final List<List<Need>> PEGASUS_RING =
      List.of(
          List.of(item("minecraft:crying_obsidian", 1), tag("gems/lapis", "minecraft:lapis_lazuli", 2), NAQUADAH_INGOT),
          List.of(TITANIUM_PLATES_5, NAQUADAH_PLATES_2, NAQUADAH_NUGGET));

  private GateFrameSteps() {}

  /** The steps to lay, in the order they are to be met. */
  public static List<List<Need>> steps(GateKind kind, StargateStructurePart part) {
    // Any kind other than PEGASUS, including one added later, falls back to the Milky Way lists.
    boolean pegasus = kind == GateKind.PEGASUS;
    // A switch expression over an enum has no default branch here, so it compiles only while these
    // three cases cover every part.
    return switch (part) {
      case BASE -> pegasus ? PEGASUS_CONTROLLER : MILKY_WAY_CONTROLLER;
      case CHEVRON -> pegasus ? PEGASUS_CHEVRON : MILKY_WAY_CHEVRON;
      case RING -> pegasus ? PEGASUS_RING : MILKY_WAY_RING;
    };
  }

  /** Things in a step. */
  public static int units(List<Need> step) {
    // For the Pegasus controller's first step this gives 2 + 4 = 6.
    int units = 0;
    for (Need need : step) {
      units += need.count();
    }
    return units;
  }

  /**
   * The id serves both as the only accepted entry and as the item shown.
   */
  private static Need item(String id, int count) {
    return new Need(List.of(id), id, count);
  }

  /**
   * The leading "#" marks the entry as a tag rather than an item id, while shown names one
   * concrete item to display.
   */
  private static Need tag(String path, String shown, int count) {
    return new Need(List.of("#" + path), shown, count);
  }
}
