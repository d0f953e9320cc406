// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** One part of a multipart entity: its own box in the level, owned by the parent entity. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() { return parent; }
}
