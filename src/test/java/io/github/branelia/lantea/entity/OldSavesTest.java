/*
 * Checks that data in the old save format loads in the current form. An entity tag whose extra
 * data sits under "ForgeData" loads with it as persistent data. Item stack tags in the old "Count"
 * and "tag" layout are rewritten by OldItemStacks.stack before ItemStack.parseOptional reads them
 * against the level's registries.
 */
package io.github.branelia.lantea.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.item.OldItemStacks;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J114: an entity and item stacks saved by the old version come back in this version's form, old item ids as the items now. */
class OldSavesTest {

    @Test
    void anOldEntityKeepsItsModDataAndAnOldGeneratorItemItsBlockEntity() {
        ServerLevel level = TestStart.server().server().overworld();
        CompoundTag old = new CompoundTag();
        old.putString("id", "lantea:athosian");
        CompoundTag forgeData = new CompoundTag();
        forgeData.putBoolean("lantea:found_nox_camp", true);
        old.put("ForgeData", forgeData);
        // loadEntityRecursive builds the entity from its "id" and returns it through the identity
        // function without adding it to the level.
        Entity entity = EntityType.loadEntityRecursive(old, level, e -> e);
        assertTrue(entity.getPersistentData().getBoolean("lantea:found_nox_camp"));

        CompoundTag stack = new CompoundTag();
        stack.putString("id", "lantea:naquadah_generator_mk2");
        stack.putByte("Count", (byte) 1);
        CompoundTag tag = new CompoundTag();
        CompoundTag blockEntity = new CompoundTag();
        blockEntity.putInt("Energy", 500);
        tag.put("BlockEntityTag", blockEntity);
        stack.put("tag", tag);
        // In the old stack the block entity data sits under tag.BlockEntityTag; after conversion
        // it must be in the BLOCK_ENTITY_DATA component, with the id lantea:naquadah_generator
        // rather than the mk2 item id and Energy still 500.
        ItemStack item = ItemStack.parseOptional(level.registryAccess(), OldItemStacks.stack(stack));
        assertTrue(item.is(LanteaBlocks.NAQUADAH_GENERATOR_MK2.get().asItem()));
        // get returns null when the component is absent, so a stack that lost its block entity
        // data fails here with an exception rather than an assertion.
        CompoundTag data = item.get(DataComponents.BLOCK_ENTITY_DATA).copyTag();
        assertEquals("lantea:naquadah_generator", data.getString("id"));
        assertEquals(500, data.getInt("Energy"));
    }

    @Test
    void anOldItemIdLoadsAsTheItemThatTookItsPlace() {
        ServerLevel level = TestStart.server().server().overworld();
        CompoundTag stack = new CompoundTag();
        stack.putString("id", "lantea:gate_control_circuit");
        stack.putByte("Count", (byte) 2);
        // The stack must change item and keep its count: Count 2 under the old
        // gate_control_circuit id gives two DHD blank crystals, and toString shows what loaded if
        // it is wrong.
        ItemStack item = ItemStack.parseOptional(level.registryAccess(), OldItemStacks.stack(stack));
        assertTrue(item.is(LanteaItems.DHD_BLANK_CRYSTAL.get()), item.toString());
        assertEquals(2, item.getCount());
    }
}
