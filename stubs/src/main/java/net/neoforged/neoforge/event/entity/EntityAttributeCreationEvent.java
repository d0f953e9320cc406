// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent extends net.neoforged.bus.api.Event {
    public EntityAttributeCreationEvent() {}

    /** Gives the type its attributes; living entities of the type read them when created. */
    public void put(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity> type,
                    net.minecraft.world.entity.ai.attributes.AttributeSupplier supplier) {
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.put(type, supplier);
    }
}
