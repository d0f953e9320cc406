// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus to give new living entity types their attributes. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    public EntityAttributeCreationEvent() {}

    /** Gives the type its attributes; living entities of the type read them when created. */
    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        DefaultAttributes.put(type, supplier);
    }
}
