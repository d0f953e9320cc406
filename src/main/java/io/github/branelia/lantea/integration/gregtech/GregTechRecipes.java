/*
 * Adds Lantea's machine recipes to GregTech's assembler, circuit assembler, autoclave, canner and
 * chemical reactor recipe types. add() hands each recipe to recipe() as a lambda, so the builder
 * calls and item lookups run inside a try block; a failure there is logged and only that recipe is
 * dropped, while the rest still register. assembler() and builder() give each recipe the id
 * lantea:<name>, an EU/t taken from GTValues.VA by tier, and a duration of seconds times 20 ticks.
 * gregTech() resolves gtceu items by path and throws when one is absent, so a missing GregTech
 * item also ends up in the skip path.
 */
package io.github.branelia.lantea.integration.gregtech;

import com.gregtechceu.gtceu.api.GTValues;
import com.gregtechceu.gtceu.api.machine.multiblock.CleanroomType;
import com.gregtechceu.gtceu.api.recipe.GTRecipeType;
import com.gregtechceu.gtceu.api.tag.TagPrefix;
import com.gregtechceu.gtceu.common.recipe.builder.GTRecipeBuilder;
import com.gregtechceu.gtceu.data.material.GTMaterials;
import com.gregtechceu.gtceu.data.recipe.GTRecipeTypes;
import com.gregtechceu.gtceu.data.tag.CustomTags;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.registry.LanteaItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.Tags;

import org.slf4j.Logger;

/**
 * Holds only static helpers, called once per recipe generation through add().
 */
final class GregTechRecipes {

    /**
     * Used only by recipe() to report recipes that were left out.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The Milky Way chevron and DHD recipes use red stained glass, and the Pegasus versions below
     * use light blue.
     */
    private static final Item RED_GLASS = Items.RED_STAINED_GLASS;
    private static final Item LIGHT_BLUE_GLASS = Items.LIGHT_BLUE_STAINED_GLASS;

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private GregTechRecipes() {}

    /**
     * Each call below is independent and uses a distinct name, so each recipe gets its own
     * lantea:<name> id and one failure does not affect the others.
     */
    static void add(RecipeOutput provider) {
        // A recipe naming something this GregTech does not have is skipped, never fatal.
        recipe("milky_way_gate_plating", () -> assembler("milky_way_gate_plating", 5, 20)
                .inputItems(TagPrefix.plate, GTMaterials.Naquadah)
                .inputItems(TagPrefix.plate, GTMaterials.Titanium, 2)
                .inputItems(TagPrefix.plateDense, GTMaterials.Obsidian)
                .outputItems(LanteaItems.NAQUADAH_PLATE.get()).save(provider));

        recipe("gate_control_circuit", () -> builder(GTRecipeTypes.CIRCUIT_ASSEMBLER_RECIPES,
                "gate_control_circuit", 5, 20)
                .inputItems(CustomTags.IV_CIRCUITS)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(TagPrefix.wireFine, GTMaterials.Naquadah, 4)
                .inputItems(TagPrefix.plate, GTMaterials.Titanium, 2)
                .inputFluids(GTMaterials.SolderingAlloy, 144)
                .outputItems(LanteaItems.DHD_BLANK_CRYSTAL.get()).save(provider));

        // Tier 5 selects GTValues.VA[5] as the EU/t, and 30 seconds becomes 600 ticks through
        // builder().
        recipe("stargate_ring", () -> assembler("stargate_ring", 5, 30)
                .inputItems(LanteaItems.NAQUADAH_PLATE.get(), 4)
                .inputItems(TagPrefix.frameGt, GTMaterials.Titanium)
                .inputItems(TagPrefix.screw, GTMaterials.Titanium, 4)
                .outputItems(LanteaItems.STARGATE_RING.get()).save(provider));

        // gregTech() is called inside the lambda, so a missing gtceu item throws within recipe()
        // and only this chevron recipe is skipped.
        recipe("stargate_chevron", () -> assembler("stargate_chevron", 5, 30)
                .inputItems(LanteaItems.NAQUADAH_PLATE.get(), 2)
                .inputItems(gregTech("ev_electric_motor"))
                .inputItems(TagPrefix.dust, GTMaterials.Glowstone, 2)
                .inputItems(RED_GLASS)
                .outputItems(LanteaItems.STARGATE_CHEVRON.get()).save(provider));

        recipe("stargate_controller", () -> assembler("stargate_controller", 5, 60)
                .inputItems(LanteaItems.NAQUADAH_PLATE.get(), 4)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get(), 2)
                .inputItems(gregTech("iv_field_generator"))
                .inputItems(TagPrefix.frameGt, GTMaterials.Titanium)
                .outputItems(LanteaItems.STARGATE_CONTROLLER.get()).save(provider));

        recipe("dhd", () -> assembler("dhd", 5, 40)
                .inputItems(LanteaItems.NAQUADAH_PLATE.get(), 2)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(gregTech("ev_emitter"))
                .inputItems(RED_GLASS)
                .outputItems(LanteaItems.DHD.get()).save(provider));

        // This is a second route to the same NAQUADAH_PLATE, using tungstensteel and lapis plates.
        // Its different name gives it its own id, so both plate recipes coexist.
        recipe("pegasus_gate_plating", () -> assembler("pegasus_gate_plating", 5, 25)
                .inputItems(TagPrefix.plate, GTMaterials.Naquadah)
                .inputItems(TagPrefix.plate, GTMaterials.TungstenSteel, 2)
                .inputItems(TagPrefix.plate, GTMaterials.Lapis, 2)
                .outputItems(LanteaItems.NAQUADAH_PLATE.get()).save(provider));

        recipe("pegasus_stargate_ring", () -> assembler("pegasus_stargate_ring", 5, 30)
                .inputItems(LanteaItems.NAQUADAH_PLATE.get(), 4)
                .inputItems(TagPrefix.frameGt, GTMaterials.TungstenSteel)
                .inputItems(TagPrefix.screw, GTMaterials.TungstenSteel, 4)
                .outputItems(LanteaItems.PEGASUS_STARGATE_RING.get()).save(provider));

        recipe("pegasus_stargate_chevron", () -> assembler("pegasus_stargate_chevron", 5, 30)
                .inputItems(LanteaItems.NAQUADAH_PLATE.get(), 2)
                .inputItems(gregTech("iv_emitter"))
                .inputItems(TagPrefix.dust, GTMaterials.Glowstone, 2)
                .inputItems(LIGHT_BLUE_GLASS)
                .outputItems(LanteaItems.PEGASUS_STARGATE_CHEVRON.get()).save(provider));

        // 75 seconds becomes 1500 ticks. Apart from the timing, this differs from the Milky Way
        // controller by the extra LuV circuit and the tungstensteel frame.
        recipe("pegasus_stargate_controller", () -> assembler("pegasus_stargate_controller", 5, 75)
                .inputItems(LanteaItems.NAQUADAH_PLATE.get(), 4)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get(), 2)
                .inputItems(gregTech("iv_field_generator"))
                .inputItems(CustomTags.LuV_CIRCUITS)
                .inputItems(TagPrefix.frameGt, GTMaterials.TungstenSteel)
                .outputItems(LanteaItems.PEGASUS_STARGATE_CONTROLLER.get()).save(provider));

        recipe("pegasus_dhd", () -> assembler("pegasus_dhd", 5, 50)
                .inputItems(LanteaItems.NAQUADAH_PLATE.get(), 2)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(gregTech("iv_emitter"))
                .inputItems(gregTech("iv_sensor"))
                .inputItems(LIGHT_BLUE_GLASS)
                .outputItems(LanteaItems.PEGASUS_DHD.get()).save(provider));

        // Autoclave recipe at tier 4, 60 seconds, or 1200 ticks. Its output, the blank crystal, is
        // an input to most of the crystal, gate and machine recipes in this method.
        recipe("dhd_blank_crystal", () -> builder(GTRecipeTypes.AUTOCLAVE_RECIPES,
                "dhd_blank_crystal", 4, 60)
                .inputItems(TagPrefix.dust, GTMaterials.Amethyst, 2)
                .inputItems(TagPrefix.dust, GTMaterials.NetherQuartz, 2)
                .inputFluids(GTMaterials.DistilledWater, 250)
                .outputItems(LanteaItems.DHD_BLANK_CRYSTAL.get()).save(provider));

        // The master crystal made here is consumed by the zpm_hub recipe further down.
        recipe("dhd_master_crystal", () -> assembler("dhd_master_crystal", 5, 30)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(TagPrefix.foil, GTMaterials.Naquadah, 4)
                .inputItems(CustomTags.IV_CIRCUITS)
                .inputFluids(GTMaterials.SolderingAlloy, 144)
                .outputItems(LanteaItems.DHD_MASTER_CRYSTAL.get()).save(provider));

        recipe("dhd_memory_crystal", () -> assembler("dhd_memory_crystal", 4, 20)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(CustomTags.EV_CIRCUITS, 2)
                .inputItems(TagPrefix.foil, GTMaterials.Gold, 4)
                .outputItems(LanteaItems.DHD_MEMORY_CRYSTAL.get()).save(provider));

        recipe("dhd_security_crystal", () -> assembler("dhd_security_crystal", 4, 20)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(CustomTags.IV_CIRCUITS)
                .inputItems(gregTech("ev_sensor"))
                .outputItems(LanteaItems.DHD_SECURITY_CRYSTAL.get()).save(provider));

        recipe("dhd_hold_crystal", () -> assembler("dhd_hold_crystal", 4, 20)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(CustomTags.EV_CIRCUITS)
                .inputItems(TagPrefix.plate, GTMaterials.Titanium, 2)
                .outputItems(LanteaItems.DHD_HOLD_CRYSTAL.get()).save(provider));

        recipe("dhd_stabilizer_crystal", () -> assembler("dhd_stabilizer_crystal", 5, 30)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(gregTech("iv_field_generator"))
                .inputItems(TagPrefix.foil, GTMaterials.Naquadah, 4)
                .outputItems(LanteaItems.DHD_STABILIZER_CRYSTAL.get()).save(provider));

        recipe("dhd_range_crystal", () -> assembler("dhd_range_crystal", 5, 30)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(TagPrefix.foil, GTMaterials.Trinium, 4)
                .inputItems(TagPrefix.foil, GTMaterials.Naquadria, 2)
                .inputItems(gregTech("iv_emitter"))
                .outputItems(LanteaItems.DHD_RANGE_CRYSTAL.get()).save(provider));

        recipe("empty_naquadah_fuel_cell", () -> assembler("empty_naquadah_fuel_cell", 4, 20)
                .inputItems(TagPrefix.plate, GTMaterials.Titanium, 4)
                .inputItems(TagPrefix.frameGt, GTMaterials.Titanium)
                .inputItems(Tags.Items.GLASS_BLOCKS, 2)
                .outputItems(LanteaItems.EMPTY_NAQUADAH_VIAL.get()).save(provider));

        // 576 is four ingots' worth of Naquadah fluid (4 x 144). It fills the empty vial made by
        // the assembler recipe above.
        recipe("naquadah_fuel_cell", () -> builder(GTRecipeTypes.CANNER_RECIPES,
                "naquadah_fuel_cell", 4, 5)
                .inputItems(LanteaItems.EMPTY_NAQUADAH_VIAL.get())
                .inputFluids(GTMaterials.Naquadah, 576)
                .outputItems(LanteaItems.NAQUADAH_VIAL.get()).save(provider));

        // Its output is the input that the naquadah_generator_mk2 recipe upgrades.
        recipe("naquadah_generator_mk1", () -> assembler("naquadah_generator_mk1", 5, 60)
                .inputItems(TagPrefix.frameGt, GTMaterials.Titanium)
                .inputItems(TagPrefix.plate, GTMaterials.Titanium, 4)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(gregTech("iv_electric_pump"))
                .outputItems(LanteaItems.NAQUADAH_GENERATOR_MK1.get()).save(provider));

        // Tier 6 raises the EU/t to GTValues.VA[6], one step above the Mk1 recipe.
        recipe("naquadah_generator_mk2", () -> assembler("naquadah_generator_mk2", 6, 60)
                .inputItems(LanteaItems.NAQUADAH_GENERATOR_MK1.get())
                .inputItems(CustomTags.LuV_CIRCUITS, 2)
                .inputItems(gregTech("luv_field_generator"))
                .inputItems(TagPrefix.plate, GTMaterials.Trinium, 4)
                .outputItems(LanteaItems.NAQUADAH_GENERATOR_MK2.get()).save(provider));

        recipe("ancient_scanner", () -> assembler("ancient_scanner", 3, 20)
                .inputItems(TagPrefix.plate, GTMaterials.Titanium, 2)
                .inputItems(gregTech("hv_sensor"))
                .inputItems(CustomTags.HV_CIRCUITS)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(Tags.Items.GLASS_BLOCKS)
                .outputItems(LanteaItems.ANCIENT_SCANNER.get()).save(provider));

        recipe("zpm_hub", () -> assembler("zpm_hub", 4, 20)
                .inputItems(TagPrefix.plateDouble, GTMaterials.Titanium, 6)
                .inputItems(LanteaItems.DHD_MASTER_CRYSTAL.get())
                .outputItems(LanteaItems.ZPM_HUB.get()).save(provider));

        recipe("zpm_hub_base", () -> assembler("zpm_hub_base", 4, 20)
                .inputItems(TagPrefix.plateDouble, GTMaterials.Titanium, 4)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(TagPrefix.cableGtSingle, GTMaterials.Aluminium, 4)
                .outputItems(LanteaItems.ZPM_HUB_BASE.get()).save(provider));

        recipe("power_node", () -> assembler("power_node", 4, 20)
                .inputItems(LanteaItems.NAQUADAH_PLATE.get(), 2)
                .inputItems(TagPrefix.plateDouble, GTMaterials.Trinium, 2)
                .inputItems(TagPrefix.plate, GTMaterials.Naquadah, 2)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .outputItems(LanteaItems.POWER_NODE.get()).save(provider));

        // Tier 1 for 10 seconds, or 200 ticks. Four iron plates yield six racks.
        recipe("drone_rack",
                () -> assembler("drone_rack", 1, 10)
                        .inputItems(TagPrefix.plate, GTMaterials.Iron, 4)
                        .outputItems(LanteaItems.DRONE_RACK.get(), 6)
                        .save(provider));

        // Yields two syringes. Each one is consumed by the ata_gene_therapy canner recipe below.
        recipe("empty_syringe",
                () -> assembler("empty_syringe", 1, 10)
                        .inputItems(gregTech("glass_tube"))
                        .inputItems(TagPrefix.rod, GTMaterials.Titanium)
                        .inputItems(TagPrefix.bolt, GTMaterials.Steel)
                        .outputItems(LanteaItems.EMPTY_SYRINGE.get(), 2)
                        .save(provider));

        // The chemical reactor recipe uses two fluids, 250 and 500 units, and sets a cleanroom
        // requirement through the builder's cleanroom() call.
        recipe("ata_reagent",
                () -> builder(GTRecipeTypes.CHEMICAL_RECIPES, "ata_reagent", 5, 30)
                        .inputItems(TagPrefix.dust, GTMaterials.Naquadah)
                        .inputItems(TagPrefix.gem, GTMaterials.Amethyst)
                        .inputFluids(GTMaterials.Mutagen, 250)
                        .inputFluids(GTMaterials.SterileGrowthMedium, 500)
                        .outputItems(LanteaItems.ATA_REAGENT.get())
                        .cleanroom(CleanroomType.CLEANROOM)
                        .save(provider));
        // Canner recipe at tier 3 for 5 seconds, or 100 ticks. It combines the syringe and reagent
        // made above and also carries the cleanroom requirement.
        recipe("ata_gene_therapy",
                () -> builder(GTRecipeTypes.CANNER_RECIPES, "ata_gene_therapy", 3, 5)
                        .inputItems(LanteaItems.EMPTY_SYRINGE.get())
                        .inputItems(LanteaItems.ATA_REAGENT.get())
                        .outputItems(LanteaItems.ATA_GENE_THERAPY.get())
                        .cleanroom(CleanroomType.CLEANROOM)
                        .save(provider));

        // Needs four GregTech advanced SMD capacitors. They are looked up by path, so this recipe
        // is skipped if that item is absent.
        recipe("stargate_power_coupler", () -> assembler("stargate_power_coupler", 5, 30)
                .inputItems(LanteaItems.NAQUADAH_PLATE.get(), 2)
                .inputItems(gregTech("advanced_smd_capacitor"), 4)
                .inputItems(TagPrefix.cableGtSingle, GTMaterials.Tungsten, 2)
                .inputItems(CustomTags.IV_CIRCUITS)
                .outputItems(LanteaItems.STARGATE_POWER_COUPLER.get()).save(provider));

        // The Mk1 pad made here is the first input of the earth_jumper_pad recipe that follows.
        recipe("earth_jumper_pad_mk1", () -> assembler("earth_jumper_pad_mk1", 4, 20)
                .inputItems(TagPrefix.plate, GTMaterials.Titanium, 2)
                .inputItems(Items.HEAVY_WEIGHTED_PRESSURE_PLATE)
                .inputItems(TagPrefix.plate, GTMaterials.Naquadah, 2)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(TagPrefix.cableGtSingle, GTMaterials.Gold, 2)
                .inputItems(Tags.Items.STORAGE_BLOCKS_REDSTONE)
                .outputItems(LanteaItems.EARTH_JUMPER_PAD_MK1.get()).save(provider));
        // Upgrades the Mk1 pad at tier 6 for 30 seconds, or 600 ticks, adding naquadria, naquadah
        // blocks, two blank crystals and trinium.
        recipe("earth_jumper_pad", () -> assembler("earth_jumper_pad", 6, 30)
                .inputItems(LanteaItems.EARTH_JUMPER_PAD_MK1.get())
                .inputItems(TagPrefix.plate, GTMaterials.Naquadria, 2)
                .inputItems(TagPrefix.block, GTMaterials.Naquadah, 2)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get(), 2)
                .inputItems(TagPrefix.plate, GTMaterials.Trinium, 2)
                .outputItems(LanteaItems.EARTH_JUMPER_PAD.get()).save(provider));

        // A slim variant of the Mk1 pad without naquadah plates or the redstone block. Its output
        // feeds earth_jumper_pad_slim below.
        recipe("earth_jumper_pad_mk1_slim", () -> assembler("earth_jumper_pad_mk1_slim", 4, 15)
                .inputItems(TagPrefix.plate, GTMaterials.Titanium, 2)
                .inputItems(Items.HEAVY_WEIGHTED_PRESSURE_PLATE)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get())
                .inputItems(TagPrefix.cableGtSingle, GTMaterials.Gold, 2)
                .outputItems(LanteaItems.EARTH_JUMPER_PAD_MK1_SLIM.get()).save(provider));
        // Upgrades the slim Mk1 pad with one naquadah block, where the full pad takes two, and no
        // trinium plates.
        recipe("earth_jumper_pad_slim", () -> assembler("earth_jumper_pad_slim", 6, 25)
                .inputItems(LanteaItems.EARTH_JUMPER_PAD_MK1_SLIM.get())
                .inputItems(TagPrefix.plate, GTMaterials.Naquadria, 2)
                .inputItems(TagPrefix.block, GTMaterials.Naquadah)
                .inputItems(LanteaItems.DHD_BLANK_CRYSTAL.get(), 2)
                .outputItems(LanteaItems.EARTH_JUMPER_PAD_SLIM.get()).save(provider));
    }

    /**
     * A recipe naming something this GregTech does not have is skipped and reported, never fatal.
     */
    private static void recipe(String name, Runnable build) {
        // Running the builder chain here, and not in add(), is what makes a failure local to a
        // single recipe.
        try {
            // The save(provider) call at the end of each lambda writes the recipe, so a throw
            // earlier in the chain means nothing is saved for that name.
            build.run();
        } catch (RuntimeException e) {
            // Catches only RuntimeException, which covers the IllegalStateException from
            // gregTech() and unchecked exceptions from the builder. Only e.toString() is logged,
            // with no stack trace.
            LOGGER.error("Lantea left out its GregTech recipe for {}: {}", name, e.toString());
        }
    }

    /**
     * Shorthand for builder() with the assembler recipe type, which most recipes in add() use.
     */
    private static GTRecipeBuilder assembler(String name, int tier, int seconds) {
        return builder(GTRecipeTypes.ASSEMBLER_RECIPES, name, tier, seconds);
    }

    /**
     * Sets the id to lantea:<name> and the EU/t to GTValues.VA[tier]. The duration is seconds
     * times 20 ticks, so for example 60 seconds gives 1200. A tier outside VA's range throws
     * ArrayIndexOutOfBoundsException, which recipe() catches like any other failure.
     */
    private static GTRecipeBuilder builder(GTRecipeType type, String name, int tier, int seconds) {
        return type.recipeBuilder(ResourceLocation.fromNamespaceAndPath("lantea", name))
                .EUt(GTValues.VA[tier])
                .duration(seconds * 20);
    }

    /** Looks up a GregTech item by path, throwing when GregTech has no such item. */
    private static Item gregTech(String path) {
        // Minecraft's item registry returns air for an unknown id, so the air comparison is what
        // detects a missing gtceu item.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("gtceu", path));
        if (item == null || item == Items.AIR) {
            // Thrown inside a recipe lambda, this is caught by recipe(), so the recipe is logged
            // and skipped.
            throw new IllegalStateException("GregTech has no item gtceu:" + path);
        }
        return item;
    }
}
