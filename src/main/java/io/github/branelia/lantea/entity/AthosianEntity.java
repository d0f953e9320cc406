/*
 * Ties a townsfolk entity to the Athosian folk and narrows its inherited role to an AthosRole.
 */
package io.github.branelia.lantea.entity;

import io.github.branelia.lantea.core.athos.AthosRole;
import io.github.branelia.lantea.entity.athosian.Athosians;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * An Athosian townsfolk.
 */
public class AthosianEntity extends TownsfolkEntity {

    public AthosianEntity(EntityType<? extends AthosianEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public Athosians folk() {
        return Athosians.FOLK;
    }

    @Override
    public AthosRole role() {
        // The cast assumes the inherited role is an AthosRole; any other role throws
        // ClassCastException here.
        return (AthosRole) super.role();
    }
}
